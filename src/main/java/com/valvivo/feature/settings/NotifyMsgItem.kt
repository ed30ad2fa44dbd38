/*
 * Draws the message-notification switch row inside a lazy list item. The row reads its checked
 * value from notifyMsg, and each toggle writes both that state and the stored preference.
 */
package com.valvivo.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valvivo.datastore.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class NotifyMsgItem(val notifyMsg: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SwitchRow(label = "消息提醒", checked = notifyMsg.value, onToggle = remember {
            { it: Boolean ->
                notifyMsg.value = it
                // The state is set first so the switch flips at once; the preference write then
                // runs on the IO dispatcher without being awaited.
                CoroutineScope(Dispatchers.IO).launch {
                    AppPreferences.setNotifyMsg(it)
                }
            }
        })
    }
}
