/*
 * Runs as the job SyncScheduler schedules and pushes every pending queue row to the server in one
 * batch. The response code decides both the row updates and the WorkManager result.
 */
package com.valvivo.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.valvivo.database.ValvivoDatabase
import com.valvivo.network.NetworkModule

/**
 * 同步逻辑：拉取 SyncQueue 待处理项并推送到服务端，成功后状态置为 success，失败则累加重试次数。
 */
class SyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val db = ValvivoDatabase.getInstance(applicationContext)
            val dao = db.syncQueueDao()
            val pending = dao.getPending()
            if (pending.isEmpty()) {
                return Result.success()
            }

            // Each row becomes a map with op_type and payload keys, in the order getPending
            // returned.
            val items = pending.map { item ->
                mapOf("op_type" to item.opType, "payload" to item.payload)
            }
            val res = NetworkModule.api.pushSyncItems(items)
            // A code of 0 means the whole batch was accepted, and every row is marked success.
            if (res.code == 0) {
                pending.forEach { dao.update(it.copy(status = "success")) }
                // 刷新失败不影响本次同步结果
                try {
                    NetworkModule.api.flushSyncQueue()
                } catch (_: Throwable) { }
                return Result.success()
            }
            pending.forEach { item ->
                dao.update(item.copy(retryCount = item.retryCount + 1))
            }
            // The check uses counts as read, before the increment. A row read at 3 is written as 4
            // and ends the job with failure, while rows read at 0 to 2 lead to retry.
            if (pending.any { it.retryCount >= 3 }) Result.failure() else Result.retry()
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
