/*
 * Wraps a back-arrow icon button as a callable composable: calling an instance inside a
 * composition draws the button, wired to the onBack lambda it was built with.
 */
package com.valvivo.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BackIconButton(val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // Clicks call onBack directly.
        IconButton(onClick = onBack, content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") })
    }
}
