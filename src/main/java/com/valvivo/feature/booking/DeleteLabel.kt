/*
 * Composable delete-button label that reads the shared deleting flag. It shows progress text while
 * the flag is true and plain delete text otherwise, always in the theme's error color.
 */
package com.valvivo.feature.booking

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 删除按钮的 label 文本（内容：删除中 / 删除）。 */
internal class DeleteLabel(
    private val deleting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading deleting.value during composition makes this label recompose whenever the flag
        // changes.
        Text(
            text = if (deleting.value) "删除中…" else "删除",
            color = MaterialTheme.colorScheme.error,
        )
    }
}
