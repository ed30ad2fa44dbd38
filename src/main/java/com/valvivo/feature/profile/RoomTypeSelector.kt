/*
 * Turns an index into the content type contentType returns for that room, possibly null.
 */
package com.valvivo.feature.profile

import com.valvivo.common.model.Room

class RoomTypeSelector(private val contentType: Function1<Room, Any?>, private val items: List<Room>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
