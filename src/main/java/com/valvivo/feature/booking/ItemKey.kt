/*
 * Turns a per-Room key function into an index-to-key lookup over a fixed list.
 */
package com.valvivo.feature.booking

import com.valvivo.common.model.Room

private class ItemKey(
    private val key: (Room) -> Any,
    private val items: List<Room>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(items[index])
}
