package io.github.gartarix.tingyu.minimal

private const val CREDIT_MAX_GRAPHEMES = 24

private val LYRIC_ENDING = Regex("[，。！？…、；：!?,;.]$")
private val CREDIT_SEPARATOR = Regex("^\\s*[：:／/·•\\-—–】」』）)]\\s*\\S")
private val LEADING_BRACKETS = Regex("^[（(【\\[]+")
private val SPACE_THEN_TEXT = Regex("^\\s+\\S")
private val ENDS_WITH_BY = Regex("by$")
private val NON_ASCII = Regex("[^\\x00-\\x7F]")

// Production-credit label keywords, matched in lowercase at the start of a line.
private val CREDIT_LABELS = arrayOf(
    "作词", "作詞", "填词", "填詞", "作曲", "编曲", "編曲", "配唱", "和声", "和聲", "词", "曲", "詞",
    "制作人", "製作人", "制作", "製作", "监制", "監製", "统筹", "統籌", "出品", "发行", "發行",
    "混音", "母带", "母帶", "录音", "錄音", "录音师", "錄音師", "混音师", "母带师", "吉他",
    "贝斯", "貝斯", "鼓", "键盘", "鍵盤", "弦乐", "弦樂", "管弦", "萨克斯", "小提琴", "大提琴",
    "和音", "伴唱", "和声编写", "文案", "企划", "企劃", "封面", "mv", "字幕",
    "lyricist", "lyrics by", "lyrics", "composer", "composed by", "composition", "arranger",
    "arranged by", "producer", "produced by", "production", "written by", "written", "mixed by", "mixing",
    "mastered by", "mastering", "recorded by", "recording", "vocal", "vocals", "guitar", "bass", "drums",
    "keyboard", "piano", "strings", "saxophone", "violin", "cello", "chorus", "a&r", "publishing",
    "copyright", "op", "sp",
)

// A label is followed either by a separator character, or by plain whitespace when the label
// contains non-ASCII characters or ends in "by".
private fun separatorAfterLabel(label: String, rest: String): Boolean {
    if (CREDIT_SEPARATOR.containsMatchIn(rest)) return true
    if (!SPACE_THEN_TEXT.containsMatchIn(rest)) return false
    // So "written by X" matches, but "piano solo" does not.
    return NON_ASCII.containsMatchIn(label) || ENDS_WITH_BY.containsMatchIn(label)
}

private fun isCreditLabelled(text: String): Boolean {
    val t = text.lowercase()
    for (label in CREDIT_LABELS) {
        if (!t.startsWith(label)) continue
        val after = text.substring(label.length)
        // A failed prefix doesn't end the search, so "录音师：X" still matches after "录音" fails.
        if (separatorAfterLabel(label, after)) return true
    }
    return false
}

/** Whether a short lyric line is a production credit rather than sung text. */
fun isProductionCreditLine(line: MinimalLyricLine, index: Int): Boolean {
    val clean = line.text.trim()
    // The limit is checked against the char count of the trimmed text.
    if (clean.isEmpty() || clean.length > CREDIT_MAX_GRAPHEMES) return false
    // Trailing punctuation marks sung text, even when the line starts with a label.
    if (LYRIC_ENDING.containsMatchIn(clean)) return false
    // Dropping leading brackets turns "【作曲】X" into "作曲】X", where the closing bracket then counts
    // as the separator.
    val body = clean.replace(LEADING_BRACKETS, "").trim()
    if (isCreditLabelled(body)) return true
    // First line only: a single dash between two short, non-empty parts.
    if (index == 0) {
        // "Artist - Title" gives two parts, but a second dash gives three and fails.
        val parts = clean.split(Regex("\\s*[—–-]\\s*"))
        if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty() &&
            parts[0].length <= 32 && parts[1].length <= 40
        ) return true
    }
    return false
}
