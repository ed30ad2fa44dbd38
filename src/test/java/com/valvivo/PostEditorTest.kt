/*
 * Exercises post writing through the editor screen and through PostEditorViewModel directly. The
 * first test types a title and body, waits for a topic and tag derived from the body, publishes
 * and checks the server's newest post, then leaves a second post unfinished and saves it as a
 * draft. The second test uploads an image and a document, keeps both in a draft, and uses a Gate
 * to hold the create call in flight. It also recovers from an unreachable stored address and
 * checks each refusal message: a lost image, an empty body, an over-long body and a signed-out
 * user.
 */
package com.valvivo

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valvivo.app.MainActivity
import com.valvivo.database.ValvivoDatabase
import com.valvivo.datastore.AppPreferences
import com.valvivo.feature.posteditor.PostEditorViewModel
import com.valvivo.network.NetworkModule
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PostEditorTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Turns the callback into a return value. publish reports once through the lambda, and
     * idleUntil pumps the main looper until it has. The result is the pair (ok, message), with an
     * empty message on success.
     */
    private fun publish(vm: PostEditorViewModel): Pair<Boolean, String> {
        var result: Pair<Boolean, String>? = null
        vm.publish { ok, msg -> result = ok to msg }
        idleUntil { result != null }
        return result!!
    }

    @Test
    fun writeAnalyseAndPublishThenSaveADraft() {
        signUp("编辑者")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("发帖").performClick()
            compose.onNodeWithText("标题").performTextInput("期末复习")
            compose.onNodeWithText("正文").performTextInput("期末考试复习好难，求助真题和重点")
            // The topic and tag come from analysing the typed body, so these waits pass only once
            // that analysis has produced 考试复习.
            compose.waitForText("话题：考试复习", substring = true)
            compose.waitForText("#考试复习", substring = true)
            compose.onNodeWithText("发布").performClick()
            compose.waitForText("研讨室")
            // getFeed's first item is taken to be the post just published.
            val post = runBlocking { NetworkModule.api.getFeed() }.data!!.items.first()
            assertEquals("期末复习", post.title)
            assertTrue(post.tags.toString(), "考试复习" in post.tags)

            compose.onNodeWithContentDescription("发帖").performClick()
            compose.onNodeWithText("正文").performTextInput("还没写完的草稿")
            // Leaving the editor with unsaved text offers to save a draft. The row is written
            // asynchronously, so it is polled for after the activity closes.
            compose.onNodeWithContentDescription("返回").performClick()
            compose.onNodeWithText("保存草稿").performClick()
            compose.waitForText("研讨室")
        }
        idleUntil { runBlocking { ValvivoDatabase.getInstance().postDao().getDrafts().first() }.any { it.content == "还没写完的草稿" } }
    }

    @Test
    fun uploadsAttachmentsAndRefusesBadPosts() {
        signUp("上传者")
        val dir = ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir
        val png = File(dir, "photo.png").apply {
            // A real 4 by 4 PNG, so the downloaded upload can be compared byte for byte below.
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val pdf = File(dir, "notes.pdf").apply { writeText("%PDF-1.4 笔记") }
        val vm = PostEditorViewModel()
        vm.updateContent("带图片和文档的帖子")
        vm.addImage(Uri.fromFile(png))
        // The display name differs from the file name, and the assertion below checks that the
        // server kept the display name.
        vm.addDocument(Uri.fromFile(pdf), "笔记.pdf", pdf.length())
        assertEquals(true to "", publish(vm))
        val post = runBlocking { NetworkModule.api.getFeed() }.data!!.items.first()
        assertEquals("笔记.pdf", post.attachments.single().name)
        val image = Request.Builder().url(NetworkModule.resolveUrl(post.images.single())).build()
        // The image path is resolved against the current base address and fetched with a plain
        // client, and its body must equal the original file.
        assertArrayEquals(png.readBytes(), OkHttpClient().newCall(image).execute().body!!.bytes())

        // A draft keeps the picked image and document.
        PostEditorViewModel().apply { updateContent("带附件的草稿"); addImage(Uri.fromFile(png)); addDocument(Uri.fromFile(pdf), "笔记.pdf", pdf.length()); saveDraft() }
        idleUntil { runBlocking { ValvivoDatabase.getInstance().postDao().getDrafts().first() }.any { it.content == "带附件的草稿" } }
        val draft = runBlocking { ValvivoDatabase.getInstance().postDao().getDrafts().first() }.first { it.content == "带附件的草稿" }
        // The draft stores the image under its file name and the document under its display name;
        // the joined lists serve as the failure message.
        assertTrue(draft.images + draft.attachments, "photo.png" in draft.images && "笔记.pdf" in draft.attachments)
        // An image that can't be uploaded stops the post.
        val gone = PostEditorViewModel().apply { updateContent("图片丢了"); addImage(Uri.fromFile(File(dir, "gone.png"))) }
        assertEquals(false to "图片上传失败，请重试", publish(gone))
        // Publish stays disabled until the create call has answered.
        val gate = Gate("/api/v1/posts")
        NetworkModule.setBaseUrl(gate.url)
        var answered = false
        val once = PostEditorViewModel().apply { updateContent("只发一次") }
        once.publish { _, _ -> answered = true }
        // held reaches 1 once the create request is blocked at the gate, so uploading is checked
        // while the call is still unanswered.
        idleUntil { gate.held == 1 }
        assertTrue(once.uploading.value)
        gate.open()
        idleUntil { answered }
        assertFalse(once.uploading.value)

        // With the stored address unreachable, publishing finds the stand-in and retries there.
        runBlocking { AppPreferences.setBaseUrl("http://127.0.0.1:1") }
        NetworkModule.setBaseUrl("http://127.0.0.1:1")
        assertEquals(true to "", publish(PostEditorViewModel().apply { updateContent("断线重试") }))
        assertEquals("http://127.0.0.1:8000", NetworkModule.currentBaseUrl())

        // A view model with no body, image or document is refused.
        assertEquals(false to "请输入正文或添加图片/文档", publish(PostEditorViewModel()))
        // 5001 characters is one more than the limit named in the message.
        assertEquals(false to "正文不能超过 5000 字", publish(PostEditorViewModel().apply { updateContent("字".repeat(5001)) }))
        // resetApp clears the token, so the next publish finds no signed-in user.
        resetApp()
        assertEquals(false to "请先登录后再发帖", publish(PostEditorViewModel().apply { updateContent("未登录") }))
    }
}
