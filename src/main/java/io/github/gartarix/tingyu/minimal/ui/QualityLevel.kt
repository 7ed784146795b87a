/*
 * Maps two string vocabularies onto quality tiers. Wire literals are the lowercase case names,
 * while catalog specs use other words, such as lossless for FLAC. STANDARD has no catalog spec,
 * and unknown or null input gives null.
 */
package io.github.gartarix.tingyu.minimal.ui

enum class QualityLevel {
  STANDARD,
  HQ,
  FLAC,
  HIRES,
  MASTER,
  SPATIAL;

  companion object {
    /** 质量字面量 → 等级（未知为 null）。 */
    fun fromWire(value: String?): QualityLevel? = when (value) {
      "spatial" -> SPATIAL
      "master" -> MASTER
      "hires" -> HIRES
      "flac" -> FLAC
      "hq" -> HQ
      "standard" -> STANDARD
      else -> null
    }

    /** 目录规格字符串 → 等级（未知规格为 null）。 */
    fun fromCatalogSpec(spec: String?): QualityLevel? = when (spec) {
      "hires" -> HIRES
      "master" -> MASTER
      "lossless" -> FLAC
      "dolby" -> SPATIAL
      "high" -> HQ
      else -> null
    }
  }
}
