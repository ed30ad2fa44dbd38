/*
 * Renders the rooms as a padded, spaced lazy column: an optional header, then one RoomCard per
 * room. Rooms and the user id arrive as State, so reading them in invoke recomposes the list when
 * they change. Selection and delete requests are written into MutableState holders supplied by the
 * caller. Opening a room goes out through onOpenCall with the room's code.
 */
package com.valvivo.feature.booking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvivo.common.model.Room

/** 房间列表内容 lambda，捕获列表 state 与回调。 */
internal class RoomListContent(
    private val rooms: State<List<Room>>,
    private val myUserId: State<String>,
    private val onOpenCall: (String) -> Unit,
    private val selected: MutableState<Room?>,
    private val pendingDelete: MutableState<Room?>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // 仅当列表非空时显示头部。
            if (rooms.value.isNotEmpty()) {
                // The header is its own lazy item, so it scrolls away together with the cards.
                item {
                    Text(
                        text = "我的房间",
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
            // No explicit key is passed, so cards are identified by position. isHost is true
            // either from the room's own flag or, when myUserId is non-blank, from a string match
            // with it, e.g. hostId 42 against "42".
            items(
                items = rooms.value,
            ) { room ->
                val isSelected = selected.value?.id == room.id
                // 双保险：既看后端标记，也看本地 myUserId 是否匹配。
                val isHost = room.isHost ||
                    (myUserId.value.isNotBlank() && room.hostId.toString() == myUserId.value)
                // room 变化时才重新分配；selected/pendingDelete 是 MutableState，
                // 同一实例下引用稳定，捕获在 remember 内也安全。
                val onSelect = remember(room) {
                    { selected.value = room }
                }
                // Also keyed on onOpenCall, so a different callback would produce a fresh lambda.
                // It passes room.code, not room.id.
                val onOpen = remember(onOpenCall, room) {
                    { onOpenCall(room.code) }
                }
                // Only stores the room in pendingDelete; no deletion happens in this class.
                val onDelete = remember(room) {
                    { pendingDelete.value = room }
                }
                // isSelected compares ids, so a reloaded room object with the same id stays
                // highlighted.
                RoomCard(
                    room = room,
                    isSelected = isSelected,
                    isHost = isHost,
                    onSelect = onSelect,
                    onOpen = onOpen,
                    onDelete = onDelete,
                )
            }
        }
    }
}
