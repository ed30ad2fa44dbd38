/*
 * Fixed brand colors for the light theme, each written as 0xAARRGGBB with alpha FF, so all are
 * fully opaque.
 */
package com.valvivo.designsystem

import androidx.compose.ui.graphics.Color

object ValvivoColors {
    val Primary = Color(0xFF6366F1)
    val PrimaryContainer = Color(0xFFE0E7FF)
    val Secondary = Color(0xFF10B981)
    val Background = Color(0xFFF8FAFC)   // 浅灰
    val Surface = Color(0xFFFFFFFF)      // 白
    val OnPrimary = Color(0xFFFFFFFF)
    val Error = Color(0xFFEF4444)
}
