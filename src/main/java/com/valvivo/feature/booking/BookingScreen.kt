/*
 * Study-room booking screen that lists rooms from BookingViewModel and lets the user create, join,
 * reschedule or delete them. Selection, pending deletion, the open dialog and a single feedback
 * message are local Compose state. Every action calls the view model with a callback, and that
 * callback writes the result into message. The dialog string picks at most one of the create, join
 * or time dialogs. Deletion has its own confirm dialog keyed on pendingDelete. Start times are
 * typed as text in TIME_PATTERN, and parseLocal turns them into epoch milliseconds before they
 * reach the view model.
 */
package com.valvivo.feature.booking

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valvivo.common.model.Room
import com.valvivo.datastore.AppPreferences
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.Date
import java.util.Locale

/**
 * This pattern is used both to format default start text and to parse what the user typed. For
 * example "09:30" must be written as part of "yyyy-MM-dd HH:mm", and text in any other layout
 * makes parseLocal return null.
 */
private const val TIME_PATTERN = "yyyy-MM-dd HH:mm"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookingScreen(
    onBack: () -> Unit,
    onCallStart: (String) -> Unit,
    viewModel: BookingViewModel = viewModel(),
) {
    // Kept as a State object rather than unwrapped, because RoomListContent receives the State
    // itself.
    val rooms = viewModel.rooms.collectAsState()
    // Starts as an empty string until the preferences flow emits, so no user id is known during
    // the first frames.
    val myUserId = AppPreferences.userId.collectAsState("")
    // The selected room enables the reschedule button and feeds the time dialog. It is cleared
    // when that room is deleted.
    val selected = remember { mutableStateOf<Room?>(null) }
    // Non-null means the delete confirmation is showing for this room.
    val pendingDelete = remember { mutableStateOf<Room?>(null) }
    // True while a delete request is in flight; it disables the confirm button against double
    // taps.
    val deleting = remember { mutableStateOf(false) }
    // An empty string means no dialog is open. Any value other than the three handled ones also
    // shows nothing.
    val dialog = remember { mutableStateOf("") } // "create" / "join" / "time"
    // One shared line of feedback for every action, holding either a success text or the server's
    // msg.
    val message = remember { mutableStateOf("") }
    // Keyed on Unit, so rooms load once when the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { viewModel.loadRooms() }

    Scaffold(
        topBar = { TopAppBar(title = { Text("研讨室预约") }, navigationIcon = { BackButtonContent(onBack)() }) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { dialog.value = "create" }) { Text("创建房间") }
                OutlinedButton(onClick = { dialog.value = "join" }) { Text("加入房间") }
                // Enabled only with a selection, because the time dialog reads selected.value and
                // shows nothing without it.
                OutlinedButton(onClick = { dialog.value = "time" }, enabled = selected.value != null) { Text("修改时间") }
            }
            if (message.value.isNotEmpty()) Text(message.value, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(horizontal = 16.dp))
            // The placeholder sits above the list area; the list is still composed below it.
            if (rooms.value.isEmpty()) Text("暂无房间", modifier = Modifier.padding(16.dp))
            // weight(1f) gives the room list all the height left after the buttons and message
            // lines.
            Box(Modifier.weight(1f)) { RoomListContent(rooms, myUserId, onCallStart, selected, pendingDelete)() }
        }
    }

    // Every branch closes by resetting dialog to "", which removes it from composition.
    when (dialog.value) {
        "create" -> CreateRoomDialog(onDismiss = { dialog.value = "" }) { title, topic, startMs, duration, max, pwd, calendar ->
            viewModel.createRoom(title, topic, startMs, duration, max, pwd, calendar) { ok, msg ->
                message.value = if (ok) "房间已创建" else msg
                // Only success closes the dialog and reloads the list. On failure the dialog stays
                // open with its inputs, and msg appears in the screen message.
                if (ok) { dialog.value = ""; viewModel.loadRooms() }
            }
        }
        "join" -> {
            // Remembered inside the branch, so both fields start empty each time the join dialog
            // opens. Closing it drops the branch from composition along with these values.
            val code = remember { mutableStateOf("") }
            val pwd = remember { mutableStateOf("") }
            AlertDialog(
                onDismissRequest = { dialog.value = "" },
                title = { Text("加入房间") },
                text = {
                    Column {
                        OutlinedTextField(code.value, { code.value = it }, label = { Text("房间号") }, singleLine = true)
                        OutlinedTextField(pwd.value, { pwd.value = it }, label = { Text("房间密码") }, singleLine = true)
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        viewModel.joinRoom(code.value.trim(), pwd.value) { ok, msg ->
                            if (ok) { dialog.value = ""; onCallStart(code.value.trim()) } else message.value = msg
                        }
                    }) { Text("加入") }
                },
                dismissButton = { TextButton(onClick = { dialog.value = "" }) { Text("取消") } },
            )
        }
        "time" -> selected.value?.let { room ->
            val start = remember { mutableStateOf(room.startTime.take(16).replace('T', ' ')) }
            // 时长默认取房间当前的长度（结束时间减开始时间，分钟）
            val duration = remember { mutableStateOf(roomMinutes(room)?.toString() ?: "60") }
            // start shows the first 16 characters of startTime with 'T' replaced by a space. For
            // example "…T09:30:00" becomes "… 09:30", which matches TIME_PATTERN. Duration falls
            // back to "60" when roomMinutes cannot compute one. On save, unparsable start text
            // keeps the dialog open with an error message, and non-numeric duration text becomes
            // 60.
            AlertDialog(
                onDismissRequest = { dialog.value = "" },
                title = { Text("修改时间：${room.title}") },
                text = {
                    Column {
                        OutlinedTextField(start.value, { start.value = it }, label = { Text("开始时间 $TIME_PATTERN") }, singleLine = true)
                        OutlinedTextField(duration.value, { duration.value = it }, label = { Text("时长（分钟）") }, singleLine = true)
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        val startMs = parseLocal(start.value)
                        if (startMs == null) message.value = "时间格式应为 $TIME_PATTERN"
                        else viewModel.updateRoomTime(room.id, startMs, duration.value.toIntOrNull() ?: 60) { ok, msg, _ ->
                            message.value = if (ok) "时间已修改" else msg
                            // Only ok and msg are used; the third callback value is ignored here.
                            if (ok) dialog.value = ""
                        }
                    }) { Text("保存") }
                },
                dismissButton = { TextButton(onClick = { dialog.value = "" }) { Text("取消") } },
            )
        }
    }

    // Drawn independently of dialog, so it can appear no matter which dialog value is set.
    pendingDelete.value?.let { room ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("删除房间") },
            text = { Text("确定删除「${room.title}」吗？") },
            confirmButton = {
                TextButton(enabled = !deleting.value, onClick = {
                    deleting.value = true
                    viewModel.deleteRoom(room.id, room.calendarEventId) { ok, msg ->
                        deleting.value = false
                        // Runs whether or not the delete succeeded. It closes the confirmation and
                        // drops the selection if it pointed at this room, so the time dialog
                        // cannot open for it.
                        pendingDelete.value = null
                        if (selected.value?.id == room.id) selected.value = null
                        message.value = if (ok) "房间已删除" else msg
                    }
                }) { DeleteLabel(deleting)(this) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消") } },
        )
    }
}

