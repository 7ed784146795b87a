/*
 * Holds one song's cover: key, URL, decoded bitmap and extracted colors, with empty defaults for
 * each.
 */
package io.github.gartarix.tingyu.minimal

import android.graphics.Bitmap

data class MinimalArtwork(
  val songKey: String = "",
  val url: String = "",
  val bitmap: Bitmap? = null,
  val colors: CoverColors? = null,
  /** 本曲调色板是否已定案 */
  val settled: Boolean = false,
)
