/*
 * Caches comments per post: a one-shot read of one post's comments, a bulk upsert by comment id,
 * and removal of all comments for a post.
 */
package com.valvivo.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.valvivo.database.entity.CommentEntity

@Dao
interface CommentDao {
    /**
     * createdAt is text defaulting to empty, so rows without a time sort before all others.
     */
    @Query("SELECT * FROM comments WHERE postId = :postId ORDER BY createdAt")
    suspend fun getByPost(postId: Int): List<CommentEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertAll(comments: List<CommentEntity>)
    @Query("DELETE FROM comments WHERE postId = :postId") suspend fun deleteByPost(postId: Int)
}
