package com.valvivo

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.valvivo.database.ValvivoDatabase
import com.valvivo.database.entity.SyncQueueEntity
import com.valvivo.sync.SyncScheduler
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    companion object {
        @BeforeClass @JvmStatic fun freshWorkManager() = forgetWorkManager()
    }

    private val work get() = WorkManager.getInstance(ApplicationProvider.getApplicationContext()).getWorkInfosForUniqueWork("valvivo_sync").get().last()

    @Test
    fun pendingRowsGoInOneBatchAndRefusedOnesRetryThenFail() {
        signUp("同步用户")
        val dao = ValvivoDatabase.getInstance().syncQueueDao()
        idleUntil { networkUp(); work.state.isFinished }
        runBlocking {
            dao.insert(SyncQueueEntity(opType = "like", payload = """{"post_id":1}"""))
            SyncScheduler.enqueue("comment", """{"post_id":1,"content":"离线评论"}""")
        }
        idleUntil { networkUp(); work.state == WorkInfo.State.SUCCEEDED }
        assertEquals(2, TestBackend.stub.syncBatches.last())
        assertEquals(emptyList<SyncQueueEntity>(), runBlocking { dao.getPending() })

        runBlocking { SyncScheduler.enqueue("note", "") } // the server refuses a blank payload
        idleUntil { networkUp(); work.runAttemptCount == 1 && work.state == WorkInfo.State.ENQUEUED }
        val refused = runBlocking { dao.getPending() }.single()
        assertEquals(1, refused.retryCount)
        runBlocking { dao.update(refused.copy(retryCount = 3)) }
        SyncScheduler.schedule()
        idleUntil { networkUp(); work.state == WorkInfo.State.FAILED }
        assertEquals(4, runBlocking { dao.getPending() }.single().retryCount)
        runBlocking { dao.delete(refused.id) }
    }
}
