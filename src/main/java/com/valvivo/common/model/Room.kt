/*
 * Maps a room's JSON to a data class, where @SerializedName binds the snake_case keys to camelCase
 * properties.
 */
package com.valvivo.common.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, which gives Kotlin a no-argument constructor, so keys missing
 * from the JSON keep values such as maxMembers 4 or status pending.
 */
data class Room(
    val id: Int = 0,
    val code: String = "",
    @SerializedName("host_id") val hostId: Int = 0,
    @SerializedName("host_name") val hostName: String = "",
    @SerializedName("is_host") val isHost: Boolean = false,
    val title: String = "",
    val topic: String = "",
    @SerializedName("start_time") val startTime: String = "",
    @SerializedName("end_time") val endTime: String = "",
    @SerializedName("max_members") val maxMembers: Int = 4,
    @SerializedName("member_count") val memberCount: Int = 0,
    val status: String = "pending",
    val password: String = "",
    @SerializedName("calendar_event_id") val calendarEventId: String = ""
)
