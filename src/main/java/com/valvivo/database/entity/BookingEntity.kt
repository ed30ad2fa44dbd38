/*
 * One booking row keyed by roomId, so storing a second booking for the same room replaces the
 * first; calendarEventId defaults to empty.
 */
package com.valvivo.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bookings")
data class BookingEntity(
    @PrimaryKey val roomId: Int,
    val code: String, val title: String, val topic: String,
    val startTime: String, val endTime: String,
    val maxMembers: Int, val memberCount: Int,
    val status: String, val calendarEventId: String = "",
)
