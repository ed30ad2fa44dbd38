/*
 * Login and registration form, plus controls for choosing the backend address. The screen reads
 * three flows from AuthViewModel: state drives the error text, button enablement and navigation;
 * baseUrl is shown as the current address; probeMsg reports auto-detection. The form fields and
 * the login/register toggle live in local Compose state and are passed to the view model only when
 * a button is pressed. Navigation happens through onSuccess once state becomes AuthState.Success.
 */
package com.valvivo.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun AuthScreen(
    onSuccess: () -> Unit,
    viewModel: AuthViewModel = viewModel(),
) {
    // Captured during composition because autoDetect needs a Context, and the click lambda cannot
    // read LocalContext itself.
    val context = LocalContext.current
    val state by viewModel.state.collectAsState()
    val baseUrl by viewModel.baseUrl.collectAsState()
    val probeMsg by viewModel.probeMsg.collectAsState()
    // Plain remember, so these field values are lost when the screen leaves composition or the
    // activity is recreated. registering chooses both the visible fields and which view-model call
    // the main button makes.
    var registering by remember { mutableStateOf(false) }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }

    // Keyed on state, so the effect restarts only when state changes. onSuccess runs once per
    // transition into Success, not on every recomposition.
    LaunchedEffect(state) { if (state == AuthState.Success) onSuccess() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The heading, the button label and the toggle text all switch on the same registering
        // flag.
        Text(if (registering) "注册同心圈" else "登录同心圈", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(value = phone, onValueChange = { phone = it }, label = { Text("手机号") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            value = password, onValueChange = { password = it }, label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
        )
        // The nickname field exists only in register mode. Its value is kept when the user toggles
        // back and is sent only by register.
        if (registering) {
            OutlinedTextField(value = nickname, onValueChange = { nickname = it }, label = { Text("昵称") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        (state as? AuthState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
        // Disabled while state is Loading so a second tap cannot send a duplicate request. The
        // label changes to a waiting message during that time.
        Button(
            onClick = { if (registering) viewModel.register(phone, password, nickname) else viewModel.login(phone, password) },
            enabled = state != AuthState.Loading,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (state == AuthState.Loading) "请稍候…" else if (registering) "注册" else "登录") }
        // Toggling keeps phone and password as typed, so the user can switch modes without
        // re-entering them.
        TextButton(onClick = { registering = !registering }) { Text(if (registering) "已有账号？去登录" else "没有账号？去注册") }

        // Shows the view model's current address, which changes after either a manual set or a
        // successful probe.
        Text("后端地址：$baseUrl", style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(value = address, onValueChange = { address = it }, label = { Text("手动填写后端地址") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // address is passed exactly as typed, without trimming; any validation is up to
        // setBaseUrlManually.
        OutlinedButton(onClick = { viewModel.setBaseUrlManually(address) }, modifier = Modifier.fillMaxWidth()) { Text("使用该地址") }
        OutlinedButton(onClick = { viewModel.autoDetect(context) }, modifier = Modifier.fillMaxWidth()) { Text("自动探测后端") }
        // An empty probeMsg hides the line, so nothing shows until detection has produced a
        // message.
        if (probeMsg.isNotEmpty()) Text(probeMsg, style = MaterialTheme.typography.bodySmall)
    }
}
