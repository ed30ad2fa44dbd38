/*
 * Room row for a favorited post; using the post id as primary key allows one row per post.
 */
package com.valvivo.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * createdAt is stored in the favoritedAt column.
 */
@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey val postId: Int,
    val title: String,
    val content: String,
    val images: String = "[]",     // JSON array
    @ColumnInfo(name = "favoritedAt") val createdAt: Long = System.currentTimeMillis()
)
