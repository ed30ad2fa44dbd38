/*
 * Checks the local text analyzer's topic, keyword, sentiment, risk, tag and fingerprint results.
 * It also checks EmotionAnalyzer's popup and summary rules on chats that alternate between two
 * speakers.
 */
package com.valvivo

import com.valvivo.feature.emotion.EmotionAnalyzer
import com.valvivo.nlp.LocalNlpAnalyzer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AnalyzerTest {
    private val sad = "作业好难，代码报错，崩溃了"
    private val glad = "太棒了，谢谢大家"

    @Test
    fun analyzeFindsTopicKeywordsSentimentRiskAndTags() {
        // Appending a phone number makes the risk level the privacy one, with the number itself as
        // the only hit.
        val r = LocalNlpAnalyzer.analyze("$sad 电话13812345678")
        assertEquals("作业求助", r.topic)
        assertEquals(listOf("作业", "代码", "报错"), r.keywords)
        assertEquals("negative", r.sentiment)
        assertEquals("隐私泄露" to listOf("13812345678"), r.riskLevel to r.riskHits)
        assertEquals(listOf("作业求助", "作业", "代码"), r.autoTags)
        assertEquals("positive", LocalNlpAnalyzer.analyze(glad).sentiment)
        assertEquals("未分类", LocalNlpAnalyzer.analyze("   ").topic)
        // A word after an odd number of unmatched characters, no sentiment word, a one-character one.
        assertEquals("考试复习" to "neutral", LocalNlpAnalyzer.analyze("明天要考试").let { it.topic to it.sentiment })
        assertEquals("negative", LocalNlpAnalyzer.analyze("这题太难").sentiment)
        // Spaces and newlines do not change the fingerprint.
        assertEquals(LocalNlpAnalyzer.fingerprint("期末 复习\n真题"), LocalNlpAnalyzer.fingerprint("期末复习真题"))
        // Even a one-character text gives 32 lowercase hex digits.
        assertTrue(LocalNlpAnalyzer.fingerprint("x").matches(Regex("[0-9a-f]{32}")))
    }

    /**
     * Messages alternate between speakers 0 and 1.
     */
    private fun chat(vararg texts: String) = EmotionAnalyzer().apply { texts.forEachIndexed { i, t -> addMessage(i % 2, t) } }

    @Test
    fun popupRulesAndSummary() {
        assertFalse(chat(sad, sad, sad).shouldShowPopup())
        // Three negative messages of five, the same share as the next case, yet the popup shows,
        // so message order counts and not only the share.
        assertTrue(chat(glad, glad, sad, sad, sad).shouldShowPopup())
        assertFalse(chat(sad, sad, glad, sad, glad).shouldShowPopup()) // exactly 60 %
        // Four negative messages of six, about 67 %, are enough.
        assertTrue(chat(sad, sad, glad, sad, glad, sad).shouldShowPopup())
        val summary = chat(*Array(40) { sad }).generateSummary()
        // Forty messages still produce a summary of at most 300 characters.
        assertTrue(summary.startsWith("【讨论主题】") && summary.length <= 300)
        // A single message is too few for a summary.
        assertEquals("讨论内容过少，暂无法生成小结", chat(glad).generateSummary())
    }
}
