/*
 * Draws the top bar's publish button, disabled while uploading is true, with a label from
 * PublishLabelLambda that reads the same state.
 */
package com.valvivo.feature.posteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.material3.TextButton

internal class PostEditorActionsLambda(
    private val viewModel: PostEditorViewModel,
    private val onPublished: () -> Unit,
    private val errorMsg: MutableState<String>,
    private val uploading: State<Boolean>
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = {
                viewModel.publish { success, msg ->
                    if (success) onPublished() else errorMsg.value = msg
                }
            },
            enabled = !uploading.value,
            content = { PublishLabelLambda(uploading).Content() }
        )
    }
}
