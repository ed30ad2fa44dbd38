/*
 * Backs the meeting-room booking screens: it lists rooms from the backend, creates, joins,
 * reschedules and deletes them, and keeps a local database copy of each booking. Network calls run
 * in viewModelScope and report back through onDone callbacks, and humanError turns HTTP and
 * connection failures into messages. When a room is created with writeCalendar set, an event is
 * inserted into the first visible system calendar and its id is saved with the cached booking.
 * updateRoomTime carries that id forward from the cache, and deleteRoom uses it to remove the
 * event. After an update or delete, loadRooms runs again to refresh rooms.
 */
package com.valvivo.feature.booking

import android.content.ContentValues
import android.provider.CalendarContract
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valvivo.common.AppContextHolder
import com.valvivo.common.model.Room
import com.valvivo.database.ValvivoDatabase
import com.valvivo.database.entity.BookingEntity
import com.valvivo.network.NetworkModule
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BookingViewModel : ViewModel() {

    /**
     * Starts empty and is filled only by loadRooms, either from the server or from the local
     * cache.
     */
    private val _rooms = MutableStateFlow<List<Room>>(emptyList())
    val rooms: StateFlow<List<Room>> = _rooms.asStateFlow()

    fun loadRooms() {
        viewModelScope.launch {
            runCatching { NetworkModule.api.listRooms() }
                .onSuccess { resp ->
                    if (resp.code == 0) {
                        // A code of 0 replaces the list with data["items"], or with an empty list
                        // if that key is absent. A non-zero code leaves the previous list
                        // unchanged.
                        _rooms.value = resp.data?.get("items") ?: emptyList()
                    }
                }
                .onFailure {
                    // 请求失败时，读取本地 Room 缓存以供离线查看
                    _rooms.value = loadLocalBookings()
                }
        }
    }

    /**
     * 创建预约：调用后端；若用户勾选写入日历则调用系统日历；成功后本地缓存一份。
     */
    fun createRoom(
        title: String,
        topic: String,
        startMs: Long,
        durationMin: Int,
        maxMembers: Int,
        password: String,
        writeCalendar: Boolean,
        onDone: (ok: Boolean, message: String) -> Unit
    ) {
        // A blank title is rejected before any coroutine starts, so onDone runs synchronously on
        // the caller's thread.
        if (title.isBlank()) {
            onDone(false, "请填写研讨主题")
            return
        }
        viewModelScope.launch {
            // The XXX pattern writes the device's default zone offset, such as +08:00, or Z for
            // UTC. parseTime reads the same pattern back.
            val startIso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date(startMs))
            val body = mapOf(
                "title" to title,
                "topic" to topic,
                "start_time" to startIso,
                "duration_minutes" to durationMin,
                "max_members" to maxMembers,
                "password" to password,
                "write_calendar" to writeCalendar
            )
            val result = runCatching { NetworkModule.api.createRoom(body) }
            result.fold(
                onSuccess = { resp ->
                    val room = resp.data
                    if (resp.code == 0 && room != null) {
                        // writeCalendarEvent returns null on any failure, and in that case the
                        // calendarEventId sent by the server is kept.
                        val eventId = if (writeCalendar) writeCalendarEvent(room) else null
                        // persistBooking swallows database errors, so a failed cache write still
                        // reports success to the caller.
                        persistBooking(room.copy(calendarEventId = eventId ?: room.calendarEventId))
                        onDone(true, "")
                    } else {
                        onDone(false, resp.msg.ifEmpty { "创建失败" })
                    }
                },
                onFailure = { ex ->
                    onDone(false, humanError(ex))
                }
            )
        }
    }

    /** 解析后端 HTTP 错误中的 detail，转为用户可读提示 */
    private fun humanError(ex: Throwable): String {
        if (ex is retrofit2.HttpException) {
            // Reading the error body can throw, and a failure here just skips to the status-code
            // messages.
            val body = runCatching { ex.response()?.errorBody()?.string() }.getOrNull()
            if (!body.isNullOrBlank()) {
                // The server's detail is either a plain string or an array of objects with a msg
                // field. Array entries are joined with a full-width semicolon, so two entries "a"
                // and "b" become "a；b", and an entry without msg adds an empty segment.
                val detail = runCatching {
                    val obj = org.json.JSONObject(body)
                    val v = obj.opt("detail")
                    when (v) {
                        is String -> v
                        is org.json.JSONArray -> (0 until v.length()).joinToString("；") { i ->
                            v.optJSONObject(i)?.optString("msg") ?: ""
                        }
                        else -> ""
                    }
                }.getOrNull()
                if (!detail.isNullOrBlank()) return detail
            }
            // These messages are used only when no readable detail was found in the body.
            return when (ex.code()) {
                409 -> "该时间段与已有预约冲突"
                403 -> "没有权限执行该操作"
                401 -> "登录已过期，请重新登录"
                else -> "创建失败（HTTP ${ex.code()}）"
            }
        }
        // Connection and timeout failures are recognised by a case-insensitive substring of the
        // exception message, not by exception type.
        if (ex.message?.contains("Failed to connect", true) == true ||
            ex.message?.contains("timeout", true) == true) {
            return "连接不到服务器，请检查后端地址与网络"
        }
        return ex.message ?: "创建失败"
    }

    /**
     * Any exception from the database is caught and dropped, so callers cannot tell whether the
     * booking was cached.
     */
    private suspend fun persistBooking(room: Room) {
        runCatching {
            val dao = ValvivoDatabase.getInstance().bookingDao()
            dao.insert(
                BookingEntity(
                    roomId = room.id,
                    code = room.code,
                    title = room.title,
                    topic = room.topic,
                    startTime = room.startTime,
                    endTime = room.endTime,
                    maxMembers = room.maxMembers,
                    memberCount = room.memberCount,
                    status = room.status,
                    calendarEventId = room.calendarEventId
                )
            )
        }
    }

    private suspend fun loadLocalBookings(): List<Room> {
        val database = ValvivoDatabase.getInstance()
        return runCatching {
            // Takes only the first emission of the getAll flow as a snapshot. Any error, including
            // a missing database, yields an empty list.
            database.bookingDao().getAll().first().map {
                Room(
                    id = it.roomId,
                    code = it.code,
                    title = it.title,
                    topic = it.topic,
                    startTime = it.startTime,
                    endTime = it.endTime,
                    maxMembers = it.maxMembers,
                    memberCount = it.memberCount,
                    status = it.status,
                    calendarEventId = it.calendarEventId
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * 将预约写入 Android 系统日历（第一个可见的日历）。
     */
    private fun writeCalendarEvent(room: Room): String? {
        return runCatching {
            val ctx = AppContextHolder.context
            // runCatching is inline, so this return leaves writeCalendarEvent itself with null
            // when no visible calendar exists.
            val calendarId = getDefaultCalendarId(ctx) ?: return null
            val values = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                put(CalendarContract.Events.TITLE, room.title)
                put(CalendarContract.Events.DESCRIPTION, "同心圈研讨：${room.topic} 房间号：${room.code}")
                // If a time cannot be parsed it becomes the current time. When both fail, the
                // event starts and ends at the same moment.
                put(CalendarContract.Events.DTSTART, parseTime(room.startTime))
                put(CalendarContract.Events.DTEND, parseTime(room.endTime))
                put(CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().id)
            }
            // 返回新事件的 id，随本地缓存保存，删除房间时据此删除事件
            ctx.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)?.lastPathSegment
        }.getOrNull()
    }

    private fun getDefaultCalendarId(ctx: android.content.Context): Long? {
        // Without calendar permission this query can throw. That exception is caught by
        // runCatching in writeCalendarEvent.
        val cursor = ctx.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID),
            "${CalendarContract.Calendars.VISIBLE} = 1",
            null, null
        )
        // Takes the first visible calendar in the provider's default order. With no rows, or a
        // null cursor, it returns null.
        cursor?.use { if (it.moveToFirst()) return it.getLong(0) }
        return null
    }

    private fun parseTime(ts: String): Long {
        // 简易解析 ISO-8601；失败回退当前时间
        return runCatching {
            // A null result or a parse exception both fall back to System.currentTimeMillis().
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(ts)?.time
        }.getOrNull() ?: System.currentTimeMillis()
    }

    /** 加入已有房间 */
    fun joinRoom(code: String, password: String, onDone: (ok: Boolean, message: String) -> Unit) {
        viewModelScope.launch {
            // Success means only that the server returned code 0. Any other code passes the
            // server's msg through unchanged, even if it is empty.
            runCatching { NetworkModule.api.joinRoom(mapOf("code" to code, "password" to password)) }
                .fold(
                    onSuccess = { onDone(it.code == 0, if (it.code == 0) "" else it.msg) },
                    onFailure = { onDone(false, humanError(it)) }
                )
        }
    }

    /** 修改预约时间 */
    fun updateRoomTime(roomId: Int, startMs: Long, durationMin: Int,
               onDone: (ok: Boolean, msg: String, room: Room?) -> Unit) {
        viewModelScope.launch {
            val startIso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date(startMs))
            val body = mapOf("start_time" to startIso, "duration_minutes" to durationMin)
            runCatching { NetworkModule.api.updateRoom(roomId, body) }
                .fold(
                    onSuccess = { resp ->
                        val r = resp.data
                        if (resp.code == 0 && r != null) {
                            // 服务器返回的房间不带日历事件 id，沿用本地缓存中的 id，删除时才能移除事件
                            persistBooking(r.copy(calendarEventId = r.calendarEventId.ifBlank { cachedEventId(roomId) }))
                            // Reloads the list so rooms shows the new time. If the reload request
                            // fails, rooms is filled from the cache just written.
                            loadRooms()
                            onDone(true, "", r)
                        } else onDone(false, resp.msg.ifEmpty { "修改失败" }, null)
                    },
                    onFailure = { onDone(false, humanError(it), null) }
                )
        }
    }

    /** 删除房间并清理本地缓存与日历事件 */
    fun deleteRoom(roomId: Int, calendarEventId: String, onDone: (ok: Boolean, msg: String) -> Unit) {
        viewModelScope.launch {
            runCatching { NetworkModule.api.deleteRoom(roomId) }
                .fold(
                    onSuccess = { resp ->
                        if (resp.code == 0) {
                            // Read before the row is deleted, because afterwards the cached event
                            // id can no longer be found.
                            val cachedEventId = cachedEventId(roomId)
                            runCatching {
                                // A failure to delete the cached row is ignored, and the call
                                // still reports success.
                                ValvivoDatabase.getInstance().bookingDao().delete(roomId)
                            }
                            // Prefers the id passed by the caller and falls back to the cached
                            // one. If both are blank, no calendar row is touched.
                            removeCalendarEvent(calendarEventId.ifBlank { cachedEventId })
                            loadRooms()
                            onDone(true, "")
                        } else onDone(false, resp.msg.ifEmpty { "删除失败" })
                    },
                    onFailure = { onDone(false, humanError(it)) }
                )
        }
    }

    /**
     * Scans every cached booking for a matching roomId. A missing row, a null id or a database
     * error all give an empty string.
     */
    private suspend fun cachedEventId(roomId: Int): String = runCatching {
        ValvivoDatabase.getInstance().bookingDao().getAll().first()
            .find { it.roomId == roomId }?.calendarEventId
    }.getOrNull().orEmpty()

    private fun removeCalendarEvent(eventId: String) {
        if (eventId.isBlank()) return
        runCatching {
            // A non-numeric id returns from removeCalendarEvent without deleting anything.
            val id = eventId.toLongOrNull() ?: return
            val uri = android.content.ContentUris.withAppendedId(
                CalendarContract.Events.CONTENT_URI, id)
            // The deleted-row count is ignored, and any provider exception is swallowed by
            // runCatching.
            AppContextHolder.context.contentResolver.delete(uri, null, null)
        }
    }
}
