/*
 * Room row holding topic, sentiment, risk and tag results, one row per input fingerprint.
 */
package com.valvivo.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * contentFingerprint is stored in the inputFingerprint column; cachedAt defaults to creation time
 * in milliseconds.
 */
@Entity(tableName = "nlp_cache")
data class NlpCacheEntity(
    @PrimaryKey @ColumnInfo(name = "inputFingerprint") val contentFingerprint: String,
    val topic: String,
    val topicConfidence: Float,
    val keywords: String,
    val sentiment: String,
    val sentimentConfidence: Float,
    val riskCategory: String,
    val riskHits: String,
    val tags: String,
    val cachedAt: Long = System.currentTimeMillis()
)
