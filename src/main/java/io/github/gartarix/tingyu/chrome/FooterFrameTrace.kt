/*
 * Builds a JSON snapshot of a footer's id, session, rect and root size, and hands it to
 * StartupTrace under a seed or live label, but only when tracing is enabled.
 */
package io.github.gartarix.tingyu.chrome

import org.json.JSONObject

/** footer 逐帧诊断：StartupTrace 开启时记录 footer 的位置与尺寸。 */
internal fun footerFrameTrace(
    live: ChromeSurface?,
    id: String,
    surface: ChromeSurface,
    rect: ChromeRect,
    safeBottom: Float,
    width: Float,
    height: Float,
) {
    // live 为空时记为 seed 帧，否则记为 live 帧。
    val label = if (live == null) "footer-seed-frame" else "footer-live-frame"
    if (StartupTrace.enabled()) {
        val json = JSONObject()
        // If a put throws, the partly filled object is still recorded rather than dropped.
        try {
            json.put("id", id)
            json.put("session", surface.session)
            json.put("top", rect.top)
            json.put("height", rect.height)
            json.put("alpha", rect.alpha)
            json.put("safeBottom", safeBottom)
            // Root size is packed into one string, e.g. width 1080.0 and height 2400.0 give
            // "1080.0x2400.0".
            json.put("root", "${width}x${height}")
        } catch (e: Throwable) {
        }
        StartupTrace.record(label, json)
    }
}
