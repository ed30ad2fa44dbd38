/*
 * Room row for an emotion card, stamped with epoch milliseconds when the object is constructed.
 */
package com.valvivo.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 makes Room generate the key on insert.
 */
@Entity(tableName = "emotion_cards")
data class EmotionCardEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val roomId: Int? = null,       // 可选关联
    val title: String,
    val content: String,
    val createdAt: Long = System.currentTimeMillis()
)
