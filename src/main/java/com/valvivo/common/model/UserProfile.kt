/*
 * Maps a user profile's JSON to a data class, binding snake_case keys such as avatar_url and the
 * count fields to camelCase properties through @SerializedName.
 */
package com.valvivo.common.model

import com.google.gson.annotations.SerializedName

/**
 * All parameters default to 0 or an empty string, so a partial JSON object still yields a complete
 * profile.
 */
data class UserProfile(
    val id: Int = 0,
    val phone: String = "",
    val username: String = "",
    @SerializedName("external_id") val externalId: String = "",
    val nickname: String = "",
    @SerializedName("avatar_url") val avatarUrl: String = "",
    val signature: String = "",
    val school: String = "",
    val college: String = "",
    val grade: String = "",
    @SerializedName("post_count") val postCount: Int = 0,
    @SerializedName("like_count") val likeCount: Int = 0,
    @SerializedName("favorite_count") val favoriteCount: Int = 0,
    @SerializedName("discussion_count") val discussionCount: Int = 0,
    @SerializedName("following_count") val followingCount: Int = 0,
    @SerializedName("follower_count") val followerCount: Int = 0
)
