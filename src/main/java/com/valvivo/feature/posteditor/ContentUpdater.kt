/*
 * Function object that forwards each edited body text to updateContent.
 */
package com.valvivo.feature.posteditor

internal class ContentUpdater(
    private val viewModel: PostEditorViewModel
) : (String) -> Unit {
    override fun invoke(content: String) {
        viewModel.updateContent(content)
    }
}
