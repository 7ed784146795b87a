/*
 * Dimensions for a quality badge in three size tiers; MICRO sets useIcon false and zeroes iconDp
 * and gap.
 */
package io.github.gartarix.tingyu.minimal.ui

enum class QualityBadgeSize(
  val heightDp: Int,
  val textSize: Int,
  val iconDp: Int,
  val padH: Int,
  val gap: Int,
  val useIcon: Boolean,
) {
  FULL(heightDp = 27, textSize = 10, iconDp = 10, padH = 6, gap = 5, useIcon = true),
  COMPACT(heightDp = 21, textSize = 10, iconDp = 10, padH = 7, gap = 4, useIcon = true),
  MICRO(heightDp = 17, textSize = 9, iconDp = 0, padH = 6, gap = 0, useIcon = false),
}
