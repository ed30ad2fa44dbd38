/*
 * Seeds a post, a favourite of that post and a call room through the API, then checks the profile
 * tab. The user and the post must be listed, and editing the nickname must close the edit form.
 * The favourite must open from the favourites tab into its detail screen. A second launch opens
 * the call log and joins the room by its code.
 */
package com.valvivo

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.valvivo.app.MainActivity
import com.valvivo.network.NetworkModule
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun profileListsEditsAndOpensPostsAndRooms() {
        signUp("主页用户")
        val post = publish("我的第一帖")
        val room = runBlocking {
            // Toggling favourite on a fresh post favourites it, so the favourites tab has one
            // entry. createRoom returns the room whose code the call log must show.
            NetworkModule.api.toggleFavorite(post.id)
            NetworkModule.api.createRoom(mapOf("title" to "小组讨论", "start_time" to "2027-04-01T09:00:00+08:00", "duration_minutes" to 30))
        }.data!!
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("我的").performClick()
            compose.waitForText("主页用户")
            compose.waitForText("我的第一帖")

            compose.onNodeWithText("编辑资料").performClick()
            compose.onNodeWithText("昵称").run { performTextClearance(); performTextInput("新昵称") }
            compose.onNodeWithText("保存").performClick()
            compose.waitForText("新昵称")
            // The new nickname is also in the text field, so the wait is for the save button to
            // disappear, which shows the form closed.
            compose.waitUntil { compose.onAllNodes(hasText("保存")).fetchSemanticsNodes().isEmpty() }

            compose.onNodeWithText("收藏").performClick()
            compose.waitForText("我的第一帖")
            compose.onNodeWithText("我的第一帖").performClick()
            compose.waitForText("帖子详情")
        }
        // A new launch starts on the default screen, so the profile tab is opened again.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("我的").performClick()
            compose.waitForText("通信记录")
            compose.onNodeWithText("通信记录").performClick()
            compose.waitForText("房间号：${room.code}")
            compose.onNodeWithText("参加通话").performClick()
            compose.waitForText("房间 ${room.code}")
        }
    }
}
