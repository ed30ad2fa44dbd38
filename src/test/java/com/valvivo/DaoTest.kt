/*
 * Builds an in-memory Room database and runs each DAO's queries once, checking ordering, filtering
 * and deletes. Everything runs in one coroutine under runBlocking, and the database is closed at
 * the end.
 */
package com.valvivo

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.valvivo.database.ValvivoDatabase
import com.valvivo.database.entity.BookingEntity
import com.valvivo.database.entity.BrowseHistoryEntity
import com.valvivo.database.entity.CommentEntity
import com.valvivo.database.entity.EmotionCardEntity
import com.valvivo.database.entity.FavoriteEntity
import com.valvivo.database.entity.NlpCacheEntity
import com.valvivo.database.entity.PostEntity
import com.valvivo.database.entity.SyncQueueEntity
import com.valvivo.database.entity.WhiteboardSnapshotEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaoTest {
    /**
     * In memory, so each test instance starts empty and nothing outlives close().
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), ValvivoDatabase::class.java).build()

    /**
     * createdAt drives feed order, and draft sets isDraft.
     */
    private fun post(id: Int, createdAt: String, draft: Boolean = false) =
        PostEntity(id = id, userId = 1, nickname = "n", avatarUrl = "", title = "t$id", content = "c", createdAt = createdAt, isDraft = draft)

    @Test
    fun everyQueryRunsOnItsTable() = runBlocking {
        val posts = db.postDao()
        posts.insertAll(listOf(post(1, "2026-01-01"), post(2, "2026-02-01")))
        posts.insert(post(-5, "2026-03-01", draft = true))
        // The feed is newest first and leaves out the draft; offset 1 skips post 2.
        assertEquals(listOf(2, 1), posts.getFeed(10, 0).map { it.id })
        assertEquals(listOf(1), posts.getFeed(10, 1).map { it.id })
        // A draft may carry a negative id, and only drafts show in getDrafts.
        assertEquals(listOf(-5), posts.getDrafts().first().map { it.id })
        // isDraft = true is reported as status "DRAFT".
        assertEquals("DRAFT", posts.getById(-5)!!.status)
        posts.clearCachedPosts()
        // clearCachedPosts removed posts 1 and 2 but kept the draft, so the feed is empty and the
        // drafts list alone gives -5.
        assertEquals(listOf(-5), (posts.getFeed(10, 0) + posts.getDrafts().first()).map { it.id })
        posts.clearDrafts()
        // createdAt is a plain string here, so "x" is accepted.
        posts.insert(post(3, "x"))
        posts.delete(3)
        assertNull(posts.getById(3))

        val nlp = db.nlpCacheDao()
        // Only the topic is read back.
        nlp.insert(NlpCacheEntity("fp", "考试复习", 0.5f, "[]", "neutral", 0.5f, "", "[]", "[]"))
        assertEquals("考试复习", nlp.getByFingerprint("fp")!!.topic)
        nlp.clear()
        assertNull(nlp.getByFingerprint("fp"))

        db.favoriteDao().run {
            insert(FavoriteEntity(1, "a", "", createdAt = 1)); insert(FavoriteEntity(2, "b", "", createdAt = 2))
            // Favorites come back newest createdAt first.
            assertEquals(listOf(2, 1), getAll().first().map { it.postId })
            // delete takes the post id.
            delete(2)
            assertEquals(listOf(1), getAll().first().map { it.postId })
        }
        db.whiteboardSnapshotDao().run {
            insert(WhiteboardSnapshotEntity(name = "old", sceneJson = "{}", createdAt = 1))
            // insert returns the generated row id, which is then used to delete this row.
            val id = insert(WhiteboardSnapshotEntity(name = "new", sceneJson = "{}", createdAt = 2))
            assertEquals(listOf("new", "old"), getAll().first().map { it.name })
            delete(id)
            assertEquals(listOf("old"), getAll().first().map { it.name })
        }
        db.syncQueueDao().run {
            val id = insert(SyncQueueEntity(opType = "like", payload = "{}", createdAt = 2))
            insert(SyncQueueEntity(opType = "old", payload = "{}", createdAt = 1))
            insert(SyncQueueEntity(opType = "done", payload = "{}", status = "success"))
            // Pending rows come oldest first, and the row whose status is "success" is left out,
            // giving a count of 2.
            assertEquals(listOf("old", "like"), getPending().map { it.opType })
            assertEquals(2, pendingCount().first())
            // The last pending row is the like row, the same row delete(id) removes next, leaving
            // only "old".
            update(getPending().last().copy(status = "success"))
            delete(id)
            assertEquals(listOf("old"), getPending().map { it.opType })
        }
        db.bookingDao().run {
            insert(BookingEntity(2, "B", "t", "", "2026-05-02", "", 4, 1, "pending"))
            insert(BookingEntity(1, "A", "t", "", "2026-05-01", "", 4, 1, "pending"))
            // Inserted out of order; room 1, with the earlier date, comes back first.
            assertEquals(listOf(1, 2), getAll().first().map { it.roomId })
            delete(1)
            assertEquals(listOf(2), getAll().first().map { it.roomId })
        }
        db.commentDao().run {
            // Comments for post 9 come back oldest createdAt first, whatever the insert order.
            insertAll(listOf(CommentEntity(2, 9, 1, "n", "", content = "b", createdAt = "2"), CommentEntity(1, 9, 1, "n", "", content = "a", createdAt = "1")))
            assertEquals(listOf("a", "b"), getByPost(9).map { it.content })
            // Removes every comment of the post.
            deleteByPost(9)
            assertEquals(0, getByPost(9).size)
        }
        db.emotionCardDao().run {
            insert(EmotionCardEntity(title = "old", content = "", createdAt = 1))
            val id = insert(EmotionCardEntity(title = "new", content = "", createdAt = 2))
            // Newest first, as with snapshots.
            assertEquals(listOf("new", "old"), getAll().first().map { it.title })
            delete(id)
        }
        db.browseHistoryDao().run {
            insert(BrowseHistoryEntity(postId = 1, title = "a", content = "", viewedAt = 1))
            insert(BrowseHistoryEntity(postId = 2, title = "b", content = "", viewedAt = 2))
            // Most recent viewedAt first.
            assertEquals(listOf(2, 1), getAll().first().map { it.postId })
            clear()
            assertEquals(0, getAll().first().size)
        }
        db.close()
    }
}
