/*
 * Copies each string a flow emits into a Compose state, so readers recompose on the latest base
 * URL.
 */
package com.valvivo.feature.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class BaseUrlCollector(
    private val baseUrl: MutableState<String>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        baseUrl.value = value
    }
}
