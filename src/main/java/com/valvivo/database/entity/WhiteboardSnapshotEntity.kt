/*
 * Room row for the "whiteboard_snapshots" table, holding a named scene as one string plus an
 * optional room id and thumbnail path.
 */
package com.valvivo.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * createdAt is stored in the savedAt column, and leaving id as 0 lets Room assign it.
 */
@Entity(tableName = "whiteboard_snapshots")
data class WhiteboardSnapshotEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val roomId: Int? = null,
    val name: String,
    val sceneJson: String,
    val thumbnailPath: String = "",
    @ColumnInfo(name = "savedAt") val createdAt: Long = System.currentTimeMillis(),
)
