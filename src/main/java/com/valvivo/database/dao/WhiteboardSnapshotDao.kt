/*
 * Stores whiteboard snapshots, observed newest first by savedAt and removed by id.
 */
package com.valvivo.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.valvivo.database.entity.WhiteboardSnapshotEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface WhiteboardSnapshotDao {
    @Query("SELECT * FROM whiteboard_snapshots ORDER BY savedAt DESC")
    fun getAll(): Flow<List<WhiteboardSnapshotEntity>>
    /**
     * Returns the new row id; a clashing primary key aborts the insert.
     */
    @Insert suspend fun insert(snapshot: WhiteboardSnapshotEntity): Long
    @Query("DELETE FROM whiteboard_snapshots WHERE id = :id") suspend fun delete(id: Long)
}
