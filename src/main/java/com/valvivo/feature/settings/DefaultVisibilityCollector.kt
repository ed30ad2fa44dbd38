/*
 * Copies each string a flow emits into a Compose state so the shown default visibility follows the
 * stored value.
 */
package com.valvivo.feature.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class DefaultVisibilityCollector(
    private val defaultVisibility: MutableState<String>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        defaultVisibility.value = value
    }
}
