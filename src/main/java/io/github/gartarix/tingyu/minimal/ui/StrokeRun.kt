package io.github.gartarix.tingyu.minimal.ui

/** 描边矢量图标的一组路径：width 为描边宽度，paths 为 SVG path 数据列表。 */
data class StrokeRun(val width: Float, val paths: List<String>)
