/*
 * Turns the current track into a cover window, then into card lists for the stacked-cover view.
 * Upcoming entries come from playlist lookahead, and the previous one comes from history or else
 * from the queue. buildCards serves both the static stack and drag transitions, which get
 * per-direction slot paths from slotsFor.
 */
package io.github.gartarix.tingyu.minimal.cover

import io.github.gartarix.tingyu.minimal.MinimalQueue
import io.github.gartarix.tingyu.minimal.MinimalTrack
import io.github.gartarix.tingyu.playback.NativePlaylist

/**
 * 从当前曲目解析封面窗口: 后续三张取自 [playlist] 的 lookahead;
 * 前一首优先取播放器历史, 其次取 [queue] 中的上一项, 与当前歌相同时视为没有.
 */
fun resolveCoverWindow(
    track: MinimalTrack,
    playlist: NativePlaylist = NativePlaylist.get(),
    queue: MinimalQueue = MinimalQueue(),
): CoverWindow {
    // A track with no entry gives an empty window before the playlist is consulted.
    val current = CoverEntry.of(track) ?: return CoverWindow()
    val currentKey = current.songKey
    val next = CoverEntry.of(playlist.lookahead(currentKey, 1))
    // The check covers whichever source won: if history returns the current song, there is no
    // previous entry and the queue is not tried.
    val prev = (CoverEntry.of(playlist.previous()) ?: previousFromQueue(queue, currentKey))
        ?.takeIf { it.songKey != currentKey }
    return CoverWindow(
        current,
        next,
        CoverEntry.of(playlist.lookahead(currentKey, 2)),
        CoverEntry.of(playlist.lookahead(currentKey, 3)),
        prev,
        next != null,
        prev != null,
    )
}

/**
 * 在 [queue] 中定位当前歌 (找不到则用 currentIndex), 返回其前一项; 不带封面.
 */
private fun previousFromQueue(queue: MinimalQueue, currentKey: String): CoverEntry? {
    if (queue.isEmpty) return null
    // A key match wins over currentIndex, which is used only when the song is absent.
    val idx = queue.items.indexOfFirst { it.songKey == currentKey }
        .takeIf { it >= 0 }
        ?: queue.currentIndex
    if (idx < 0) return null
    val prev = queue.items.getOrNull(idx - 1) ?: return null
    return CoverEntry(prev.songKey, prev.title, prev.artist, "")
}

/**
 * 拖拽方向 → 槽位序列.
 *
 *   stable 0 | waiting 1 | lead 2 | far 3
 *   NEXT: 顶牌移走, 其余各前进一槽
 *   PREV: 顶牌移入, 其余各后退一槽
 */
fun slotsFor(direction: DragDirection): List<CardSlot> = when (direction) {
    // NEXT pairs (from, to) as 0→0 moving, 1→0, 2→1 and 3→2, with lag growing toward the back.
    DragDirection.NEXT -> listOf(
        CardSlot(0f, 0f, moving = true),
        CardSlot(1f, 0f, moving = false),
        CardSlot(2f, 1f, moving = false, lag = 0.10f),
        CardSlot(3f, 2f, moving = false, lag = 0.22f),
    )
    DragDirection.PREV -> listOf(
        CardSlot(0f, 0f, moving = true),
        CardSlot(0f, 1f, moving = false, lag = 0.08f),
        CardSlot(1f, 2f, moving = false, lag = 0.20f),
        CardSlot(2f, 3f, moving = false, lag = 0.30f),
    )
}

/** 通用 CoverCard 构造 — 静态叠牌与过渡飞行共用. 空项跳过, 重复 songKey 以 #序号 区分 id. */
fun buildCards(
    entries: List<CoverEntry?>,
    slots: List<CardSlot>? = null,
): List<CoverCard> {
    val seen = HashMap<String, Int>(4)
    return entries.mapIndexedNotNull { i, e ->
        if (e == null) return@mapIndexedNotNull null
        val n = seen[e.songKey] ?: 0
        seen[e.songKey] = n + 1
        // Slots are looked up by the original index, nulls included, so a null entry leaves its
        // slot unused.
        val s = slots?.getOrNull(i)
        // For example, entries A, B, A give ids A#0, B#0, A#1; with no slots, a card rests at
        // min(i, 2), so index 3 shares slot 2.
        CoverCard(
            key = "${e.songKey}#$n",
            songKey = e.songKey,
            title = e.title,
            artist = e.artist,
            artwork = e.artwork,
            from = s?.from ?: i.coerceAtMost(2).toFloat(),
            to = s?.to ?: i.coerceAtMost(2).toFloat(),
            moving = s?.moving ?: false,
            lag = s?.lag ?: 0f,
        )
    }
}

/** 静态叠牌. */
fun restCards(window: CoverWindow): List<CoverCard> = buildCards(window.restEntries())

/** 按拖拽方向生成过渡卡片. */
fun transitionCards(
    direction: DragDirection,
    window: CoverWindow,
): List<CoverCard> = buildCards(window.transitionEntries(direction), slotsFor(direction))
