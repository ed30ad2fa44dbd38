/*
 * Keeps emotion cards, observed newest first as a Flow and removed by id.
 */
package com.valvivo.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.valvivo.database.entity.EmotionCardEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface EmotionCardDao {
    @Query("SELECT * FROM emotion_cards ORDER BY createdAt DESC")
    fun getAll(): Flow<List<EmotionCardEntity>>
    /**
     * Returns the new SQLite row id; with Room's default abort strategy a clashing primary key
     * throws instead of overwriting.
     */
    @Insert suspend fun insert(card: EmotionCardEntity): Long
    @Query("DELETE FROM emotion_cards WHERE id = :id") suspend fun delete(id: Long)
}
