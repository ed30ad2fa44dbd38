/*
 * Holds the feed screen's post list and loading flag as read-only StateFlows. The list is filled
 * page by page from the network API, and each successful page is also written to the Room cache.
 * When a refresh fails, the list is rebuilt from cached rows instead. The like and favorite
 * toggles call the API first and then change only the matching post in memory. All updates run in
 * viewModelScope coroutines that share the list and the page counter.
 */
package com.valvivo.feature.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.valvivo.common.model.Post
import com.valvivo.database.ValvivoDatabase
import com.valvivo.database.entity.PostEntity
import com.valvivo.network.NetworkModule
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FeedViewModel : ViewModel() {

    private val _posts = MutableStateFlow<List<Post>>(emptyList())
    val posts: StateFlow<List<Post>> = _posts.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /**
     * The next page to request. It advances only after a response with code 0, so a failed or
     * rejected load asks for the same page again.
     */
    private var page = 1
    private val pageSize = 20

    fun loadFeed(refresh: Boolean = false) {
        // The reset runs before the coroutine starts, so the request inside it already reads page
        // 1.
        if (refresh) page = 1
        viewModelScope.launch {
            _loading.value = true
            runCatching {
                NetworkModule.api.getFeed(page = page)
            }.onSuccess { resp ->
                if (resp.code == 0) {
                    // A missing data or items field counts as an empty page, and page still
                    // advances past it.
                    val items = resp.data?.items ?: emptyList()
                    if (refresh) {
                        _posts.value = items
                    } else {
                        // Load-more appends in arrival order, so 20 shown posts plus 20 new ones
                        // make 40.
                        _posts.value = _posts.value + items
                    }
                    // 写入 Room 缓存
                    val dao = ValvivoDatabase.getInstance().postDao()
                    // Each Post becomes a PostEntity whose images, attachments and tags are stored
                    // as JSON strings.
                    dao.insertAll(items.map { it.toEntity() })
                    page++
                }
            }.onFailure {
                // A failed load-more keeps the pages already shown.
                if (!refresh) return@onFailure
                // 网络失败则从本地加载
                val dao = ValvivoDatabase.getInstance().postDao()
                // The whole list is replaced with the first pageSize cached rows (offset 0).
                val locals = dao.getFeed(pageSize, 0)
                _posts.value = locals.map { it.toPost() }
            }
            // This runs after whichever branch of runCatching handled the result.
            _loading.value = false
        }
    }

    fun toggleLike(postId: Int) {
        viewModelScope.launch {
            if (runCatching { NetworkModule.api.toggleLike(postId) }.isFailure) return@launch
            // The local flip applies only once the request went through. The count uses the old
            // flag: liked=false with 5 likes becomes liked=true with 6.
            _posts.value = _posts.value.map { post ->
                if (post.id == postId) {
                    post.copy(
                        liked = !post.liked,
                        likeCount = post.likeCount + if (post.liked) -1 else 1,
                    )
                } else post
            }
        }
    }

    fun toggleFavorite(postId: Int) {
        viewModelScope.launch {
            // The favorite toggle flips only the flag and leaves favoriteCount as it is.
            if (runCatching { NetworkModule.api.toggleFavorite(postId) }.isFailure) return@launch
            _posts.value = _posts.value.map { post ->
                if (post.id == postId) post.copy(favorited = !post.favorited) else post
            }
        }
    }
}

// Post 模型扩展（转换辅助函数）
private fun Post.toEntity(): PostEntity = PostEntity(
    id = id,
    userId = userId,
    nickname = nickname,
    avatarUrl = avatarUrl,
    title = title,
    content = content,
    images = Gson().toJson(images),
    attachments = Gson().toJson(attachments),
    tags = Gson().toJson(tags),
    visibility = visibility,
    likeCount = likeCount,
    commentCount = commentCount,
    favoriteCount = favoriteCount,
    nlpTopic = nlpTopic,
    nlpSentiment = nlpSentiment,
    riskFlag = riskFlag,
    liked = liked,
    favorited = favorited,
    createdAt = createdAt,
)

// Attachments are not restored from the cache
private fun PostEntity.toPost(): Post {
    // One Gson instance parses both stored arrays. For example, the stored text ["a","b"] becomes
    // listOf("a","b"), and a null result from parsing becomes an empty list.
    val gson = Gson()
    return Post(
        id = id,
        userId = userId,
        nickname = nickname,
        avatarUrl = avatarUrl,
        title = title,
        content = content,
        images = gson.fromJson(images, Array<String>::class.java)?.toList() ?: emptyList(),
        attachments = emptyList(),
        tags = gson.fromJson(tags, Array<String>::class.java)?.toList() ?: emptyList(),
        visibility = visibility,
        likeCount = likeCount,
        commentCount = commentCount,
        favoriteCount = favoriteCount,
        nlpTopic = nlpTopic,
        nlpSentiment = nlpSentiment,
        riskFlag = riskFlag,
        liked = liked,
        favorited = favorited,
        createdAt = createdAt,
    )
}
