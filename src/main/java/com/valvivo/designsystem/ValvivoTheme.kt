/*
 * Wraps content in MaterialTheme, choosing either a light scheme built from ValvivoColors or a
 * small dark scheme.
 */
package com.valvivo.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColorScheme = lightColorScheme(
    primary = ValvivoColors.Primary,
    onPrimary = ValvivoColors.OnPrimary,
    primaryContainer = ValvivoColors.PrimaryContainer,
    secondary = ValvivoColors.Secondary,
    background = ValvivoColors.Background,
    surface = ValvivoColors.Surface,
    error = ValvivoColors.Error,
)

/**
 * Only primary and secondary are set here, so every other role keeps the Material 3 dark default.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFFA5B4FC),
    secondary = Color(0xFF34D399),
)

@Composable
fun ValvivoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        content = content,
    )
}
