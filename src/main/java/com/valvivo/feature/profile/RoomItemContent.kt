/*
 * Draws the room at a given index as a mini card; a click hands that room to onOpenCall.
 */
package com.valvivo.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.valvivo.common.model.Room

class RoomItemContent(private val items: List<Room>, private val onOpenCall: Function1<Room, Unit>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        RoomMiniCard(items[index]) { onOpenCall(items[index]) }
    }
}
