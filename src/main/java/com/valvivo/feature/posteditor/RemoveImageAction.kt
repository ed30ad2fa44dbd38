/*
 * No-argument callback bound to one image Uri, which removeImage drops when invoked.
 */
package com.valvivo.feature.posteditor

import android.net.Uri

internal class RemoveImageAction(
    private val viewModel: PostEditorViewModel,
    private val uri: Uri
) : () -> Unit {
    override fun invoke() {
        viewModel.removeImage(uri)
    }
}
