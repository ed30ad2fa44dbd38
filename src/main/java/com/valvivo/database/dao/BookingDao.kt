/*
 * Reads and writes the bookings table, keyed by roomId, with a live Flow of all bookings.
 */
package com.valvivo.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.valvivo.database.entity.BookingEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface BookingDao {
    /**
     * startTime is a String column, so this is text ordering, which matches time order only when
     * every value uses one fixed-width format.
     */
    @Query("SELECT * FROM bookings ORDER BY startTime")
    fun getAll(): Flow<List<BookingEntity>>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(booking: BookingEntity)
    @Query("DELETE FROM bookings WHERE roomId = :roomId") suspend fun delete(roomId: Int)
}
