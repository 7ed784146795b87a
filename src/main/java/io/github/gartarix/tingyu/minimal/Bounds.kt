package io.github.gartarix.tingyu.minimal

/**
 * 色相、饱和度与亮度的约束：`hue` 可为空，`huePull` 默认 0.40f。
 */
internal data class Bounds(
  val hue: Float? = null,
  val huePull: Float = 0.40f,
  val s: ClosedFloatingPointRange<Float>,
  val l: ClosedFloatingPointRange<Float>,
)
