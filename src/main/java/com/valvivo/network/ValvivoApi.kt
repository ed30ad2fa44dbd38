/*
 * Declares the HTTP endpoints that Retrofit turns into suspend calls, grouped into auth, feed,
 * posts, comments, rooms, sync, NLP, upload and system requests. Every call returns an ApiResponse
 * wrapper, so callers unwrap one envelope type whatever the payload. Most request bodies are plain
 * Map<String, Any?> values, which leaves field names to each caller. @JvmSuppressWildcards keeps
 * those generic types free of Java wildcards in the signatures Retrofit reads. Paths have no
 * leading slash, so Retrofit resolves them against the client's base URL.
 */
package com.valvivo.network

import com.valvivo.common.model.ApiResponse
import com.valvivo.common.model.Comment
import com.valvivo.common.model.NlpResult
import com.valvivo.common.model.PageResult
import com.valvivo.common.model.Post
import com.valvivo.common.model.Room
import com.valvivo.common.model.UserProfile
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit API 定义
 */
@JvmSuppressWildcards
interface ValvivoApi {

    // ─── Auth ──────────────────────────────────────────

    @POST("api/v1/auth/register")
    suspend fun register(@Body body: Map<String, Any?>): ApiResponse<Map<String, Any>>

    /**
     * Credentials and the reply are both untyped maps, so the keys sent and read are set by the
     * caller and the server, not by this interface.
     */
    @POST("api/v1/auth/login")
    suspend fun login(@Body body: Map<String, Any?>): ApiResponse<Map<String, Any>>

    /**
     * There is no body here, and the response data is Unit, so callers can only check the
     * envelope.
     */
    @POST("api/v1/auth/logout")
    suspend fun logout(): ApiResponse<Unit>

    @GET("api/v1/auth/profile")
    suspend fun getProfile(): ApiResponse<UserProfile>

    /**
     * The server sends back a full UserProfile, so callers can take the returned object rather
     * than merging their own edits.
     */
    @PUT("api/v1/auth/profile")
    suspend fun updateProfile(@Body body: Map<String, Any?>): ApiResponse<UserProfile>

    @POST("api/v1/auth/change-password")
    suspend fun changePassword(@Body body: Map<String, Any?>): ApiResponse<Unit>

    // ─── Feed ──────────────────────────────────────────

    @GET("api/v1/feed")
    suspend fun getFeed(
        @Query("sort") sort: String = "latest",
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
        @Query("topic") topic: String? = null,
        @Query("user_id") userId: Int? = null,
        @Query("favorited") favorited: Boolean = false
    ): ApiResponse<PageResult<Post>>

    // ─── Posts ─────────────────────────────────────────

    @POST("api/v1/posts")
    suspend fun createPost(@Body body: Map<String, Any?>): ApiResponse<Post>

    /**
     * Retrofit substitutes id into {id}; the four calls that follow share this path and differ
     * only by HTTP method or suffix.
     */
    @GET("api/v1/posts/{id}")
    suspend fun getPost(@Path("id") id: Int): ApiResponse<Post>

    @PUT("api/v1/posts/{id}")
    suspend fun updatePost(@Path("id") id: Int, @Body body: Map<String, Any?>): ApiResponse<Post>

    @DELETE("api/v1/posts/{id}")
    suspend fun deletePost(@Path("id") id: Int): ApiResponse<Unit>

    /**
     * No body is sent, and the reply is an untyped map rather than a Post, so callers read the
     * resulting state by key.
     */
    @POST("api/v1/posts/{id}/like")
    suspend fun toggleLike(@Path("id") id: Int): ApiResponse<Map<String, Any>>

    @POST("api/v1/posts/{id}/favorite")
    suspend fun toggleFavorite(@Path("id") id: Int): ApiResponse<Map<String, Any>>

    @POST("api/v1/posts/{id}/report")
    suspend fun reportPost(@Path("id") id: Int, @Body body: Map<String, Any?>): ApiResponse<Unit>

    // ─── Comments ──────────────────────────────────────

    @POST("api/v1/posts/{id}/comments")
    suspend fun addComment(@Path("id") id: Int, @Body body: Map<String, Any?>): ApiResponse<Comment>

    /**
     * Comments arrive as a map of lists, not a PageResult. The default page of 1 applies only to
     * Kotlin callers.
     */
    @GET("api/v1/posts/{id}/comments")
    suspend fun getComments(@Path("id") id: Int, @Query("page") page: Int = 1): ApiResponse<Map<String, List<Comment>>>

    // ─── Rooms ─────────────────────────────────────────

    @POST("api/v1/rooms")
    suspend fun createRoom(@Body body: Map<String, Any?>): ApiResponse<Room>

    @GET("api/v1/rooms/{id}")
    suspend fun getRoom(@Path("id") id: Int): ApiResponse<Room>

    @PUT("api/v1/rooms/{id}")
    suspend fun updateRoom(@Path("id") id: Int, @Body body: Map<String, Any?>): ApiResponse<Room>

    /**
     * Cancelling is a POST to its own path, separate from the DELETE in deleteRoom below.
     */
    @POST("api/v1/rooms/{id}/cancel")
    suspend fun cancelRoom(@Path("id") id: Int): ApiResponse<Unit>

    @DELETE("api/v1/rooms/{id}")
    suspend fun deleteRoom(@Path("id") id: Int): ApiResponse<Unit>

    /**
     * No room id appears in the path, so the body alone has to identify the room to join.
     */
    @POST("api/v1/rooms/join")
    suspend fun joinRoom(@Body body: Map<String, Any?>): ApiResponse<Room>

    /**
     * When status is null, Retrofit leaves the query parameter out, and the request carries no
     * status filter.
     */
    @GET("api/v1/rooms")
    suspend fun listRooms(@Query("status") status: String? = null): ApiResponse<Map<String, List<Room>>>

    @POST("api/v1/rooms/{id}/leave")
    suspend fun leaveRoom(@Path("id") id: Int): ApiResponse<Unit>

    @POST("api/v1/rooms/{id}/end")
    suspend fun endRoom(@Path("id") id: Int): ApiResponse<Unit>

    // ─── Sync ──────────────────────────────────────────

    @POST("api/v1/sync/push")
    suspend fun pushSyncItems(@Body items: List<Map<String, Any?>>): ApiResponse<Map<String, Any>>

    @GET("api/v1/sync/pending")
    suspend fun getPendingSync(): ApiResponse<Map<String, Any>>

    /**
     * This call sends no body; the reply is an untyped map.
     */
    @POST("api/v1/sync/flush")
    suspend fun flushSyncQueue(): ApiResponse<Map<String, Any>>

    // ─── NLP ───────────────────────────────────────────

    @GET("api/v1/nlp/analyze")
    suspend fun analyzeNlp(@Query("text") text: String): ApiResponse<NlpResult>

    // ─── Upload ────────────────────────────────────────

    @Multipart
    @POST("api/v1/upload")
    suspend fun uploadFile(
        @Part file: MultipartBody.Part,
        @Part("file_type") fileType: RequestBody
    ): ApiResponse<Map<String, Any>>

    // ─── System ────────────────────────────────────────

    @GET("health")
    suspend fun health(): ApiResponse<Map<String, Any>>

    /**
     * Channels come back as a bare list of maps rather than a model type.
     */
    @GET("api/v1/channels")
    suspend fun getChannels(): ApiResponse<List<Map<String, Any>>>
}
