/*
 * Builds the editor's top app bar with a fixed title. State holders passed in by the caller are
 * split between two children: the back icon gets state, onBack and showSaveDialog, and the publish
 * action gets the view model, onPublished, errorMsg and uploading.
 */
package com.valvivo.feature.posteditor

import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class PostEditorTopBarLambda(
    private val state: State<EditorState>,
    private val onBack: () -> Unit,
    private val showSaveDialog: MutableState<Boolean>,
    private val viewModel: PostEditorViewModel,
    private val onPublished: () -> Unit,
    private val errorMsg: MutableState<String>,
    private val uploading: State<Boolean>
) {
    @Composable
    fun Content() {
        TopAppBar(
            title = { Text("发帖") },
            navigationIcon = { PostEditorNavIconLambda(state, onBack, showSaveDialog).Content() },
            actions = { PostEditorActionsLambda(viewModel, onPublished, errorMsg, uploading).Content() }
        )
    }
}
