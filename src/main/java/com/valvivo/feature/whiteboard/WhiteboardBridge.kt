/*
 * Lets a whiteboard web page read the session's room code, user id, host flag, server base URL and
 * stored auth token through synchronous JavaScript calls, and turns base64 PNG data URLs sent back
 * by the page into image files. onSnapshotSaved decodes the payload, forces a .png suffix and
 * passes the bytes to saveToGallery. saveToGallery writes through MediaStore on Android 10 and
 * later, or into a public Pictures subfolder on older releases, with app-scoped storage as a
 * fallback. Failures are logged and returned to the page as a message string instead of being
 * thrown.
 */
package com.valvivo.feature.whiteboard

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import com.valvivo.datastore.AppPreferences
import com.valvivo.network.NetworkModule
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Native interface exposed to the whiteboard page.
 * The page calls these synchronously to pick up room/user/host/auth context and to
 * persist snapshots into the device gallery.
 */
class WhiteboardBridge(
    private val context: Context,
    private val roomCode: String,
    private val userId: Int,
    private val isHost: Boolean,
) {
    @JavascriptInterface fun getRoomId(): String = roomCode
    @JavascriptInterface fun getUserId(): Int = userId
    @JavascriptInterface fun isHost(): Boolean = isHost
    @JavascriptInterface fun getServerUrl(): String = NetworkModule.currentBaseUrl()

    /**
     * Blocks the calling bridge thread until the token preference emits its first value; any
     * exception yields an empty string.
     */
    @JavascriptInterface
    fun getToken(): String = runCatching { runBlocking { AppPreferences.token.first() } }.getOrDefault("")

    /** Persist a canvas snapshot (PNG data-URL) to Pictures/同心圈. Returns a status message. */
    @JavascriptInterface
    fun onSnapshotSaved(dataUrl: String, fileName: String): String {
        return try {
            // Only the text after the first comma is decoded, so "data:image/png;base64,AAAA"
            // yields "AAAA"; a missing comma (-1) or a leading one (0) fails the require.
            val comma = dataUrl.indexOf(',')
            require(comma > 0) { "快照数据为空" }
            val bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT)
            // The suffix check ignores case, so "board.PNG" stays as is while "board" becomes
            // "board.png".
            val name = if (fileName.endsWith(".png", true)) fileName else "$fileName.png"
            "白板快照已保存到相册：" + saveToGallery(bytes, name)
        } catch (e: Throwable) {
            // Catching Throwable also turns malformed base64, which makes Base64.decode throw
            // IllegalArgumentException, into a returned message.
            Log.e("Whiteboard", "save snapshot failed", e)
            "快照保存失败：${e.message}"
        }
    }

    private fun saveToGallery(bytes: ByteArray, name: String): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/同心圈")
                // The entry stays pending, hidden from other apps, until the bytes are written and
                // the flag is reset to 0 by the update below.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("无法创建相册文件")
            resolver.openOutputStream(uri)?.use { it.write(bytes) }
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            return "Pictures/同心圈/$name"
        }
        // API < 29: write into the public Pictures directory.
        return runCatching<String> {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "同心圈")
            dir.mkdirs()
            fileInDir(dir, name).writeBytes(bytes)
            "Pictures/同心圈/$name"
        }.getOrElse {
            // Fall back to the app-scoped directory if the public write fails.
            val base = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
            val dir = File(base, "whiteboard")
            dir.mkdirs()
            fileInDir(dir, name).writeBytes(bytes)
            "${dir.absolutePath}/$name"
        }
    }

    /**
     * Comparing canonical paths rejects names that resolve outside dir, such as "../x.png", and
     * the trailing separator stops a sibling folder like "whiteboard2" from matching "whiteboard".
     * On the public path this rejection triggers the fallback, where it throws again and reaches
     * onSnapshotSaved's catch.
     */
    private fun fileInDir(dir: File, name: String): File {
        val file = File(dir, name)
        val dirPath = dir.canonicalPath
        require(file.canonicalPath.startsWith(dirPath + File.separator)) { "快照文件名无效" }
        return file
    }

    @JavascriptInterface
    fun log(message: String) {
        Log.d("Whiteboard", message)
    }
}
