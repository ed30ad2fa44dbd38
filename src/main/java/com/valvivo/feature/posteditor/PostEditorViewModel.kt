/*
 * Holds the post editor's content in a StateFlow that the screen edits, and turns that state into
 * either a local draft row or a published post. Body edits longer than five characters are
 * analysed locally, and the same analyser supplies the tags at publish time. Publishing first
 * checks the state and the stored token. It then uploads each picked file in turn through
 * uploadFile to get its URL and sends one create request, retrying once on a newly found backend
 * address when the connection itself fails. The uploading flow stays true across the uploads and
 * the create call, and onDone receives the outcome.
 */
package com.valvivo.feature.posteditor

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.valvivo.common.AppContextHolder
import com.valvivo.common.model.Attachment
import com.valvivo.common.model.NlpResult
import com.valvivo.database.ValvivoDatabase
import com.valvivo.database.entity.PostEntity
import com.valvivo.datastore.AppPreferences
import com.valvivo.network.BackendResolver
import com.valvivo.network.NetworkModule
import com.valvivo.nlp.LocalNlpAnalyzer
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

class PostEditorViewModel : ViewModel() {

    private val _state = MutableStateFlow(EditorState())
    val state: StateFlow<EditorState> = _state.asStateFlow()

    /**
     * Latest local analysis of the body; it stays null until the body first exceeds five
     * characters.
     */
    private val _nlpResult = MutableStateFlow<NlpResult?>(null)
    val nlpResult: StateFlow<NlpResult?> = _nlpResult.asStateFlow()

    private val _uploading = MutableStateFlow(false)
    val uploading: StateFlow<Boolean> = _uploading.asStateFlow()

    fun updateContent(content: String) {
        _state.value = _state.value.copy(content = content)
        // At five characters or fewer no analysis runs and the previous result is kept, so
        // shortening a body from 10 to 3 characters still shows the analysis of the 10-character
        // text.
        if (content.length > 5) {
            _nlpResult.value = LocalNlpAnalyzer.analyze(content)
        }
    }

    fun updateTitle(title: String) {
        _state.value = _state.value.copy(title = title)
    }

    fun updateVisibility(v: String) {
        _state.value = _state.value.copy(visibility = v)
    }

    fun addImage(uri: Uri) {
        _state.value = _state.value.copy(imageUris = _state.value.imageUris + uri)
    }

    fun removeImage(uri: Uri) {
        _state.value = _state.value.copy(imageUris = _state.value.imageUris - uri)
    }

    fun addDocument(uri: Uri, name: String, size: Long) {
        _state.value = _state.value.copy(docUris = _state.value.docUris + DocItem(uri, name, size))
    }

    fun removeDocument(item: DocItem) {
        _state.value = _state.value.copy(docUris = _state.value.docUris - item)
    }

    fun saveDraft() {
        viewModelScope.launch {
            val db = ValvivoDatabase.getInstance()
            // Millis modulo Int.MAX_VALUE is 0 to 2147483646, so the id falls between -1 and
            // -2147483647; a remainder of 41 gives -42. The draft stores local URIs as JSON
            // strings, with blank author fields and empty tags.
            val st = _state.value
            // Drafts get a negative id based on the current time, kept within Int.
            val draft = PostEntity(
                id = -(System.currentTimeMillis() % Int.MAX_VALUE + 1).toInt(),
                userId = 0,
                avatarUrl = "",
                nickname = "",
                title = st.title,
                content = st.content,
                images = Gson().toJson(st.imageUris.map { it.toString() }),
                attachments = Gson().toJson(st.docUris.map { Attachment(it.uri.toString(), it.name, it.size, "doc") }),
                tags = "[]",
                visibility = st.visibility,
                isDraft = true
            )
            db.postDao().insert(draft)
        }
    }

