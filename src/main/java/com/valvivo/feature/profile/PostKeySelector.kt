/*
 * Turns a list index into a key by applying key to the post there.
 */
package com.valvivo.feature.profile

import com.valvivo.common.model.Post

class PostKeySelector(private val key: Function1<Post, Any>, private val items: List<Post>) : Function1<Int, Any> {
    override fun invoke(index: Int) = key.invoke(items[index])
}
