/*
 * Renders the settings page and keeps every control's value in a remembered state holder. On first
 * composition four coroutines collect the stored notification, base URL and visibility preferences
 * into their holders. Edits go back out through preference setters, through actions launched in
 * the screen's coroutine scope, or through AuthViewModel. Logging out is split in two: the button
 * only starts it, and an effect watching the auth state leaves the screen. Clearing data is also
 * split: a button opens the dialog, and the dialog's confirm button runs the work.
 */
package com.valvivo.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valvivo.datastore.AppPreferences
import com.valvivo.feature.auth.AuthState
import com.valvivo.feature.auth.AuthViewModel
import com.valvivo.feature.posteditor.VISIBILITIES
import kotlinx.coroutines.launch

/**
 * TopAppBar is an experimental Material 3 API, hence the opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onLogout: () -> Unit,
    authViewModel: AuthViewModel = viewModel(),
) {
    // Tied to this composition, so launched saves and actions are cancelled when the screen
    // leaves.
    val scope = rememberCoroutineScope()
    // Starts as true until the stored value reaches it through the collector started below.
    val notifyMsg = remember { mutableStateOf(true) }
    val notifyBooking = remember { mutableStateOf(true) }
    // Shown read-only and written only by its collector; newBaseUrl holds the text being typed.
    val baseUrl = remember { mutableStateOf("") }
    // Nothing here writes it except its collector, so a chip click changes the highlight only
    // after the new value comes back from AppPreferences.
    val defaultVisibility = remember { mutableStateOf("public") }
    val newBaseUrl = remember { mutableStateOf("") }
    // The password fields are not cleared here when validation fails.
    val oldPwd = remember { mutableStateOf("") }
    val newPwd = remember { mutableStateOf("") }
    val confirmPwd = remember { mutableStateOf("") }
    // Empty means no message is shown.
    val pwdMsg = remember { mutableStateOf("") }
    // An empty string hides the dialog; any other value opens it.
    val showClearDialog = remember { mutableStateOf("") } // "cache" / "drafts"
    // Never reset here, so the last result stays visible until the screen leaves composition.
    val clearMsg = remember { mutableStateOf("") }
    val authState by authViewModel.state.collectAsState()

    // Keyed on Unit, so the collectors start once and run until the screen leaves. A collect stays
    // suspended while its flow is open, so each one runs in its own launch rather than one after
    // another.
    LaunchedEffect(Unit) {
        launch { AppPreferences.notifyMsg.collect(NotifyMsgCollector(notifyMsg)) }
        launch { AppPreferences.notifyBooking.collect(NotifyBookingCollector(notifyBooking)) }
        launch { AppPreferences.baseUrl.collect(BaseUrlCollector(baseUrl)) }
        launch { AppPreferences.defaultVisibility.collect(DefaultVisibilityCollector(defaultVisibility)) }
    }
    // 退出登录完成（本地凭据已清除）后回到登录页
    LaunchedEffect(authState) { if (authState == AuthState.LoggedOut) onLogout() }

    Scaffold(
        topBar = { TopAppBar(title = { Text("设置") }, navigationIcon = { BackIconButton(onBack)() }) }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { with(NotifyMsgItem(notifyMsg)) { invoke() } }
            item {
                // The switch flips the local state at once, then saves in the background without
                // waiting for the save.
                SwitchRow("预约提醒", notifyBooking.value) {
                    notifyBooking.value = it
                    scope.launch { NotifyBookingAction(it)(this) }
                }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("默认可见性")
                    // VISIBILITIES is destructured as value/label pairs; the chip whose value
                    // equals the stored visibility is selected.
                    VISIBILITIES.forEach { (v, label) ->
                        FilterChip(selected = defaultVisibility.value == v, onClick = { scope.launch { AppPreferences.setDefaultVisibility(v) } }, label = { Text(label) })
                    }
                }
            }
            item { HorizontalDivider() }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("后端服务器地址：${baseUrl.value}")
                    OutlinedTextField(newBaseUrl.value, { newBaseUrl.value = it }, label = { Text("新地址，如 http://192.168.1.2:8000") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // The typed address is handed to the view model and the field is emptied. The
                    // label above shows the new address only once the baseUrl collector sees it.
                    OutlinedButton(onClick = { authViewModel.setBaseUrlManually(newBaseUrl.value); newBaseUrl.value = "" }) { Text("保存地址") }
                }
            }
            item { HorizontalDivider() }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("修改密码", style = MaterialTheme.typography.titleMedium)
                    // The three fields share one loop over state/label pairs, each writing back to
                    // its own holder.
                    listOf(oldPwd to "原密码", newPwd to "新密码", confirmPwd to "确认新密码").forEach { (field, label) ->
                        OutlinedTextField(field.value, { field.value = it }, label = { Text(label) }, singleLine = true,
                            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                    }
                    Button(onClick = {
                        when {
                            // Checked first, so an empty field wins over a mismatch. For example,
                            // old "a", new "" and confirm "x" report the empty-field message.
                            oldPwd.value.isEmpty() || newPwd.value.isEmpty() -> pwdMsg.value = "请填写原密码和新密码"
                            // An empty confirmation with a filled new password lands here. For
                            // example, new "b" and confirm "" report a mismatch.
                            newPwd.value != confirmPwd.value -> pwdMsg.value = "两次输入的新密码不一致"
                            else -> scope.launch { ChangePasswordAction(oldPwd, newPwd, pwdMsg, confirmPwd)(this) }
                        }
                    }) { Text("修改密码") }
                    if (pwdMsg.value.isNotEmpty()) Text(pwdMsg.value, color = MaterialTheme.colorScheme.primary)
                }
            }
            item { HorizontalDivider() }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // These only open the dialog; nothing is cleared until it is confirmed.
                    OutlinedButton(onClick = { showClearDialog.value = "cache" }) { Text("清除缓存") }
                    OutlinedButton(onClick = { showClearDialog.value = "drafts" }) { Text("清除草稿") }
                }
            }
            // The item exists only after a clear has finished.
            if (clearMsg.value.isNotEmpty()) item { Text(clearMsg.value) }
            item {
                // The button only starts logout; leaving the screen happens in the authState
                // effect above.
                Button(onClick = { authViewModel.logout() }, modifier = Modifier.fillMaxWidth()) { Text("退出登录") }
            }
        }
    }

    if (showClearDialog.value.isNotEmpty()) {
        // Any value other than "cache" is labelled as drafts.
        val what = if (showClearDialog.value == "cache") "缓存" else "草稿"
        AlertDialog(
            onDismissRequest = { showClearDialog.value = "" },
            title = { Text("清除$what") },
            text = { Text("确定清除本地$what 吗？") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Runs before the holder is reset, so the state it receives still names
                        // the chosen kind.
                        ClearDataAction(showClearDialog)(this)
                        // what comes from the composition that showed the dialog, so the message
                        // matches the confirmed kind.
                        clearMsg.value = "已清除$what"
                        showClearDialog.value = ""
                    }
                }) { Text("清除") }
            },
            dismissButton = { TextButton(onClick = { showClearDialog.value = "" }) { Text("取消") } },
        )
    }
}

/**
 * The label fills the remaining width through weight(1f), which pushes the switch to the row's
 * end. onToggle receives the switch's new value.
 */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onToggle: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onToggle)
    }
}
