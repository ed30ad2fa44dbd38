package com.valvivo.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id as 0 lets Room assign the key. New rows start "PENDING" with zero retries.
 */
@Entity(tableName = "sync_queue")
data class SyncQueueEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val opType: String,
    val payload: String,
    val status: String = "PENDING",
    val retryCount: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
)
