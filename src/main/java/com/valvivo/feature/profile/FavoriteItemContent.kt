/*
 * Draws the list item at a given index as a post mini card and passes that same post to
 * onPostClick when clicked.
 */
package com.valvivo.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.valvivo.common.model.Post

class FavoriteItemContent(private val items: List<Post>, private val onPostClick: Function1<Post, Unit>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        PostMiniCard(items[index]) { onPostClick(items[index]) }
    }
}
