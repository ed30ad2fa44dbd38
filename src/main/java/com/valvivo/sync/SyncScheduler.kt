/*
 * Persists sync operations to the local queue and keeps one WorkManager job ready to drain it.
 * enqueue writes a pending row before calling schedule, so the row already exists when SyncWorker
 * reads pending rows. schedule can also be called alone to drain whatever is already queued.
 */
package com.valvivo.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.valvivo.common.AppContextHolder
import com.valvivo.database.ValvivoDatabase
import java.util.concurrent.TimeUnit

/**
 * 同步调度器：入队 SyncQueue、调度 WorkManager 任务。
 */
object SyncScheduler {
    /**
     * Unique-work key, so every schedule call joins the same single chain of jobs.
     */
    private const val WORK_NAME = "valvivo_sync"

    fun init(context: Context) {
        schedule()
    }

    /**
     * 将操作写入 SyncQueue，并调度 SyncWorker。
     * 网络不可用时任务会等待，在线后自动执行。
     */
    suspend fun enqueue(opType: String, payload: String) {
        val dao = ValvivoDatabase.getInstance().syncQueueDao()
        dao.insert(
            com.valvivo.database.entity.SyncQueueEntity(
                opType = opType,
                payload = payload,
                status = "PENDING",
            ),
        )
        schedule()
    }

    fun schedule() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // The job waits for a connected network. After a retry result, delays grow exponentially
        // from a 5-second base.
        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.SECONDS)
            .build()
        // APPEND_OR_REPLACE runs this request after a queued or running job under WORK_NAME, so a
        // push in flight finishes and marks its rows before the next run reads the queue; a
        // failed or cancelled chain is replaced.
        WorkManager.getInstance(AppContextHolder.context).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }
}
