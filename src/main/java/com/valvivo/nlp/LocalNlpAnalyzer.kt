/*
 * Analyzes short Chinese post text with fixed word lists and regular expressions, with no external
 * service. analyze cuts the text to a prefix and splits it into tokens by dictionary longest
 * match. The same tokens then go to topic scoring and to sentiment scoring, while the risk check
 * runs on the prefix itself. The results are merged into one NlpResult with at most three auto
 * tags. fingerprint is independent of this path. The word tables are read-only, so calls share no
 * changing state.
 */
package com.valvivo.nlp

import com.valvivo.common.model.NlpResult
import java.security.MessageDigest
import java.util.Locale

/**
 * 本地 NLP 分析器（无需 API）。
 *
 * 基于规则和词典的轻量级分析。
 *
 * 分类：校园话题与关键词提取。
 * 情感：基于词典的情感分析。
 * 风控：规则匹配检测。
 */
object LocalNlpAnalyzer {

    // ---- 校园话题词典 ----
    private val TOPIC_WORDS = mapOf(
        "课程学习" to listOf("课程", "老师", "课堂", "知识点", "教材", "学习", "复习", "预习", "笔记", "课件"),
        "作业求助" to listOf("作业", "题目", "求解", "答案", "算法", "代码", "报错", "不会", "求助", "课设"),
        "考试复习" to listOf("考试", "期末", "复习", "重点", "真题", "考点", "挂科", "备考", "考研", "冲刺"),
        "竞赛科研" to listOf("竞赛", "比赛", "项目", "科研", "论文", "导师", "实验", "数据", "模型", "创新"),
        "社团活动" to listOf("社团", "活动", "招新", "晚会", "报名", "志愿者", "组织", "策划", "宣传"),
        "生活情感" to listOf("生活", "心情", "吐槽", "开心", "难过", "朋友", "室友", "恋爱", "日常"),
        "二手闲置" to listOf("二手", "闲置", "出售", "转让", "求购", "便宜", "九成新", "交换"),
        "失物招领" to listOf("丢失", "捡到", "失物", "招领", "钥匙", "学生证", "钱包", "找不到")
    )

    // ---- 停用词 ----
    private val STOP_WORDS = setOf(
        "的", "了", "是", "我", "你", "他", "她", "它", "在", "有", "和", "就", "都", "而", "及",
        "与", "或", "一个", "些", "这", "那", "们", "把", "被", "让", "给", "向", "从", "对", "为",
        "以", "于", "上", "下", "啊", "吧", "呢", "嘛", "哦"
    )

    // ---- 情感词 ----
    private val POS_WORDS = setOf("好", "棒", "赞", "厉害", "优秀", "开心", "高兴", "喜欢", "感谢", "谢谢", "成功", "解决", "完美", "不错", "可以", "行", "加油", "支持", "爱", "顺利")
    /**
     * Some entries here also appear in topic lists, such as "报错", "不会" and "难过", so one token can
     * raise both a topic score and the negative count.
     */
    private val NEG_WORDS = setOf("难", "差", "烂", "烦", "郁闷", "崩溃", "绝望", "讨厌", "失败", "报错", "不会", "不懂", "挂", "累死", "困", "伤心", "难过", "生气", "气死", "无语")

    // ---- 公开的主分析函数 ----

    /**
     * 分析帖子文本，输出完整的 NlpResult。
     */
    fun analyze(text: String): NlpResult {
        // Blank input skips every stage and returns the default NlpResult.
        if (text.isBlank()) return NlpResult()
        val cleaned = text.take(2000)

        val tokens = tokenize(cleaned)
        val (topic, topicScore, keywords) = classifyTopic(tokens)
        val (sentiment, sentimentScore) = sentiment(tokens)
        // The risk check gets the untokenized prefix because its patterns need digits and
        // punctuation that tokenize strips or never emits.
        val (riskLevel, riskHits) = riskCheck(cleaned)

        val tags = mutableListOf<String>()
        // "未分类" marks a missing topic, so it is never used as a tag.
        if (topic != "未分类") tags.add(topic)
        tags.addAll(keywords.take(2))

        return NlpResult(
            topic = topic,
            topicScore = topicScore,
            keywords = keywords,
            sentiment = sentiment,
            sentimentScore = sentimentScore,
            riskLevel = riskLevel,
            riskHits = riskHits,
            autoTags = tags.distinct().take(3)
        )
    }