    fun publish(onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val st = _state.value
            // A post needs body text that is not only whitespace, or at least one image or
            // document.
            if (st.content.isBlank() && st.imageUris.isEmpty() && st.docUris.isEmpty()) {
                onDone(false, "请输入正文或添加图片/文档")
                return@launch
            }
            // A 5001-character body is rejected and 5000 passes; the title has no limit here.
            if (st.content.length > 5000) {
                onDone(false, "正文不能超过 5000 字")
                return@launch
            }

            // A failed preferences read falls back to an empty token and is treated as not logged
            // in.
            val token = runCatching { AppPreferences.token.first() }.getOrDefault("")
            if (token.isEmpty()) {
                onDone(false, "请先登录后再发帖")
                return@launch
            }

            // The token is set before any upload, because uploadFile uses the same API client.
            NetworkModule.setToken(token)

            // This flag covers the file uploads and the create call, so publish can't be tapped
            // again before the post is answered.
            _uploading.value = true

            val imageUrls = mutableListOf<String>()
            // Uploads run one after another in pick order, so imageUrls keeps the order of
            // imageUris.
            for (uri in st.imageUris) {
                // A failed upload stops the post, so it never goes out with fewer images or
                // documents than were picked.
                val url = runCatching { uploadFile(uri, "image") }.getOrNull()
                if (url != null) imageUrls.add(url) else { _uploading.value = false; return@launch onDone(false, "图片上传失败，请重试") }
            }

            val docUrls = mutableListOf<Map<String, Any?>>()
            for (doc in st.docUris) {
                // Each document becomes a map with its uploaded URL plus the picked name and size.
                val url = runCatching { uploadFile(doc.uri, "doc") }.getOrNull()
                if (url != null) docUrls.add(mapOf("url" to url, "name" to doc.name, "size" to doc.size, "type" to "doc"))
                else { _uploading.value = false; return@launch onDone(false, "文档「${doc.name}」上传失败，请重试") }
            }

            // Tags are computed again from the final body instead of being read from nlpResult, so
            // a short body is analysed too.
            val nlp = LocalNlpAnalyzer.analyze(st.content)

            val body = mapOf(
                "title" to st.title,
                "content" to st.content,
                "images" to imageUrls,
                "attachments" to docUrls,
                "tags" to nlp.autoTags,
                "visibility" to st.visibility
            )

            val result = runCatching { NetworkModule.api.createPost(body) }
            val response = result.getOrNull()
            // Only an HttpException counts as a server answer. Any other failure, such as an IO
            // error, leaves both values null and leads into address discovery below.
            val httpError = result.exceptionOrNull() as? HttpException

            // 连接失败时：查找后端地址并重试一次；服务器答了 HTTP 错误则不算连接失败
            val finalResponse = response ?: if (httpError != null) null else run {
                // The saved address is passed to discovery, and a failed read passes null.
                val saved = runCatching { AppPreferences.baseUrl.first() }.getOrNull()
                val discovered = BackendResolver.discover(AppContextHolder.context, saved)
                if (discovered != null) {
                    // The found address is stored and applied and the token set again before a
                    // single retry. Any failure of that retry, including an HTTP error, gives null
                    // and the connection message.
                    AppPreferences.setBaseUrl(discovered)
                    NetworkModule.setBaseUrl(discovered)
                    NetworkModule.setToken(token)
                    runCatching { NetworkModule.api.createPost(body) }.getOrNull()
                } else null
            }

            // The flag is cleared before onDone runs. The checks go in order: HTTP error, no
            // response, code 0 as success, then the server message with a fallback.
            _uploading.value = false
            if (httpError != null) {
                onDone(false, "发布失败（HTTP ${httpError.code()}）")
            } else if (finalResponse == null) {
                onDone(false, "连接不到服务器，请确认后端已启动并检查「设置 → 后端服务器地址」")
            } else if (finalResponse.code == 0) {
                onDone(true, "")
            } else {
                onDone(false, finalResponse.msg.ifEmpty { "发布失败" })
            }
        }
    }

    private suspend fun uploadFile(uri: Uri, type: String): String? {
        val context = AppContextHolder.context
        val resolver = context.contentResolver
        val mimeType = resolver.getType(uri) ?: "application/octet-stream"

        // An unreadable URI returns null, which publish reports as a failed upload; a failed copy
        // throws to publish's runCatching instead.
        val input = resolver.openInputStream(uri) ?: return null
        val tempFile = File(context.cacheDir, "upload_${System.currentTimeMillis()}")
        // The copy runs off the main thread; a copy that fails partway leaves no temp file behind.
        runCatching { withContext(Dispatchers.IO) { input.use { FileOutputStream(tempFile).use { output -> input.copyTo(output) } } } }
            .onFailure { tempFile.delete() }.getOrThrow()

        // The part's content type is the resolver's MIME type, or octet-stream when the resolver
        // gives none.
        val requestBody = tempFile.asRequestBody(mimeType.toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", tempFile.name, requestBody)
        val typeBody = type.toRequestBody("text/plain".toMediaTypeOrNull())

        // Any failure of the upload call becomes null, and the temp file is deleted in both cases
        // before the URL is read.
        val resp = runCatching { NetworkModule.api.uploadFile(part, typeBody) }.getOrNull()
        tempFile.delete()
        // A response with no data, no url key, or a url that is not a String yields null.
        return resp?.data?.get("url") as? String
    }
}
