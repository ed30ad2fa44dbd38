package com.valvivo.common.model

import com.google.gson.annotations.SerializedName

/** 帖子；字段缺省时 Gson 保留默认值。 */
data class Post(
    val id: Int = 0,
    @SerializedName("user_id") val userId: Int = 0,
    val nickname: String = "",
    @SerializedName("avatar_url") val avatarUrl: String = "",
    val title: String = "",
    val content: String = "",
    val images: List<String> = emptyList(),
    val attachments: List<Attachment> = emptyList(),
    val tags: List<String> = emptyList(),
    val visibility: String = "public",
    @SerializedName("like_count") val likeCount: Int = 0,
    @SerializedName("comment_count") val commentCount: Int = 0,
    @SerializedName("favorite_count") val favoriteCount: Int = 0,
    @SerializedName("nlp_topic") val nlpTopic: String = "",
    @SerializedName("nlp_sentiment") val nlpSentiment: String = "neutral",
    @SerializedName("risk_flag") val riskFlag: String = "",
    val liked: Boolean = false,
    val favorited: Boolean = false,
    @SerializedName("created_at") val createdAt: String = ""
)

/** 帖子附件，与发帖时提交的 url / name / size / type 一致。 */
data class Attachment(
    val url: String = "",
    val name: String = "",
    val size: Long = 0,
    val type: String = ""
)
