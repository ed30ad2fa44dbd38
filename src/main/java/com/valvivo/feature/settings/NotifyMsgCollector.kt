/*
 * Copies each boolean a flow emits into a Compose state, so the message-notification switch
 * follows the stored preference.
 */
package com.valvivo.feature.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class NotifyMsgCollector(
    private val notifyMsg: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        notifyMsg.value = value
    }
}
