/*
 * Renders a full-width outlined button as a lazy list item; clicking it asks the view model to
 * enter editing mode.
 */
package com.valvivo.feature.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class EditButtonItem(private val viewModel: ProfileViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Each click passes true, so this button only ever turns editing on.
        OutlinedButton({ viewModel.setEditing(true) }, Modifier.fillMaxWidth(), content = { Text("编辑资料") })
    }
}
