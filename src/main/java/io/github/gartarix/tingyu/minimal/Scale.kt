package io.github.gartarix.tingyu.minimal

// 每个图层对应一对浮点取值区间
internal data class Scale(
    val base: Pair<ClosedFloatingPointRange<Float>, ClosedFloatingPointRange<Float>>,
    val primary: Pair<ClosedFloatingPointRange<Float>, ClosedFloatingPointRange<Float>>,
    val secondary: Pair<ClosedFloatingPointRange<Float>, ClosedFloatingPointRange<Float>>,
    val bloom: Pair<ClosedFloatingPointRange<Float>, ClosedFloatingPointRange<Float>>,
    val accent: Pair<ClosedFloatingPointRange<Float>, ClosedFloatingPointRange<Float>>,
)
