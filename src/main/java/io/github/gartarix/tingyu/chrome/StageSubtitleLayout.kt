/*
 * Packs the stage subtitle geometry into JSON, with bottom offsets for shown and hidden controls
 * and an animation duration.
 */
package io.github.gartarix.tingyu.chrome

import org.json.JSONObject

internal const val STAGE_CONTROLS_MOTION_MS = 240

/**
 * shownBottom sits 4 above the controls' top edge, so height 800 with rect.top 700 gives 104.
 * Reduced motion sets the duration to 0 instead of 240 ms.
 */
internal fun stageSubtitleLayout(
    width: Float,
    height: Float,
    safeBottom: Float,
    rect: ChromeRect,
    shown: Boolean,
    reduced: Boolean,
): JSONObject = JSONObject()
    .put("width", width)
    .put("height", height)
    .put("safeBottom", safeBottom)
    .put("shown", shown)
    .put("shownBottom", height - rect.top + 4f)
    .put("hiddenBottom", safeBottom + 4f)
    .put("durationMs", if (reduced) 0 else STAGE_CONTROLS_MOTION_MS)
