/*
 * Exercises room booking in two ways. Through MainActivity it creates a room that also lands in
 * the system calendar, moves it and deletes it. Through BookingViewModel directly it covers
 * validation, time conflicts, password-protected joining, host-only deletion, and loading rooms
 * while the server is unreachable.
 */
package com.valvivo

import android.Manifest
import android.provider.CalendarContract
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assertTextContains
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.isToggleable
import androidx.test.core.app.ApplicationProvider
import com.valvivo.app.MainActivity
import com.valvivo.feature.booking.BookingViewModel
import com.valvivo.network.NetworkModule
import com.valvivo.stub.OsProviders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BookingTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Returns the title of every event the calendar provider holds. The cursor is closed by use,
     * and generateSequence stops at the first failed moveToNext.
     */
    private fun events() = ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver
        .query(CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events.TITLE), null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test
    fun createIntoTheCalendarMoveAndDeleteARoom() {
        OsProviders.register()
        // Calendar read and write must be granted for the room to reach the calendar and for
        // events() to query it.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        signUp("房主")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("研讨室").performClick()
            compose.waitForText("暂无房间")
            compose.onNodeWithText("创建房间").performClick()
            compose.onNodeWithText("研讨主题").performTextInput("线代互助")
            compose.onNodeWithText("开始时间", substring = true).performTextReplacement("2027-01-10 14:00")
            compose.onNodeWithText("时长（分钟）").performTextReplacement("90")
            // onNode needs exactly one toggleable node, so this is the form's only switch or
            // checkbox.
            compose.onNode(isToggleable()).performScrollTo().performClick()
            // More than one node reads "创建"; the last one is pressed.
            compose.onAllNodesWithText("创建").onLast().performClick()
            compose.waitForText("房间已创建")
            compose.waitForText("线代互助")
            // Exactly one calendar event exists, titled after the room.
            assertEquals(listOf("线代互助"), events())

            // Move the room, keeping the length the time dialog shows.
            compose.onNodeWithText("线代互助").performClick()
            compose.onNodeWithText("修改时间").performClick()
            // The dialog starts from the room's 90-minute length.
            compose.onNodeWithText("时长（分钟）").assertTextContains("90")
            compose.onNodeWithText("开始时间", substring = true).performTextReplacement("2027-01-10 16:00")
            compose.onNodeWithText("保存").performClick()
            compose.waitForText("时间已修改")
            // 16:00 plus the kept 90 minutes ends at 17:30.
            compose.waitForText("时间：2027-01-10T16:00 ~ 2027-01-10T17:30")

            compose.onNodeWithText("删除").performClick()
            // The second press of 删除, on the last node with that text, confirms.
            compose.onAllNodesWithText("删除").onLast().performClick()
            compose.waitForText("房间已删除")
        }
        // Checked after the activity closes: deleting the room left the calendar empty.
        assertEquals(emptyList<String>(), events())
    }

    @Test
    fun joinMoveAndRefuseRooms() {
        signUp("主持人")
        val host = BookingViewModel()
        var done: Pair<Boolean, String>? = null
        val onDone = { ok: Boolean, msg: String -> done = ok to msg }
        // Waits for the callback and returns its result. It then resets done so the next await
        // waits for a fresh result.
        fun await(): Pair<Boolean, String> { idleUntil { done != null }; return done!!.also { done = null } }
        // 86,400,000 ms is 24 hours ahead.
        val start = System.currentTimeMillis() + 86_400_000
        // A title of one space counts as empty.
        host.createRoom(" ", "", start, 60, 4, "", false, onDone)
        assertEquals(false to "请填写研讨主题", await())
        host.createRoom("概率论", "贝叶斯", start, 60, 2, "pw", false, onDone)
        assertEquals(true to "", await())
        // 1,800,000 ms is 30 minutes, so a 60-minute slot starting then overlaps the first room's
        // 60 minutes.
        host.createRoom("冲突", "", start + 1_800_000, 60, 4, "", false, onDone)
        assertEquals(false to "该时间段与已有预约冲突", await())
        host.loadRooms()
        idleUntil { host.rooms.value.isNotEmpty() }
        // single() also proves the rejected rooms were never created.
        val room = host.rooms.value.single()
        assertTrue(room.isHost)

        var moved: Boolean? = null
        // Moves the room 7,200,000 ms (2 hours) later, with a 90-minute length.
        host.updateRoomTime(room.id, start + 7_200_000, 90) { ok, _, _ -> moved = ok }
        idleUntil { moved != null }
        assertEquals(true, moved)

        signUp("参与者")
        val guest = BookingViewModel()
        guest.joinRoom(room.code, "bad", onDone)
        assertEquals(false to "房间密码错误", await())
        guest.joinRoom(room.code, "pw", onDone)
        assertEquals(true to "", await())
        guest.deleteRoom(room.id, "", onDone)
        // The guest has joined but still cannot delete the room.
        assertEquals(false to "只有房主可以修改或删除房间", await())

        // Port 1 has no server, so this load cannot reach the backend, yet the room must still
        // appear with isHost false.
        NetworkModule.setBaseUrl("http://127.0.0.1:1")
        host.loadRooms()
        idleUntil { host.rooms.value.any { it.title == "概率论" && !it.isHost } }
    }
}
