/*
 * Emits three tabs bound to a shared index state: a tab shows as selected when the index equals
 * its position, and clicking it stores that position.
 */
package com.valvivo.feature.profile

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TabRowTabs(private val tab: MutableState<Int>) {
    @Composable
    operator fun invoke() {
        // With tab.value at 1, only the second tab is selected; clicking the first writes 0, and
        // readers of the state recompose.
        Tab((tab.value == 0), { tab.value = 0 }, text = { Text("动态") })
        Tab((tab.value == 1), { tab.value = 1 }, text = { Text("收藏") })
        Tab((tab.value == 2), { tab.value = 2 }, text = { Text("通信记录") })
    }
}
