/*
 * Stores post view history and emits it newest first as a Flow that re-emits after each insert or
 * clear.
 */
package com.valvivo.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.valvivo.database.entity.BrowseHistoryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface BrowseHistoryDao {
    @Query("SELECT * FROM browse_history ORDER BY viewedAt DESC")
    fun getAll(): Flow<List<BrowseHistoryEntity>>
    /**
     * With id left at 0 each insert gets a fresh key, so repeat views of one post add rows rather
     * than replacing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(history: BrowseHistoryEntity)
    @Query("DELETE FROM browse_history") suspend fun clear()
}
