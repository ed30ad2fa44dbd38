// The start command (README): the backend stand-in on 127.0.0.1:8000, the OS provider stand-ins, then the
// app's own ValvivoApplication and MainActivity in Robolectric. Prints the text of the screen the app
// shows and writes it as a PNG to target/start/screen.png.
package com.valvivo.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.valvivo.app.MainActivity
import com.valvivo.stub.BackendStub
import com.valvivo.stub.OsProviders
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val backend = BackendStub().start()

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        OsProviders.register()
        Thread.sleep(1500) // the start-up probe runs on the IO dispatcher
        app.waitForIdle()
        val texts = Regex("Text = '\\[(.*?)]'").findAll(app.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE)).map { it.groupValues[1] }
        println("== 同心圈 (backend stand-in at ${backend.baseUrl}) ==")
        texts.forEach(::println)
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File(System.getProperty("valvivo.screenshot", "target/start/screen.png")).absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
        backend.stop()
    }
}
