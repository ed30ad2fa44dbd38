/*
 * Room row for the "posts" table, caching one post with its author's nickname and avatar, its
 * counters, per-user liked and favorited flags, and text labels, stamped with cachedAt when the
 * object is built.
 */
package com.valvivo.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The images, attachments and tags fields are each stored as one string that defaults to "[]". If
 * no status is passed, it comes from isDraft, so isDraft=true gives "DRAFT", while a passed status
 * overrides it.
 */
@Entity(tableName = "posts")
data class PostEntity(
    @PrimaryKey val id: Int,
    val userId: Int,
    val nickname: String,
    val avatarUrl: String,
    val title: String,
    val content: String,
    val images: String = "[]",
    val attachments: String = "[]",
    val tags: String = "[]",
    val visibility: String = "public",
    val likeCount: Int = 0,
    val commentCount: Int = 0,
    val favoriteCount: Int = 0,
    val nlpTopic: String = "",
    val nlpSentiment: String = "neutral",
    val riskFlag: String = "",
    val liked: Boolean = false,
    val favorited: Boolean = false,
    val createdAt: String = "",
    val isDraft: Boolean = false,
    val status: String = if (isDraft) "DRAFT" else "PUBLISHED",
    val cachedAt: Long = System.currentTimeMillis(),
)
