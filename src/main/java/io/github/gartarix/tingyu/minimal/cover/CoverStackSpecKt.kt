@file:JvmName("CoverStackSpecKt")

package io.github.gartarix.tingyu.minimal.cover

private const val WAITING_SCALE_RATIO = 0.96f

/** 按 spec 生成 4 个槽位帧, 偏移按 pxPerDp 换算; far 与 lead 同位, 再缩小一档. */
fun buildSlotFrames(spec: CoverStackSpec, pxPerDp: Float): List<SlotFrame> {
    val third = SlotFrame(
        spec.offsetThirdX * pxPerDp, spec.offsetThirdY * pxPerDp,
        spec.scaleThird, spec.rotThird,
    )
    // Far keeps lead's position and shrinks one step, e.g. 0.943 × 0.96 ≈ 0.905.
    val waitingScale = third.scale * WAITING_SCALE_RATIO
    return listOf(
        SlotFrame(0f, 0f, 1f, 0f),                     // 0 stable
        SlotFrame(spec.offsetSecondX * pxPerDp, spec.offsetSecondY * pxPerDp, spec.scaleSecond, spec.rotSecond), // 1 waiting
        third,                                            // 2 lead
        SlotFrame(third.x, third.y, waitingScale, third.rot), // 3 far
    )
}

/** slot → 压暗. 0 稳定顶牌不压暗, 越靠后越暗, 上限 0.34. */
fun dimAt(slot: Float): Float = when {
    // Pieces join without jumps: 0.15 at slot 1, 0.28 at slot 2. For example, slot 1.5 gives
    // 0.215, and slot 3 and above give 0.34.
    slot <= 0f -> 0f
    slot < 1f -> slot * 0.15f            // stable → waiting: 0 → 0.15
    slot < 2f -> 0.15f + (slot - 1f) * 0.13f   // waiting → lead: 0.15 → 0.28
    else -> (0.28f + (slot - 2f) * 0.06f).coerceAtMost(0.34f) // lead → far: 0.28 → 0.34
}

/** 在整数槽与相邻槽之间线性插值, 结果写入 out[0..3] (x, y, scale, rot). */
fun frameAt(frames: List<SlotFrame>, slot: Float, out: FloatArray) {
    // frames must not be empty, because coerceIn throws on the range 0..-1. Out-of-range slots
    // clamp to the end frames.
    val s = slot.coerceIn(0f, (frames.size - 1).toFloat())
    val i = s.toInt().coerceIn(0, frames.size - 1)
    val j = if (i >= frames.size - 1) i else i + 1
    // The last slot has no neighbour, so its frame is copied as is.
    if (i == j) {
        val f = frames[i]
        out[0] = f.x; out[1] = f.y; out[2] = f.scale; out[3] = f.rot
        return
    }
    // The fractional part is the blend, e.g. slot 1.25 is a quarter of the way from waiting to
    // lead. out needs at least 4 elements.
    val t = s - i
    val a = frames[i]
    val b = frames[j]
    out[0] = a.x + (b.x - a.x) * t
    out[1] = a.y + (b.y - a.y) * t
    out[2] = a.scale + (b.scale - a.scale) * t
    out[3] = a.rot + (b.rot - a.rot) * t
}
