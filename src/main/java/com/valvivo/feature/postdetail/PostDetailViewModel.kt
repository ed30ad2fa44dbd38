/*
 * Holds the post detail screen's state as StateFlows: the post, its comments, the draft comment
 * text, an error message and a submitting flag. loadPost fetches the post and then starts a
 * separate comment fetch. submitComment posts the trimmed draft, appends the returned comment and
 * then fetches the list again. Request failures are turned into user-facing text by humanError and
 * written to error, which updateComment clears as the user types. Requests run in viewModelScope,
 * so they are cancelled when the ViewModel is cleared.
 */
package com.valvivo.feature.postdetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valvivo.common.model.Comment
import com.valvivo.common.model.Post
import com.valvivo.network.NetworkModule
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.HttpException

class PostDetailViewModel : ViewModel() {

    private val _post = MutableStateFlow<Post?>(null)
    val post: StateFlow<Post?> = _post.asStateFlow()

    private val _comments = MutableStateFlow<List<Comment>>(emptyList())
    val comments: StateFlow<List<Comment>> = _comments.asStateFlow()

    private val _commentText = MutableStateFlow("")
    val commentText: StateFlow<String> = _commentText.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    fun loadPost(postId: Int) {
        viewModelScope.launch {
            // The post is replaced only when the response code is 0. A non-zero code keeps the
            // previous value and sets no error.
            runCatching { NetworkModule.api.getPost(postId) }.onSuccess { resp ->
                if (resp.code == 0) _post.value = resp.data
            }.onFailure { throwable ->
                _error.value = throwable.humanError()
            }
            // Runs after the post request ends, whether it succeeded or failed. loadComments
            // launches its own coroutine, so this one does not wait for the comments.
            loadComments(postId)
        }
    }

    private fun loadComments(postId: Int) {
        viewModelScope.launch {
            runCatching { NetworkModule.api.getComments(postId) }.onSuccess { resp ->
                if (resp.code == 0) {
                    // If the data map or its "items" key is missing, the list becomes empty.
                    _comments.value = resp.data?.get("items") ?: emptyList()
                }
            }.onFailure { throwable ->
                _error.value = throwable.humanError()
            }
        }
    }

    fun updateComment(text: String) {
        _commentText.value = text
        // Clears any shown error as soon as the draft is edited.
        if (_error.value.isNotEmpty()) _error.value = ""
    }

    fun submitComment(postId: Int, onDone: () -> Unit) {
        viewModelScope.launch {
            val content = _commentText.value.trim()
            // A blank or whitespace-only draft never reaches the network, and submitting stays
            // false.
            if (content.isEmpty()) {
                _error.value = "评论内容不能为空"
                return@launch
            }
            _submitting.value = true
            runCatching {
                NetworkModule.api.addComment(postId, mapOf("content" to content))
            }.onSuccess { resp ->
                if (resp.code == 0) {
                    _commentText.value = ""
                    // 先用服务端返回的评论立即插入，保证即刻显示
                    resp.data?.let { newComment ->
                        _comments.value = _comments.value + newComment
                    }
                    // 再刷新以对齐服务端最新列表
                    loadComments(postId)
                    // Called before the comment refresh started just above has finished.
                    onDone()
                } else {
                    // 将后端 msg 透传给用户
                    _error.value = resp.msg.ifEmpty { "评论失败，请稍后重试" }
                }
            }.onFailure { throwable ->
                _error.value = throwable.humanError()
            }
            // Reached after both branches, because runCatching captures the exception instead of
            // rethrowing it.
            _submitting.value = false
        }
    }

    // 将异常转换为给用户看的提示文案
    private fun Throwable.humanError(): String {
        if (this is HttpException) {
            val raw = runCatching { response()?.errorBody()?.string() }.getOrNull()
            if (!raw.isNullOrBlank()) {
                val detail = runCatching {
                    val obj = JSONObject(raw)
                    // For example, detail [{"msg":"a"},{"msg":"b"}] gives "a；b". An entry that is
                    // not an object adds an empty segment, and invalid JSON yields "".
                    when (val d = obj.opt("detail")) {
                        is String -> d
                        is JSONArray -> (0 until d.length()).joinToString("；") { idx ->
                            d.optJSONObject(idx)?.optString("msg").orEmpty()
                        }
                        else -> ""
                    }
                }.getOrNull().orEmpty()
                if (detail.isNotBlank()) return detail
            }
            // Used only when the error body has no usable detail.
            return when (code()) {
                401 -> "登录已过期，请重新登录"
                404 -> "帖子不存在或已删除"
                else -> "评论失败（HTTP ${code()}）"
            }
        }
        val msg = this.message
        return when {
            // For non-HTTP failures, connection errors get a fixed hint. Otherwise the exception
            // message is used, or a fallback text when the message is null.
            msg?.contains("Failed to connect", ignoreCase = true) == true ->
                "连接不到服务器，请检查后端地址与网络"
            else -> msg ?: "评论失败，请稍后重试"
        }
    }
}
