/*
 * Keeps chat messages in memory, labels them with LocalNlpAnalyzer, and uses those labels to
 * decide when to warn and to build a short rule-based summary, which a dialog then shows.
 * shouldShowPopup and generateSummary each re-analyze the whole shared list on every call.
 */
package com.valvivo.feature.emotion

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.valvivo.nlp.LocalNlpAnalyzer

class EmotionAnalyzer {
    private val messages = mutableListOf<String>()
    private val userSentiments = mutableMapOf<Int, MutableList<String>>()

    fun addMessage(userId: Int, text: String) {
        messages.add(text)
        // The text joins one pool shared by all users, while its label is filed under the sender's
        // id.
        userSentiments.getOrPut(userId) { mutableListOf() }.add(LocalNlpAnalyzer.analyze(text).sentiment)
    }

    // 判定逻辑：连续3条消息情绪均为负面 OR 负面消息占比>60%
    fun shouldShowPopup(): Boolean {
        // Both checks need at least five pooled messages.
        if (messages.size < 5) return false

        val recentSentiments = messages.takeLast(3).map { LocalNlpAnalyzer.analyze(it).sentiment }
        if (recentSentiments.all { it == "negative" }) return true

        val negativeCount = messages.count {
            LocalNlpAnalyzer.analyze(it).sentiment == "negative"
        }
        // The ratio must exceed 0.6, so 3 negatives out of 5 give 0.6 and no popup, while 4 out of
        // 5 give 0.8 and a popup.
        return negativeCount.toDouble() / messages.size > 0.6
    }

    // 生成结构化讨论小结（规则摘要），300 字符以内
    fun generateSummary(): String {
        if (messages.size < 5) return "讨论内容过少，暂无法生成小结"

        val sentiments = messages.map { LocalNlpAnalyzer.analyze(it).sentiment }
        val negRatio = sentiments.count { it == "negative" }.toDouble() / sentiments.size
        val mood = when {
            negRatio > 0.6 -> "当前讨论氛围偏紧张，建议保持耐心、互相理解"
            negRatio > 0.3 -> "讨论氛围正常，有不同观点交流"
            else -> "讨论氛围积极融洽，继续保持"
        }
        // Takes the five most frequent tokens, and because the sort is stable, tokens with equal
        // counts keep the order in which they first appeared.
        val topics = messages
            .flatMap { LocalNlpAnalyzer.tokenize(it) }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .take(5)
            .map { it.key }

        return buildString {
            append("【讨论主题】${topics.joinToString("、")}\n")
            append("【主要结论】围绕${topics.firstOrNull() ?: "话题"}展开了${messages.size}轮讨论\n")
            append("【待办事项】请各方确认讨论结论并落实后续行动\n")
            append("【氛围概括】$mood\n")
        }.take(300)
    }
}

/**
 * Both the button and an outside dismiss call onClose.
 */
@Composable
fun EmotionPopup(onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("知道了") } },
        title = { Text("💡 情绪提示") },
        text = { Text("检测到您的聊天伙伴情绪可能有些激动，建议先冷静一下，必要时可发起群消息统一沟通。") },
    )
}
