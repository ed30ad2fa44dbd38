/*
 * One comment keyed by its own id and linked to a post by postId; parentId defaults to null and
 * createdAt to empty.
 */
package com.valvivo.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "comments")
data class CommentEntity(
    @PrimaryKey val id: Int,
    val postId: Int, val userId: Int, val nickname: String,
    val avatarUrl: String, val parentId: Int? = null,
    val content: String, val likeCount: Int = 0,
    val liked: Boolean = false, val createdAt: String = "",
)
