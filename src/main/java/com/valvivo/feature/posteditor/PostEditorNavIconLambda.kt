package com.valvivo.feature.posteditor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class PostEditorNavIconLambda(
    private val state: State<EditorState>,
    private val onBack: () -> Unit,
    private val showSaveDialog: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        // State is read inside the click handler, so the check sees the latest content, images and
        // documents.
        // A typed title alone never triggers the save prompt.
        IconButton(
            onClick = {
                val es = state.value
                // Leave directly when nothing was entered, otherwise ask about saving first
                if (es.content.isBlank() && es.imageUris.isEmpty() && es.docUris.isEmpty()) onBack() else showSaveDialog.value = true
            },
            content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
        )
    }
}
