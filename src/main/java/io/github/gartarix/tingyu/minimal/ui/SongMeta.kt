package io.github.gartarix.tingyu.minimal.ui

/** 列表条目元数据：键、标题与艺人。 */
internal data class SongMeta(val key: String, val title: String, val artist: String)
