/*
 * Shows a tab row whose selected index is read from the shared tab state and fills it with tabs
 * that write back to that same state.
 */
package com.valvivo.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TabRowItem(private val tab: MutableState<Int>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TabRow(tab.value, tabs = { TabRowTabs(tab)() })
    }
}
