/*
 * A reusable composable lambda that draws an auto-mirrored back-arrow icon button and runs the
 * supplied onBack callback when it is tapped.
 */
package com.valvivo.feature.booking

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** 顶部栏返回按钮内容 lambda。 */
internal class BackButtonContent(
    private val onBack: () -> Unit,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // The icon has a null content description, so screen readers get no label from this icon.
        IconButton(
            onClick = onBack,
            content = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                )
            },
        )
    }
}
