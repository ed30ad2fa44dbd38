/*
 * One post view; id 0 lets Room assign a key, and viewedAt defaults to object creation time in
 * milliseconds, not insert time.
 */
package com.valvivo.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "browse_history")
data class BrowseHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val postId: Int, val title: String, val content: String,
    val viewedAt: Long = System.currentTimeMillis(),
)
