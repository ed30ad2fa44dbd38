/*
 * Keeps one posts table for both cached feed posts and local drafts, told apart only by the status
 * text. The feed is read in pages, drafts are observed as a Flow, and each group can be cleared
 * without touching the other.
 */
package com.valvivo.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.valvivo.database.entity.PostEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PostDao {
    /**
     * Offset paging: for a page size of 20 the third page passes limit 20, offset 40; rows
     * inserted between calls shift later pages.
     */
    @Query("SELECT * FROM posts WHERE status = 'PUBLISHED' ORDER BY createdAt DESC LIMIT :limit OFFSET :offset")
    suspend fun getFeed(limit: Int, offset: Int): List<PostEntity>

    /**
     * Filters on id alone, so it returns drafts as well as published posts.
     */
    @Query("SELECT * FROM posts WHERE id = :id")
    suspend fun getById(id: Int): PostEntity?

    @Query("SELECT * FROM posts WHERE status = 'DRAFT' ORDER BY createdAt DESC")
    fun getDrafts(): Flow<List<PostEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(posts: List<PostEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(post: PostEntity)

    @Query("DELETE FROM posts WHERE id = :id") suspend fun delete(id: Int)
    /**
     * Each clear touches one status only, so clearing cached feed posts keeps drafts, and rows
     * with any other status survive both.
     */
    @Query("DELETE FROM posts WHERE status = 'DRAFT'") suspend fun clearDrafts()
    @Query("DELETE FROM posts WHERE status = 'PUBLISHED'") suspend fun clearCachedPosts()
}
