/*
 * Renders WhiteboardScreen in the activity and finds its WebView by walking the view tree. It
 * checks that the page URL carries the stylus flag, that JavaScript is on, and that the bundled
 * page hands the canvas data URL to Android.onSnapshotSaved. Through the bridge registered as
 * Android, it checks the room, user, server address and token. It then saves a PNG data URL and
 * checks that the gallery row sits under Pictures/同心圈, is no longer pending and holds the same
 * bytes. A string with no comma must produce a failure message.
 */
package com.valvivo

import android.graphics.Bitmap
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.test.core.app.ActivityScenario
import com.valvivo.app.MainActivity
import com.valvivo.datastore.AppPreferences
import com.valvivo.feature.whiteboard.WhiteboardBridge
import com.valvivo.feature.whiteboard.WhiteboardScreen
import com.valvivo.stub.OsProviders
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WhiteboardTest {
    /**
     * Depth-first: returns the view itself if it is a WebView, otherwise the first match among its
     * children, or null when there is none.
     */
    private fun find(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    @Test
    fun pageGetsTheRoomAndSavesSnapshotsToTheGallery() {
        // The second item of the registered pair serves as the media store: query reads its rows
        // and file maps a content URI to the stored file.
        val media = OsProviders.register().second
        val uid = signUp("画板用户")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            var web: WebView? = null
            scenario.onActivity { it.setContent { WhiteboardScreen(roomCode = "ROOM42", userId = uid, stylus = true) } }
            // The WebView exists only after composition, so the tree is searched again on each
            // pass until it appears.
            idleUntil { scenario.onActivity { web = find(it.window.decorView) }; web != null }
            val shadow = shadowOf(web!!)
            assertEquals("file:///android_asset/whiteboard.html?stylus=true", shadow.lastLoadedUrl)
            assertTrue(web!!.settings.javaScriptEnabled)
            val page = web!!.context.assets.open("whiteboard.html").bufferedReader().readText()
            assertTrue(page.contains("Android.onSnapshotSaved(canvas.toDataURL("))

            val bridge = shadow.getJavascriptInterface("Android") as WhiteboardBridge
            assertEquals("ROOM42", bridge.getRoomId())
            assertEquals(uid, bridge.getUserId())
            assertEquals("http://127.0.0.1:8000", bridge.getServerUrl())
            assertEquals(runBlocking { AppPreferences.token.first() }, bridge.getToken())

            val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            val dataUrl = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)
            assertEquals("白板快照已保存到相册：Pictures/同心圈/board.png", bridge.onSnapshotSaved(dataUrl, "board"))
            // moveToLast takes the last row, the snapshot just written; the row's id, relative
            // path and pending flag are read.
            val row = media.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf("_id", "relative_path", "is_pending"), null, null, null)!!
                .use { it.moveToLast(); Triple(it.getLong(0), it.getString(1), it.getInt(2)) }
            assertEquals("Pictures/同心圈" to 0, row.second to row.third)
            assertArrayEquals(png, media.file(android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.first)).readBytes())
            // Without a comma there is no base64 part after the data URL header, and the bridge
            // returns a failure message.
            assertTrue(bridge.onSnapshotSaved("no-comma", "x").startsWith("快照保存失败"))
        }
    }
}