    // ---- 去重指纹 ----

    /**
     * 生成文本指纹用于去重（取空白去除后前 500 字符的 SHA-256 前 16 字节）。
     */
    fun fingerprint(text: String): String {
        // Whitespace is removed before truncating, so texts that differ only in spacing or line
        // breaks hash alike, and only the first 500 remaining characters count.
        val norm = text.replace("\\s+".toRegex(), "").take(500)
        val digest = MessageDigest.getInstance("SHA-256").digest(norm.toByteArray(Charsets.UTF_8))
        // Sixteen digest bytes, each formatted as two hex digits, give a 32-character lowercase
        // string.
        return digest.take(16).joinToString("") { "%02x".format(it) }
    }

    // ---- 中文分词 ----

    /**
     * 基于规则的中文分词。
     *
     * 策略：
     * 1. 过滤 URL 和特殊字符
     * 2. 尝试 1-4 字符最大匹配（优先长词）
     * 3. 保留 ASCII 字母 token
     * 4. 去停用词，过滤过短及纯数字 token
     */
    fun tokenize(text: String): List<String> {
        // 移除 URL 和特殊字符
        val cleaned = text.replace("""https?://\S+""".toRegex(), " ")
            .replace("[^\\u4e00-\\u9fa5a-zA-Z0-9\\s]".toRegex(), " ")
            .trim()

        if (cleaned.isEmpty()) return emptyList()

        val tokens = mutableListOf<String>()
        var i = 0
        // The union of topic and sentiment words is rebuilt on each call and is the only
        // vocabulary that longest match recognizes.
        val wordSet = (TOPIC_WORDS.values.flatten() + POS_WORDS + NEG_WORDS).toSet()

        while (i < cleaned.length) {
            when {
                cleaned[i].isWhitespace() -> i++
                cleaned[i].isLetter() && cleaned[i] < '\u0080' -> {
                    // ASCII 字母序列
                    val b = StringBuilder()
                    while (i < cleaned.length && cleaned[i].isLetter() && cleaned[i] < '\u0080') {
                        b.append(cleaned[i])
                        i++
                    }
                    // A lone ASCII letter is dropped, and a digit ends the run.
                    if (b.length >= 2) tokens.add(b.toString())
                }
                else -> {
                    // 基于词典的 1-4 字符最大匹配
                    var matched = false
                    // Longer dictionary words win, so a three-character entry such as "九成新" is
                    // taken before any two-character prefix, and "难过" before "难".
                    for (len in 4 downTo 1) {
                        if (i + len <= cleaned.length) {
                            val word = cleaned.substring(i, i + len)
                            if (word in wordSet) {
                                tokens.add(word)
                                i += len
                                matched = true
                                break
                            }
                        }
                    }
                    if (!matched) {
                        // 回退策略：双字切分
                        if (i + 1 < cleaned.length) {
                            val bi = cleaned.substring(i, i + 2)
                            // CJK characters count as letters, so "图书馆" with no dictionary hit
                            // yields "图书" and "书馆", while a pair that contains a digit is skipped.
                            if (bi[0].isLetter() && bi[1].isLetter()) {
                                tokens.add(bi)
                            }
                        }
                        // An unmatched position advances one character, so the bigrams overlap and a
                        // dictionary word starting at the next character is still found.
                        i += 1
                    }
                }
            }
        }

        // Single characters survive only if they are dictionary words such as "好" or "难"; stop
        // words and tokens made only of digits are removed.
        return tokens.filter { (it.length >= 2 || it in wordSet) && it !in STOP_WORDS && it.any { !it.isDigit() } }
    }

    // ---- 话题分类 ----

