/*
 * Splits lyric text into grapheme clusters and gives each one a start and end time by spreading a
 * word's or a line's span evenly across its graphemes. buildGraphemeTimeline uses per-word timings
 * only when the words join back into exactly the line text; otherwise it spreads the whole line's
 * span. graphemeTimeline memoizes each result in a shared, synchronized map keyed by the line
 * object.
 */
package io.github.gartarix.tingyu.minimal

import java.text.BreakIterator
import java.util.Collections

/**
 * 字素切分器：按用户可感知字符切分歌词文本，用于把行/词时长均分到每个字素。
 * 共享实例，使用时需加锁。
 */
private val graphemeBreaker: BreakIterator = BreakIterator.getCharacterInstance()

// 按行缓存已构建的时间线；LRU（accessOrder=true），超过 512 行时逐出最久未用的行。
private val timelineCache = Collections.synchronizedMap(
    object : LinkedHashMap<MinimalLyricLine, MinimalGraphemeTimeline>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<MinimalLyricLine, MinimalGraphemeTimeline>): Boolean {
            // The check runs after each insertion, so the map never holds more than 512 lines.
            return size > 512
        }
    },
)

// 按字素簇(用户可感知字符)切分文本,emoji/ZWJ 序列等多码点簇保持完整。
fun splitGraphemes(text: String): List<String> {
    if (text.isEmpty()) return emptyList()
    val out = ArrayList<String>(text.length)
    // setText and next() move the shared iterator's position, so the whole walk must stay under
    // one lock or concurrent callers would cut each other's text.
    synchronized(graphemeBreaker) {
        graphemeBreaker.setText(text)
        var start = graphemeBreaker.first()
        var end = graphemeBreaker.next()
        while (end != BreakIterator.DONE) {
            out.add(text.substring(start, end))
            start = end
            end = graphemeBreaker.next()
        }
    }
    return out
}

// 将 [startSec, endSec] 按字素数均分;最后一个字素结束于 endSec。
private fun evenTimings(
    text: String,
    startSec: Double,
    endSec: Double,
): List<MinimalGrapheme> {
    val glyphs = splitGraphemes(text)
    if (glyphs.isEmpty()) return emptyList()
    val span = (endSec - startSec).coerceAtLeast(0.0)
    // Example: a 1.0 s span over 4 graphemes gives a slot of 0.25, so the starts are 0, 0.25, 0.5
    // and 0.75 past startSec. A reversed range gives a span of 0, so every grapheme starts at
    // startSec.
    val slot = span / glyphs.size
    return glyphs.mapIndexed { index, g ->
        MinimalGrapheme(g, startSec + slot * index, if (index == glyphs.lastIndex) endSec else startSec + slot * (index + 1))
    }
}

/** 构建行的字素时间线：有逐字时间时按词内均分，否则按整行时长均分 */
fun buildGraphemeTimeline(line: MinimalLyricLine): MinimalGraphemeTimeline {
    // 有逐字时间：词内均分
    val words = line.words
    if (words.isEmpty()) return MinimalGraphemeTimeline(evenTimings(line.text, line.startSec, line.endSec))
    // words 拼接后必须与 line.text 完全一致,否则回退整行均分。
    val wordText = words.joinToString("") { it.text }
    if (wordText != line.text) return MinimalGraphemeTimeline(evenTimings(line.text, line.startSec, line.endSec))
    val graphemes = ArrayList<MinimalGrapheme>(line.text.length)
    for (w in words) {
        // Each word is spread only over its own span, so gaps between words stay untimed.
        graphemes.addAll(evenTimings(w.text, w.startSec, w.endSec))
    }
    // 未得到任何字素 → 整行均分兜底
    if (graphemes.isEmpty()) return MinimalGraphemeTimeline(evenTimings(line.text, line.startSec, line.endSec))
    return MinimalGraphemeTimeline(graphemes)
}

/** 带缓存的时间线获取：首次构建后缓存，同行复用同份 timeline */
val MinimalLyricLine.graphemeTimeline: MinimalGraphemeTimeline
    get() = timelineCache.getOrPut(this) { buildGraphemeTimeline(this) }
