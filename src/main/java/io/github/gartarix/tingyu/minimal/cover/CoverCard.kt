package io.github.gartarix.tingyu.minimal.cover

/**
 * 封面栈里"一张卡"的渲染输入（纯数据，零 Android 依赖）。
 *
 * @property key 稳定身份键。
 * @property songKey 封面取图键。
 * @property title 本卡歌题。
 * @property artist 本卡艺人。
 * @property artwork 封面 URL。
 * @property from 本卡左边缘起点绝对 x（px）。
 * @property to 本卡左边缘终点绝对 x（px）。
 * @property moving 本卡是否正在飞行，默认 false。
 * @property lag 滞后量（px），默认 0。
 */
data class CoverCard(
    val key: String,
    val songKey: String,
    val title: String,
    val artist: String,
    val artwork: String,
    val from: Float,
    val to: Float,
    val moving: Boolean = false,
    val lag: Float = 0f,
)
