/*
 * Turns a list index into a key by applying key to the room there.
 */
package com.valvivo.feature.profile

import com.valvivo.common.model.Room

class RoomKeySelector(private val key: Function1<Room, Any>, private val items: List<Room>) : Function1<Int, Any> {
    override fun invoke(index: Int) = key.invoke(items[index])
}
