/*
 * Main post feed with infinite scroll. FeedViewModel supplies the posts and loading flows. A
 * refresh resets the feed, and reaching the last visible item asks for the next page. requestedAt
 * remembers the list size at the last page request, so each size triggers at most one request.
 * Like and favorite taps go straight to the view model by post id. The top-bar buttons and the
 * floating action button only call the navigation callbacks passed in.
 */
package com.valvivo.feature.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.valvivo.common.model.Post
import com.valvivo.network.NetworkModule

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedScreen(
    onPostClick: (Int) -> Unit,
    onCreatePost: () -> Unit,
    onBookClass: () -> Unit,
    onProfileClick: () -> Unit,
    viewModel: FeedViewModel = viewModel(),
) {
    // Both flows are collected, so every update to the list or to loading recomposes the feed.
    val posts by viewModel.posts.collectAsState()
    val loading by viewModel.loading.collectAsState()
    // Holds the list size at which the last next-page request was made; 0 means none since the
    // last refresh.
    var requestedAt by remember { mutableIntStateOf(0) }
    // The initial load uses refresh = true and runs once per entry into composition.
    LaunchedEffect(Unit) { viewModel.loadFeed(refresh = true) }

    // The refresh action sets requestedAt back to 0 before reloading, so the end of the refreshed
    // list can request a page again.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("同心圈") },
                actions = {
                    IconButton(onClick = { requestedAt = 0; viewModel.loadFeed(refresh = true) }) { Icon(Icons.Filled.Refresh, contentDescription = "刷新") }
                    TextButton(onClick = onBookClass) { Text("研讨室") }
                    TextButton(onClick = onProfileClick) { Text("我的") }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onCreatePost) { Icon(Icons.Filled.Add, contentDescription = "发帖") }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The progress bar shows during any load, whether it is a refresh or a next page.
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The empty text is suppressed while loading, so it does not flash before the
                // first page arrives.
                if (posts.isEmpty() && !loading) item { Text("暂无帖子", modifier = Modifier.padding(24.dp)) }
                itemsIndexed(posts) { index, post ->
                    // 滑到最后一条时加载下一页；每个列表长度只请求一次，空页之后不再请求
                    if (index == posts.lastIndex && !loading && requestedAt != posts.size) {
                        // Keyed on the list size. With 20 posts, composing index 19 sets
                        // requestedAt to 20 and calls loadFeed(). If 20 more posts arrive, index
                        // 39 repeats this at 40. If none arrive, the size stays 20, equals
                        // requestedAt, and the condition stays false.
                        LaunchedEffect(posts.size) { requestedAt = posts.size; viewModel.loadFeed() }
                    }
                    // The like and favorite callbacks pass only the post id; the card itself never
                    // changes counts or flags.
                    PostCard(post, onClick = { onPostClick(post.id) }, onLike = { viewModel.toggleLike(post.id) }, onFavorite = { viewModel.toggleFavorite(post.id) })
                }
            }
        }
    }
}

/**
 * Renders one post from its fields only. The liked and favorited flags and the counts shown come
 * from the Post, so they change only when the view model emits an updated post.
 */
@Composable
private fun PostCard(post: Post, onClick: () -> Unit, onLike: () -> Unit, onFavorite: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(post.nickname, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            if (post.title.isNotEmpty()) Text(post.title, style = MaterialTheme.typography.titleMedium)
            Text(post.content, style = MaterialTheme.typography.bodyMedium, maxLines = 4)
            // Only the first image is shown, after passing its path through
            // NetworkModule.resolveUrl. Posts without images show no image area.
            post.images.firstOrNull()?.let {
                AsyncImage(model = NetworkModule.resolveUrl(it), contentDescription = "图片", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(180.dp))
            }
            // Tags are joined with spaces and each gets a "#" prefix, so ["a","b"] becomes "#a
            // #b".
            if (post.tags.isNotEmpty()) Text(post.tags.joinToString(" ") { "#$it" }, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon and its accessibility text both switch on liked, so screen readers
                // announce the action a tap will take.
                IconButton(onClick = onLike) {
                    Icon(if (post.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, contentDescription = if (post.liked) "取消点赞" else "点赞")
                }
                Text("${post.likeCount}")
                // The same star icon is used in both states; only the tint and the description
                // show whether the post is favorited.
                IconButton(onClick = onFavorite) {
                    Icon(
                        Icons.Filled.Star, contentDescription = if (post.favorited) "取消收藏" else "收藏",
                        tint = if (post.favorited) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                    )
                }
                Text("${post.favoriteCount}")
                Text("  ${post.commentCount} 评论", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
