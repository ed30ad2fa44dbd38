/*
 * Function object that passes each edited title to updateTitle.
 */
package com.valvivo.feature.posteditor

internal class TitleUpdater(
    private val viewModel: PostEditorViewModel
) : (String) -> Unit {
    override fun invoke(title: String) {
        viewModel.updateTitle(title)
    }
}
