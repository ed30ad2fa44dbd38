/*
 * Sends the old and new passwords to the change-password API and reports the result through
 * pwdMsg. On success it also clears all three input fields.
 */
package com.valvivo.feature.settings

import androidx.compose.runtime.MutableState
import com.valvivo.network.NetworkModule
import kotlinx.coroutines.CoroutineScope

internal class ChangePasswordAction(
    val oldPwd: MutableState<String>,
    val newPwd: MutableState<String>,
    val pwdMsg: MutableState<String>,
    val confirmPwd: MutableState<String>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // runCatching turns a thrown exception into a failed Result, so a network error becomes a
        // message instead of escaping.
        val result = runCatching {
            NetworkModule.api.changePassword(mapOf<String, String>(
                "old_password" to oldPwd.value,
                "new_password" to newPwd.value
            ))
        }
        if (result.isSuccess) {
            val resp = result.getOrThrow()
            // A response code of 0 means success; any other code shows the server's own msg text.
            pwdMsg.value = if (resp.code == 0) "密码修改成功" else resp.msg
            if (resp.code == 0) {
                oldPwd.value = ""
                newPwd.value = ""
                confirmPwd.value = ""
            }
        }
        // exceptionOrNull is null after a success, so this line only runs when the call threw.
        result.exceptionOrNull()?.let { e -> pwdMsg.value = "网络错误：" + e.message }
    }
}
