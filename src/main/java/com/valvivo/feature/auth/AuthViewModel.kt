/*
 * A ViewModel drives sign-up, sign-in, sign-out and choice of backend address, exposing state,
 * baseUrl and probeMsg as StateFlows for the UI. Register and login set Loading, call the API and,
 * when the response code is 0, save the token and user id to AppPreferences and pass the token to
 * NetworkModule before publishing Success. Failures become Error with a message built by friendly.
 * A new base URL, whether found by autoDetect or typed in, is saved to preferences, applied to
 * NetworkModule and mirrored in baseUrl. Each action runs in viewModelScope, so its work is
 * cancelled along with the ViewModel.
 */
package com.valvivo.feature.auth

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valvivo.datastore.AppPreferences
import com.valvivo.network.BackendResolver
import com.valvivo.network.NetworkModule
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.HttpException

class AuthViewModel : ViewModel() {

    private val _state   = MutableStateFlow<AuthState>(AuthState.Idle)
    val state:   StateFlow<AuthState> = _state.asStateFlow()

    /**
     * Seeded from NetworkModule's current address, so the UI shows the active backend before any
     * detection or manual change.
     */
    private val _baseUrl = MutableStateFlow(NetworkModule.currentBaseUrl())
    val baseUrl: StateFlow<String> = _baseUrl.asStateFlow()

    /** 自动探测结果文案（提示用户） */
    private val _probeMsg = MutableStateFlow("")
    val probeMsg: StateFlow<String> = _probeMsg.asStateFlow()

    /** 注册：成功后写入 Token */
    fun register(phone: String, password: String, nickname: String) {
        viewModelScope.launch {
            _state.value = AuthState.Loading
            runCatching {
                NetworkModule.api.register(
                    mapOf("phone" to phone, "password" to password, "nickname" to nickname)
                )
            }.onFailure {
                _state.value = AuthState.Error(friendly(it))
            }.onSuccess { resp ->
                if (resp.code == 0) {
                    // A missing data map makes the token and user id fall back to empty strings,
                    // and user_id goes through toString, so a numeric id is kept as text.
                    val d      = resp.data ?: emptyMap()
                    val token  = d["token"] as? String ?: ""
                    val userId = d["user_id"]?.toString() ?: ""
                    // The token is saved and applied before Success is published, so observers
                    // reacting to Success already have it set.
                    AppPreferences.setToken(token)
                    AppPreferences.setUserId(userId)
                    NetworkModule.setToken(token)
                    _state.value = AuthState.Success
                } else {
                    _state.value = AuthState.Error(resp.msg)
                }
            }
        }
    }

    /** 自动探测后端并保存 */
    fun autoDetect(context: Context) {
        viewModelScope.launch {
            _probeMsg.value = "正在探测后端…"
            // The saved base URL is read once and handed to discovery as a hint.
            val hint = AppPreferences.baseUrl.first()
            val found = BackendResolver.discover(context, hint)
            if (found != null) {
                AppPreferences.setBaseUrl(found)
                NetworkModule.setBaseUrl(found)
                _baseUrl.value = found
                _probeMsg.value = "已连接：$found"
            } else {
                // A null result leaves the current base URL and preferences unchanged.
                _probeMsg.value = "未发现后端，请确认手机与电脑在同一网段"
            }
        }
    }

    /**
     * 手动指定基址（去掉首尾空白与末尾斜杠，空串忽略）
     */
    fun setBaseUrlManually(url: String) {
        val trimmed = url.trim().trimEnd('/')
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            AppPreferences.setBaseUrl(trimmed)
            NetworkModule.setBaseUrl(trimmed)
            _baseUrl.value = trimmed
            // Clears any earlier detection message, since it no longer matches the chosen address.
            _probeMsg.value = ""
        }
    }

    /** 登录：拿到 Token 后写入偏好 + 注入网络层 */
    fun login(phone: String, password: String) {
        viewModelScope.launch {
            _state.value = AuthState.Loading
            runCatching {
                NetworkModule.api.login(mapOf("phone" to phone, "password" to password))
            }.onFailure {
                _state.value = AuthState.Error(friendly(it))
            }.onSuccess { resp ->
                if (resp.code == 0) {
                    val dataMap = resp.data ?: emptyMap()
                    val token   = dataMap["token"]   as? String ?: ""
                    val userId  = dataMap["user_id"]?.toString() ?: ""
                    AppPreferences.setToken(token)
                    AppPreferences.setUserId(userId)
                    NetworkModule.setToken(token)
                    _state.value = AuthState.Success
                } else {
                    _state.value = AuthState.Error(resp.msg)
                }
            }
        }
    }

    /**
     * 将异常转为用户友好提示（尽力解析后端 JSON 中的 detail 字段）
     * 网络层异常转为中文说明
     */
    private fun friendly(t: Throwable): String {
        val url = NetworkModule.currentBaseUrl()
        if (t is HttpException) {
            // 优先取后端返回的 JSON 正文里的 detail 字段
            val raw = runCatching { t.response()?.errorBody()?.string() }.getOrNull()
            if (!raw.isNullOrBlank()) {
                val detail = runCatching {
                    // detail may be a string or an array of objects; for an array, each element's
                    // msg is joined with "；", so entries "a" and "b" give "a；b". A body that is
                    // not JSON throws here, becomes null, and the code falls back to the
                    // status-code messages.
                    val v = JSONObject(raw).opt("detail")
                    when (v) {
                        is String -> v
                        is JSONArray -> (0 until v.length()).joinToString("；") {
                            v.optJSONObject(it)?.optString("msg") ?: ""
                        }
                        else -> ""
                    }
                }.getOrNull()
                if (!detail.isNullOrBlank()) return detail
            }
            // Reached only when the body or its detail is blank.
            return when (t.code()) {
                400  -> "提交内容不符合要求（$url）"
                401  -> "手机号或密码错误"
                409  -> "该手机号已注册，请直接登录"
                else -> "请求失败（HTTP ${t.code()}）"
            }
        }
        // Non-HTTP failures are mapped by exception type; any other type uses its own message, or
        // a generic text if that is null.
        return when (t) {
            is SocketTimeoutException ->
                "连接超时（$url），请检查电脑防火墙或点下方“自动探测后端”"
            is ConnectException ->
                "无法连接 $url，请选择“自动探测后端”"
            is UnknownHostException ->
                "无法解析服务器地址（$url）"
            else ->
                t.message ?: "操作失败，请稍后重试"
        }
    }

    /** 退出登录 */
    fun logout() {
        viewModelScope.launch {
            // A failed logout request is ignored, so local preferences and the token are still
            // cleared when the server is unreachable.
            runCatching { NetworkModule.api.logout() }
            AppPreferences.clear()
            NetworkModule.setToken("")
            _state.value = AuthState.LoggedOut
        }
    }
}
