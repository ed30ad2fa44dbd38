package com.valvivo.common.model

import com.google.gson.annotations.SerializedName

/** 文本分析结果；无参值即空文本的结果。 */
data class NlpResult(
    val topic: String = "未分类",
    @SerializedName("topic_score") val topicScore: Float = 0f,
    val keywords: List<String> = emptyList(),
    val sentiment: String = "neutral",
    @SerializedName("sentiment_score") val sentimentScore: Float = 0f,
    @SerializedName("risk_level") val riskLevel: String = "",
    @SerializedName("risk_hits") val riskHits: List<String> = emptyList(),
    @SerializedName("auto_tags") val autoTags: List<String> = emptyList()
)
