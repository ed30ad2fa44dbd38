/*
 * Declares the Room database holding nine tables, one per listed entity class, with one abstract
 * DAO accessor per table that Room implements. Callers get the database through getInstance, which
 * builds it once on first use and returns that same object on every later call. Every DAO obtained
 * from that instance works against the single "valvivo.db" file.
 */
package com.valvivo.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.valvivo.common.AppContextHolder
import com.valvivo.database.dao.BookingDao
import com.valvivo.database.dao.BrowseHistoryDao
import com.valvivo.database.dao.CommentDao
import com.valvivo.database.dao.EmotionCardDao
import com.valvivo.database.dao.FavoriteDao
import com.valvivo.database.dao.NlpCacheDao
import com.valvivo.database.dao.PostDao
import com.valvivo.database.dao.SyncQueueDao
import com.valvivo.database.dao.WhiteboardSnapshotDao
import com.valvivo.database.entity.BookingEntity
import com.valvivo.database.entity.BrowseHistoryEntity
import com.valvivo.database.entity.CommentEntity
import com.valvivo.database.entity.EmotionCardEntity
import com.valvivo.database.entity.FavoriteEntity
import com.valvivo.database.entity.NlpCacheEntity
import com.valvivo.database.entity.PostEntity
import com.valvivo.database.entity.SyncQueueEntity
import com.valvivo.database.entity.WhiteboardSnapshotEntity

/**
 * Because of the destructive fallback in getInstance, raising this version without a registered
 * migration drops and recreates the tables, losing stored rows; exportSchema false means no schema
 * file is written.
 */
@Database(
    entities = [
        PostEntity::class,
        CommentEntity::class,
        BookingEntity::class,
        EmotionCardEntity::class,
        WhiteboardSnapshotEntity::class,
        FavoriteEntity::class,
        BrowseHistoryEntity::class,
        NlpCacheEntity::class,
        SyncQueueEntity::class,
    ],
    version = 2,
    exportSchema = false,
)
abstract class ValvivoDatabase : RoomDatabase() {
    abstract fun postDao(): PostDao
    abstract fun commentDao(): CommentDao
    abstract fun bookingDao(): BookingDao
    abstract fun emotionCardDao(): EmotionCardDao
    abstract fun whiteboardSnapshotDao(): WhiteboardSnapshotDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun browseHistoryDao(): BrowseHistoryDao
    abstract fun nlpCacheDao(): NlpCacheDao
    abstract fun syncQueueDao(): SyncQueueDao

    companion object {
        @Volatile private var instance: ValvivoDatabase? = null

        /**
         * The context argument matters only on the first call that builds the database; later
         * calls return the existing instance and ignore it.
         */
        fun getInstance(context: Context = AppContextHolder.context): ValvivoDatabase =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // building two separate databases.
                instance ?: Room.databaseBuilder(context, ValvivoDatabase::class.java, "valvivo.db")
                    .fallbackToDestructiveMigration()
                    .build().also { instance = it }
            }
    }
}
