/*
 * Counts web view attach, detach and window draw callbacks. Composition and layer counters are
 * incremented by other code. snapshot reports all of these with device and view state as JSON.
 * When enabled, the experiment mode is read from private preferences once, at construction.
 * configure stores a new mode that only a probe constructed later will read. close removes the
 * listeners that init registered.
 */
package io.github.gartarix.tingyu.chrome

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import org.json.JSONObject

/** Diagnostic counters and graphics experiment mode for the web view. */
class GraphicsProbe(private val web: WebView) {
  val enabled: Boolean = false

  /**
   * Lazy, so preferences are opened only on paths that first check enabled.
   */
  private val prefs: SharedPreferences by lazy {
    web.context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
  }
  /**
   * When enabled and nothing is stored yet, the default "A" is parsed.
   */
  internal val mode: GraphicsProbeMode = if (enabled) {
    GraphicsProbeMode.parse(prefs.getString(PrefMode, "A"))
  } else GraphicsProbeMode.A

  private val startedAt = System.currentTimeMillis()
  private var attached = 0
  private var detached = 0
  private var draws = 0L
  /**
   * Public so that outside code can bump them; SceneLayerDisposal increments layerDisposals.
   */
  var compositions = 0
  var layerMounts = 0
  var layerDisposals = 0

  private val attach = object : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
      attached += 1
    }
    override fun onViewDetachedFromWindow(view: View) {
      detached += 1
    }
  }
  /**
   * A ViewTreeObserver draw callback fires for every draw pass of the whole window, not just this
   * view.
   */
  private val draw = ViewTreeObserver.OnDrawListener { draws += 1 }

  init {
    if (enabled) {
      web.addOnAttachStateChangeListener(attach)
      web.viewTreeObserver.addOnDrawListener(draw)
      // Of all modes, only C_HW changes the layer type.
      if (mode == GraphicsProbeMode.C_HW) web.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }
  }

  /**
   * False only when enabled, in mode B, on route "stage"; for example, mode B on "home" still
   * returns true.
   */
  fun sampleStage(route: String): Boolean =
    !enabled || mode != GraphicsProbeMode.B || route != "stage"

  fun snapshot(route: String, overlay: Boolean): JSONObject =
    JSONObject()
      .put("supported", enabled)
      .put("mode", mode.name)
      .put("startedAt", startedAt)
      .put("appVersion", "1.5.16")
      .put("sdk", Build.VERSION.SDK_INT)
      .put("manufacturer", Build.MANUFACTURER)
      .put("model", Build.MODEL)
      .put("webViewVersion", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WebView.getCurrentWebViewPackage()?.versionName ?: "unknown" else "unknown")
      .put("nativeRoute", route)
      .put("webOverlay", overlay)
      .put("webBackdropSampling", sampleStage(route))
      .put("isolated999", mode != GraphicsProbeMode.C31)
      .put("webLayerType", web.layerType)
      .put("webHardwareAccelerated", web.isHardwareAccelerated)
      .put("webAttached", web.isAttachedToWindow)
      .put("webVisibility", web.visibility)
      .put("webWindowVisibility", web.windowVisibility)
      .put("webAlpha", web.alpha)
      .put("webWidth", web.width)
      .put("webHeight", web.height)
      .put("webHasFocus", web.hasWindowFocus())
      .put("webAttachCount", attached)
      .put("webDetachCount", detached)
      .put("windowOnDrawCount", draws)
      .put("drawCounterScope", "ViewTreeObserver window draw callbacks, not WebView compositor frames")
      .put("compositionCount", compositions)
      .put("logicalIsolationMounts", layerMounts)
      .put("logicalIsolationDisposals", layerDisposals)
      .put("gpuAllocationVisibility", "not observable through public View counters; requires device GPU/Perfetto trace")

  /**
   * Throws IllegalStateException when disabled or when no mode name matches exactly. It also
   * throws when allowed rejects the change. Otherwise it returns commit's synchronous success
   * flag.
   */
  fun configure(target: String): Boolean {
    if (!enabled) error("Graphics diagnostic build required")
    val requested = GraphicsProbeMode.entries.firstOrNull { it.name == target }
      ?: error("Unknown graphics experiment")
    if (!GraphicsProbeMode.allowed(mode, requested)) error("Restore A before changing a different variable")
    return prefs.edit().putString(PrefMode, requested.name).commit()
  }

  /**
   * Returns early when disabled, because init registered nothing in that case.
   */
  fun close() {
    if (!enabled) return
    web.removeOnAttachStateChangeListener(attach)
    // A dead observer cannot take removals, so it is checked first.
    if (web.viewTreeObserver.isAlive) web.viewTreeObserver.removeOnDrawListener(draw)
  }

  private companion object {
    const val PrefsName = "tingyu_graphics_probe_v1"
    const val PrefMode = "mode"
  }
}
