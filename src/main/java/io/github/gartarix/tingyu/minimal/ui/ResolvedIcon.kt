/*
 * Parses a PlayerIcon's SVG path strings into Compose paths once, when constructed.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser

/** 一套图标的已解析绘制路径：fill 的各段与 stroke 每组（宽度, 路径）都预先解析为 [Path]。 */
internal class ResolvedIcon(icon: PlayerIcon) {
    val fill: List<Path> = icon.fill.map { PathParser().parsePathString(it).toPath() }
    /**
     * Each run keeps its stroke width paired with its own parsed paths, in order.
     */
    val stroke: List<Pair<Float, List<Path>>> = icon.stroke.map { run ->
        run.width to run.paths.map { PathParser().parsePathString(it).toPath() }
    }
}
