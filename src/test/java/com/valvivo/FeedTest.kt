/*
 * Drives the feed end to end: it signs up, publishes 25 posts through the API, likes and
 * favourites the top post in the UI and checks that the server agrees, then scrolls to the oldest
 * post so a second page must load, and checks that every post reached the local post table. After
 * that it uses a FeedViewModel directly, with the client pointed at an address nothing answers on.
 * A failed load-more must keep what is shown, and a failed refresh must fall back to cached rows.
 */
package com.valvivo

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ActivityScenario
import com.valvivo.app.MainActivity
import com.valvivo.database.ValvivoDatabase
import com.valvivo.feature.feed.FeedViewModel
import com.valvivo.network.NetworkModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun feedPagesLikesFavouritesAndShowsTheCacheOffline() {
        signUp("作者")
        val posts = (1..25).map { publish("帖子 $it") }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("帖子 25")
            // The first like button belongs to the top post, which the checks below expect to be
            // posts.last(), the newest one.
            compose.onAllNodesWithContentDescription("点赞").onFirst().performClick()
            // Waiting for exactly one node to show the unlike description means the click has
            // taken effect before the server is queried.
            compose.waitUntil { compose.onAllNodesWithContentDescription("取消点赞").fetchSemanticsNodes().size == 1 }
            compose.onAllNodesWithContentDescription("收藏").onFirst().performClick()
            compose.waitUntil { compose.onAllNodesWithContentDescription("取消收藏").fetchSemanticsNodes().size == 1 }
            val liked = runBlocking { NetworkModule.api.getPost(posts.last().id) }.data!!
            assertTrue(liked.liked && liked.favorited)
            assertEquals(1, liked.likeCount)

            // Index 19 is the end of a first page of 20, the size the offline refresh below
            // expects. Index 24 only exists once the next page has loaded, so the retry loop waits
            // for load-more.
            compose.onNode(hasScrollAction()).performScrollToIndex(19)
            compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToIndex(24) }.isSuccess }
            compose.waitForText("帖子 1")
        }
        // Reads up to 100 rows from offset 0, which is enough for all 25 published posts.
        val cached = runBlocking { ValvivoDatabase.getInstance().postDao().getFeed(100, 0) }.map { it.title }
        assertTrue(cached.containsAll(posts.map { it.title }))

        // A refresh followed by one load-more puts two pages in the view model, so the offline
        // load-more has pages to keep.
        val feed = FeedViewModel()
        feed.loadFeed(refresh = true)
        idleUntil { !feed.loading.value }
        feed.loadFeed()
        idleUntil { !feed.loading.value }
        val shown = feed.posts.value.map { it.title }
        // This post is published after the cache was read, so its title can only appear through a
        // successful request; the final check would then fail.
        publish("帖子 26")
        // Offline, a failed load-more keeps the pages shown; a failed refresh shows the cache.
        NetworkModule.setBaseUrl("http://127.0.0.1:1")
        feed.loadFeed()
        idleUntil { !feed.loading.value }
        assertEquals(shown, feed.posts.value.map { it.title })
        feed.loadFeed(refresh = true)
        idleUntil { !feed.loading.value }
        val titles = feed.posts.value.map { it.title }
        // The fallback is exactly one page of 20 rows, each found in the earlier cache read; the
        // title list serves as the failure message.
        assertTrue(titles.toString(), titles.size == 20 && cached.containsAll(titles))
    }
}
