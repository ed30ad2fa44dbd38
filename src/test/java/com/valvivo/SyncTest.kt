/*
 * Checks the sync queue. Pending rows go out together in one push; a row queued while a push is
 * held at a Gate goes in a later batch of its own; a row the server refuses is retried with a
 * higher retryCount until the valvivo_sync work ends as FAILED. The test observes two things: the
 * works list and TestBackend's syncBatches, which records the row count of each push.
 */
package com.valvivo

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.valvivo.database.ValvivoDatabase
import com.valvivo.database.entity.SyncQueueEntity
import com.valvivo.network.NetworkModule
import com.valvivo.sync.SyncScheduler
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    companion object {
        @BeforeClass @JvmStatic fun freshWorkManager() = forgetWorkManager()
    }

    /** Every run of the unique job: each schedule call adds one after those still queued or running. */
    private val works get() = WorkManager.getInstance(ApplicationProvider.getApplicationContext()).getWorkInfosForUniqueWork("valvivo_sync").get()

    @Test
    fun pendingRowsGoInOneBatchAndRefusedOnesRetryThenFail() {
        signUp("同步用户")
        val dao = ValvivoDatabase.getInstance().syncQueueDao()
        // Any sync run left over from sign-up must finish first, so the two rows below form their
        // own batch.
        idleUntil { networkUp(); works.all { it.state.isFinished } }
        runBlocking {
            // One row is inserted without scheduling and one through enqueue, which schedules a
            // run. That single run pushes both rows, so the last batch holds 2.
            dao.insert(SyncQueueEntity(opType = "like", payload = """{"post_id":1}"""))
            SyncScheduler.enqueue("comment", """{"post_id":1,"content":"离线评论"}""")
        }
        idleUntil { networkUp(); works.all { it.state == WorkInfo.State.SUCCEEDED } && runBlocking { dao.getPending() }.isEmpty() }
        assertEquals(2, TestBackend.stub.syncBatches.last())
        assertEquals(emptyList<SyncQueueEntity>(), runBlocking { dao.getPending() })

        // A row queued while a push is in flight goes in the next batch, and the first is not sent again.
        val gate = Gate("/api/v1/sync/push")
        NetworkModule.setBaseUrl(gate.url)
        runBlocking { SyncScheduler.enqueue("like", """{"post_id":2}""") }
        // The push, carrying only the post_id 2 row, is now blocked at the gate.
        idleUntil { networkUp(); gate.held == 1 }
        runBlocking { SyncScheduler.enqueue("like", """{"post_id":3}""") }
        gate.open()
        idleUntil { networkUp(); works.all { it.state == WorkInfo.State.SUCCEEDED } && runBlocking { dao.getPending() }.isEmpty() }
        // Two batches of one row each: the row queued during the held push was left out of it, and
        // the held row was not sent twice.
        assertEquals(listOf(1, 1), TestBackend.stub.syncBatches.takeLast(2))
        // Points the client back at the backend directly for the rest of the test.
        NetworkModule.setBaseUrl(TestBackend.stub.baseUrl)

        runBlocking { SyncScheduler.enqueue("note", "") } // the server refuses a blank payload
        idleUntil { networkUp(); works.any { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } }
        val refused = runBlocking { dao.getPending() }.single()
        assertEquals(1, refused.retryCount)
        // With retryCount at 3, the next refusal raises it to 4 and the work ends as FAILED
        // instead of retrying, as the checks below expect.
        runBlocking { dao.update(refused.copy(retryCount = 3)) }
        SyncScheduler.schedule()
        // The next run comes after the refused run's backoff.
        idleUntil(30_000) { networkUp(); ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); works.any { it.state == WorkInfo.State.FAILED } }
        assertEquals(4, runBlocking { dao.getPending() }.single().retryCount)
        // Removes the refused row so that it stays out of later pushes.
        runBlocking { dao.delete(refused.id) }
    }
}
