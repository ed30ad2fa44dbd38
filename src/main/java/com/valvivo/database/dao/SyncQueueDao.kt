/*
 * Queues sync work: items are inserted, read back oldest first while PENDING, updated, and deleted
 * by id, with a live count of pending items.
 */
package com.valvivo.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.valvivo.database.entity.SyncQueueEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncQueueDao {
    /**
     * Only PENDING rows, oldest first; once update sets another status an item leaves both this
     * list and pendingCount.
     */
    @Query("SELECT * FROM sync_queue WHERE status = 'PENDING' ORDER BY createdAt")
    suspend fun getPending(): List<SyncQueueEntity>
    @Query("SELECT COUNT(*) FROM sync_queue WHERE status = 'PENDING'")
    fun pendingCount(): Flow<Int>
    @Insert suspend fun insert(item: SyncQueueEntity): Long
    @Update suspend fun update(item: SyncQueueEntity)
    @Query("DELETE FROM sync_queue WHERE id = :id") suspend fun delete(id: Long)
}
