package io.github.gartarix.tingyu.minimal.cover

/**
 * 封面栈里**一张**卡动画状态的纯数据镜像（不持有任何 Android 类型）。
 *
 * @property from 本帧起点 x（px）。
 * @property to 本帧终点 x（px）。
 * @property moving 本帧是否正在飞行。
 * @property lag 滞后量（px），默认 0。
 */
data class CardSlot(
    val from: Float,
    val to: Float,
    val moving: Boolean,
    val lag: Float = 0f,
)
