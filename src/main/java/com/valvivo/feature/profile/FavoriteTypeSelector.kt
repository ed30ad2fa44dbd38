/*
 * Turns an index into whatever content type contentType gives the post there, which may be null.
 */
package com.valvivo.feature.profile

import com.valvivo.common.model.Post

class FavoriteTypeSelector(private val contentType: Function1<Post, Any?>, private val items: List<Post>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