    /**
     * 基于词典的话题分类。
     *
     * @return 三元组 (话题名称, 置信度, 匹配的关键词列表)
     */
    private fun classifyTopic(tokens: List<String>): Triple<String, Float, List<String>> {
        if (tokens.isEmpty()) return Triple("未分类", 0f, emptyList())

        val tokenSet = tokens.toSet()
        // The score is twice the number of distinct list words present plus their total
        // occurrences; for tokens 考试, 考试, 重点 the exam topic gets 2×2+3 = 7.
        val scores = TOPIC_WORDS.mapValues { (_, words) ->
            words.count { it in tokenSet }.let { hits ->
                hits * 2 + words.sumOf { word -> tokens.count { it == word } }
            }
        }

        // maxByOrNull keeps the first maximum in insertion order, so a tie goes to the topic
        // listed earlier.
        val best = scores.maxByOrNull { it.value } ?: return Triple("未分类", 0f, emptyList())
        // With no hits every score is 0; the floor of 1 avoids division by zero and gives
        // confidence 0, which falls below the cutoff.
        val total = scores.values.sum().coerceAtLeast(1)
        val confidence = best.value.toFloat() / total
        // For example, scores of 7 and 3 give 7/10 = 0.7, which is kept; a best share below 0.15
        // is treated as unclassified.
        if (confidence < 0.15f) return Triple("未分类", 0f, emptyList())

        val topicWords = TOPIC_WORDS[best.key]!!
        val keywords = topicWords.filter { it in tokenSet }.take(5).ifEmpty { tokens.take(5) }

        // Locale.ROOT keeps '.' as the decimal mark so the rounded string parses back with
        // toFloat.
        return Triple(best.key, "%.3f".format(Locale.ROOT, confidence).toFloat(), keywords)
    }

    // ---- 情感分析 ----

    /**
     * 基于词典的情感分析。
     *
     * @return 二元组 (情感标签, 置信度)
     */
    private fun sentiment(tokens: List<String>): Pair<String, Float> {
        if (tokens.isEmpty()) return Pair("neutral", 0.5f)

        val posCount = tokens.count { it in POS_WORDS }
        val negCount = tokens.count { it in NEG_WORDS }
        val raw = posCount - negCount
        // Dividing by |raw| makes the scores [1, 0, -1] or [-1, 0, 1] whatever the margin; raw 3
        // gives softmax 0.665, 0.245, 0.090 and so "positive" with 0.665.
        val denom = maxOf(1, Math.abs(raw)).toDouble()
        val scores = doubleArrayOf(raw / denom, 0.0, -raw / denom)
        val probs = softmax(scores)
        // Neutral is tried first, so a tie (raw 0) is neutral rather than positive.
        val idx = listOf(1, 0, 2).maxByOrNull { probs[it] } ?: 1
        val labels = arrayOf("positive", "neutral", "negative")

        // The confidence is therefore only 0.665 for a polar result or 0.333 for a tie, plus 0.5
        // for empty tokens.
        return Pair(labels[idx], "%.3f".format(Locale.ROOT, probs[idx]).toFloat())
    }

    private fun softmax(scores: DoubleArray): DoubleArray {
        // Subtracting the maximum keeps exp from overflowing without changing the ratios.
        val m = scores.maxOrNull() ?: 0.0
        val exps = scores.map { Math.exp(it - m) }
        val sum = exps.sum()
        return exps.map { it / sum }.toDoubleArray()
    }

    // ---- 风控检测 ----

    /**
     * 基于规则匹配的风险指标检测。
     *
     * @return 二元组 (风险类型, 命中文本片段列表)
     */
    private fun riskCheck(text: String): Pair<String, List<String>> {
        // Rule types are checked in insertion order and the scan stops at the first hit, so a text
        // matching several types reports only the earliest one, with a single fragment of at most
        // 30 characters.
        val rules = mapOf<String, List<Regex>>(
            "隐私泄露" to listOf("""1[3-9]\d{9}""".toRegex(), """\d{17}[\dXx]""".toRegex(), """(?:微信|wechat|wx)[:：]?\s*[a-zA-Z0-9_-]{5,}""".toRegex()),
            "广告导流" to listOf("""(?:加微|私聊|代做|代写|包过|保过|联系我)""".toRegex(), """(?:优惠|折扣|限时|秒杀|免费领)""".toRegex()),
            "辱骂攻击" to listOf("""(?:傻逼|滚|去死|垃圾|废物|脑残)""".toRegex())
        )

        for ((type, patterns) in rules) {
            for (p in patterns) {
                p.find(text)?.let {
                    return type to listOf(it.value.take(30))
                }
            }
        }
        // With no hit, the type is empty and the hit list is empty.
        return "" to emptyList()
    }
}
