/*
 * Embeds the bundled whiteboard page in a WebView with JavaScript on and a WhiteboardBridge
 * exposed to the page as Android; the stylus flag travels as a query parameter.
 */
package com.valvivo.feature.whiteboard

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** 随应用打包的白板页面，通过 JavaScript 接口 Android 调用 WhiteboardBridge。 */
const val WHITEBOARD_PAGE = "file:///android_asset/whiteboard.html"

@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@Composable
fun WhiteboardScreen(roomCode: String, userId: Int, stylus: Boolean) {
    // The factory runs once, when the view is created, so later changes to roomCode, userId or
    // stylus do not reload the page.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                // Registered before loadUrl so the object is present when the page loads; this
                // screen always passes isHost = false.
                addJavascriptInterface(WhiteboardBridge(context, roomCode, userId, isHost = false), "Android")
                loadUrl("$WHITEBOARD_PAGE?stylus=$stylus")
            }
        },
    )
}
