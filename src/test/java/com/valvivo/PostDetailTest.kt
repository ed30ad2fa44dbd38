/*
 * Publishes a post, opens it from the feed, and checks that the detail screen shows its body and a
 * comment count of zero. It then posts a comment through the input and the send button, and waits
 * for the count to reach one and the comment to appear. Finally a PostDetailViewModel given a
 * whitespace-only comment must refuse it with an error message.
 */
package com.valvivo

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.valvivo.app.MainActivity
import com.valvivo.feature.postdetail.PostDetailViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PostDetailTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun openAPostReadAndWriteComments() {
        signUp("评论者")
        val post = publish("求助：线代作业", "特征值怎么求")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("求助：线代作业")
            compose.onNodeWithText("求助：线代作业").performClick()
            compose.waitForText("帖子详情")
            compose.waitForText("特征值怎么求")
            compose.waitForText("评论（0）")
            compose.onNodeWithText("写下你的评论…").performTextInput("先求特征多项式")
            compose.onNodeWithContentDescription("发送").performClick()
            compose.waitForText("评论（1）")
            compose.waitForText("先求特征多项式")
        }
        val vm = PostDetailViewModel()
        // The comment is three spaces. Blank text must count as empty, and the test waits on the
        // error state rather than on the callback.
        vm.updateComment("   ")
        vm.submitComment(post.id) {}
        idleUntil { vm.error.value.isNotEmpty() }
        assertEquals("评论内容不能为空", vm.error.value)
    }
}
