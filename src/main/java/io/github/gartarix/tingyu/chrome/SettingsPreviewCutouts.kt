/*
 * Keeps preview rectangles by id in a snapshot-state map, so composition or drawing that reads it
 * reacts when entries are added, replaced or removed. path merges every entry into one Path
 * relative to the given origin.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation

/**
 * 按 id 登记各预览区域的当前矩形,并合成为一个镂空 Path。
 */
internal class SettingsPreviewCutouts {
    private val holes = mutableStateMapOf<String, Pair<Rect, Rect>>()

    /** [bounds] 是整个图片区域,[visible] 是裁剪后的可见图片区域。 */
    fun update(id: String, bounds: Rect, visible: Rect) { holes[id] = bounds to visible }
    fun remove(id: String) { holes.remove(id) }

    /** 返回相对 (originX, originY) 的 Path;没有登记项时返回 null。 */
    fun path(originX: Float, originY: Float, radius: Float): Path? {
        if (holes.isEmpty()) return null
        return Path().apply {
            // Each hole is the full bounds rounded by radius, intersected with the visible rect,
            // so only corners inside the visible part stay rounded. Entries with an empty visible
            // area are skipped, which can leave an empty but non-null Path.
            holes.values.forEach { (bounds, visible) ->
                if (!(visible.width > 0f && visible.height > 0f)) return@forEach
                val background = Path().apply {
                    addRoundRect(RoundRect(bounds.translate(-originX, -originY), radius, radius))
                }
                val region = Path().apply { addRect(visible.translate(-originX, -originY)) }
                addPath(Path.combine(PathOperation.Intersect, background, region))
            }
        }
    }
}
