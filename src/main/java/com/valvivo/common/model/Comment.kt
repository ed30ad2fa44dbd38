package com.valvivo.common.model

import com.google.gson.annotations.SerializedName

/** 评论，字段与 CommentEntity 相同。 */
data class Comment(
    val id: Int = 0,
    @SerializedName("post_id") val postId: Int = 0,
    @SerializedName("user_id") val userId: Int = 0,
    val nickname: String = "",
    @SerializedName("avatar_url") val avatarUrl: String = "",
    @SerializedName("parent_id") val parentId: Int? = null,
    val content: String = "",
    @SerializedName("like_count") val likeCount: Int = 0,
    val liked: Boolean = false,
    @SerializedName("created_at") val createdAt: String = ""
)
