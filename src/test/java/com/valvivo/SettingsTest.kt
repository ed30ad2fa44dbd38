/*
 * Walks through the settings screen and checks that each change lands in AppPreferences, the
 * database or NetworkModule. Turning off the first switch disables message notifications, the
 * private visibility choice is stored, and a typed server address is saved without its trailing
 * slash and applied to the client. The password change is tried first with a wrong old password
 * and then the right one. A hand-inserted draft is cleared after confirmation, and logging out
 * empties the token and shows the login screen.
 */
package com.valvivo

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.valvivo.app.MainActivity
import com.valvivo.database.ValvivoDatabase
import com.valvivo.database.entity.PostEntity
import com.valvivo.datastore.AppPreferences
import com.valvivo.network.NetworkModule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Scrolls the screen's scrollable container until a node with the text is composed, because
     * items lower down may not exist until then.
     */
    private fun show(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test
    fun settingsStoreSwitchesPasswordClearDataAndLogOut() {
        signUp("设置用户")
        val posts = ValvivoDatabase.getInstance().postDao()
        // A draft row inserted directly, so clearing drafts has a row to delete and getDrafts can
        // be checked for empty afterwards.
        runBlocking { posts.insert(PostEntity(id = -42, userId = 0, nickname = "", avatarUrl = "", title = "", content = "草稿", isDraft = true)) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("我的").performClick()
            compose.onNodeWithText("设置").performClick()
            compose.waitForText("消息提醒")
            // The first toggleable node is the message notification switch, whose preference must
            // become false.
            compose.onAllNodes(isToggleable()).onFirst().performClick()
            idleUntil { !runBlocking { AppPreferences.notifyMsg.first() } }
            compose.onNodeWithText("仅自己").performClick()
            idleUntil { runBlocking { AppPreferences.defaultVisibility.first() } == "private" }
            compose.waitForText("后端服务器地址：http://127.0.0.1:8000")
            // The typed address ends in a slash. The poll below passes only when both the
            // preference and the live client hold the address without it.
            compose.onNodeWithText("新地址，如 http://192.168.1.2:8000").performTextInput("http://127.0.0.1:8000/")
            compose.onNodeWithText("保存地址").performScrollTo().performClick()
            idleUntil { runBlocking { AppPreferences.baseUrl.first() } == "http://127.0.0.1:8000" && NetworkModule.currentBaseUrl() == "http://127.0.0.1:8000" }

            show("确认新密码")
            compose.onNodeWithText("原密码").performTextInput("wrong-old")
            compose.onNodeWithText("新密码").performTextInput("newsecret1")
            compose.onNodeWithText("确认新密码").performTextInput("newsecret1")
            // More than one node carries this text, and the last one is clicked to submit the
            // form.
            compose.onAllNodesWithText("修改密码").onLast().performScrollTo().performClick()
            compose.waitForText("原密码错误")
            // secret123 is the password that signUp registers with, so this attempt succeeds.
            compose.onNodeWithText("原密码").run { performTextClearance(); performTextInput("secret123") }
            compose.onAllNodesWithText("修改密码").onLast().performScrollTo().performClick()
            compose.waitForText("密码修改成功")

            show("清除草稿")
            compose.onNodeWithText("清除草稿").performScrollTo().performClick()
            // Clearing needs confirmation in a dialog; the table is checked empty only after the
            // confirmation message appears.
            compose.onNodeWithText("清除").performClick()
            compose.waitForText("已清除草稿")
            assertEquals(emptyList<PostEntity>(), runBlocking { posts.getDrafts().first() })

            show("退出登录")
            compose.onNodeWithText("退出登录").performScrollTo().performClick()
            compose.waitForText("登录同心圈")
            assertEquals("", runBlocking { AppPreferences.token.first() })
        }
    }
}
