/*
 * Caches NLP results keyed by an input fingerprint string, with lookup, upsert and full clear.
 */
package com.valvivo.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.valvivo.database.entity.NlpCacheEntity

@Dao
interface NlpCacheDao {
    /**
     * Returns null on a cache miss, so callers must compute and insert the result themselves.
     */
    @Query("SELECT * FROM nlp_cache WHERE inputFingerprint = :fingerprint")
    suspend fun getByFingerprint(fingerprint: String): NlpCacheEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(cache: NlpCacheEntity)
    @Query("DELETE FROM nlp_cache") suspend fun clear()
}
