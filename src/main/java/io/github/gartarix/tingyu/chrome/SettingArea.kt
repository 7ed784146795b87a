/*
 * Data holder for one setting region: its id, rectangle, content height and an integer offset.
 */
package io.github.gartarix.tingyu.chrome

data class SettingArea(
    val id: String,
    val rect: SettingRect,
    val contentHeight: Float,
    val offset: Int,
)