/**
 * Returns epoch milliseconds for the text read in the device's default time zone, after trimming
 * spaces. Any parse exception or a null Date becomes null, and callers treat null as a format
 * error.
 */
private fun parseLocal(text: String): Long? =
    runCatching { SimpleDateFormat(TIME_PATTERN, Locale.US).parse(text.trim())?.time }.getOrNull()

/**
 * Takes the first 19 characters of each timestamp, "yyyy-MM-ddTHH:mm:ss", dropping any fractional
 * seconds or zone suffix, and returns the whole minutes between them. For example 09:00:00 to
 * 10:30:00 on the same day gives 90. Any parse failure gives null.
 */
private fun roomMinutes(room: Room): Long? = runCatching {
    java.time.Duration.between(LocalDateTime.parse(room.startTime.take(19)), LocalDateTime.parse(room.endTime.take(19))).toMinutes()
}.getOrNull()

/**
 * Collects room settings as text and passes them to onCreate in this order: title, topic, start
 * ms, duration, max members, password, calendar flag. A start time that fails to parse stops
 * submission and shows an inline error.
 */
@Composable
private fun CreateRoomDialog(
    onDismiss: () -> Unit,
    onCreate: (String, String, Long, Int, Int, String, Boolean) -> Unit,
) {
    val title = remember { mutableStateOf("") }
    val topic = remember { mutableStateOf("") }
    // Prefilled with the current time plus 3,600,000 ms, which is one hour ahead, formatted with
    // TIME_PATTERN so parseLocal accepts it unchanged.
    val start = remember { mutableStateOf(SimpleDateFormat(TIME_PATTERN, Locale.US).format(Date(System.currentTimeMillis() + 3_600_000))) }
    // Text defaults matching the fallbacks used on submit: a non-integer duration becomes 60 and a
    // non-integer member limit becomes 4.
    val duration = remember { mutableStateOf("60") }
    val maxMembers = remember { mutableStateOf("4") }
    val password = remember { mutableStateOf("") }
    val calendar = remember { mutableStateOf(false) }
    // Set only for a bad start time. Failures from the server are shown by the caller in the
    // screen message.
    val error = remember { mutableStateOf("") }
    // 写入日历需要日历读写权限，勾选时申请（与通话页申请相机权限的方式相同）
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        calendar.value = result.values.all { it }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("创建房间") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(title.value, { title.value = it }, label = { Text("研讨主题") }, singleLine = true)
                OutlinedTextField(topic.value, { topic.value = it }, label = { Text("话题") }, singleLine = true)
                OutlinedTextField(start.value, { start.value = it }, label = { Text("开始时间 $TIME_PATTERN") }, singleLine = true)
                OutlinedTextField(duration.value, { duration.value = it }, label = { Text("时长（分钟）") }, singleLine = true)
                OutlinedTextField(maxMembers.value, { maxMembers.value = it }, label = { Text("人数上限") }, singleLine = true)
                OutlinedTextField(password.value, { password.value = it }, label = { Text("房间密码（可空）") }, singleLine = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Checking does not set calendar directly. It only requests both calendar
                    // permissions, and the launcher result sets the box to whether all were
                    // granted. Unchecking clears it immediately.
                    Checkbox(checked = calendar.value, onCheckedChange = { on ->
                        if (on) launcher.launch(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))
                        else calendar.value = false
                    })
                    Text("写入系统日历")
                }
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val startMs = parseLocal(start.value)
                if (startMs == null) error.value = "时间格式应为 $TIME_PATTERN"
                else onCreate(title.value, topic.value, startMs, duration.value.toIntOrNull() ?: 60,
                    maxMembers.value.toIntOrNull() ?: 4, password.value, calendar.value)
            }) { Text("创建") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 房间卡片：标题、话题、房间号、时间、人数、状态；进入通话；房主可删除。 */
@Composable
internal fun RoomCard(
    room: Room,
    isSelected: Boolean,
    isHost: Boolean,
    onSelect: () -> Unit,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    // Tapping anywhere on the card selects the room. The selected card uses primaryContainer so it
    // stands out from the others.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(room.title, style = MaterialTheme.typography.titleMedium)
            if (room.topic.isNotEmpty()) Text(room.topic, style = MaterialTheme.typography.bodySmall)
            Text("房间号：${room.code}", style = MaterialTheme.typography.bodySmall)
            // take(16) cuts each timestamp to minute precision for display.
            Text("时间：${room.startTime.take(16)} ~ ${room.endTime.take(16)}", style = MaterialTheme.typography.bodySmall)
            Text("人数：${room.memberCount}/${room.maxMembers}　状态：${room.status}", style = MaterialTheme.typography.bodySmall)
            Row {
                TextButton(onClick = onOpen) { Text("进入通话") }
                // Only the host sees the delete button; other members can only enter the call.
                if (isHost) TextButton(onClick = onDelete) { Text("删除", color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
