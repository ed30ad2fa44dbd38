/*
 * Keeps favorited posts, observed newest first as a Flow, and removes them by postId.
 */
package com.valvivo.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.valvivo.database.entity.FavoriteEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorites ORDER BY favoritedAt DESC")
    fun getAll(): Flow<List<FavoriteEntity>>
    /**
     * REPLACE deletes any row whose primary or unique key clashes with the new one, then inserts
     * it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(fav: FavoriteEntity)
    @Query("DELETE FROM favorites WHERE postId = :postId") suspend fun delete(postId: Int)
}
