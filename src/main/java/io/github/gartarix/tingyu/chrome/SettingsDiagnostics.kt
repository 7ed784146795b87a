/*
 * Emits settings trace events as JSON only when navigation timing or debug logging for the
 * TingyuSettings tag is enabled, sending each event to both NavigationTiming.detail and logcat.
 */
package io.github.gartarix.tingyu.chrome

import android.util.Log
import androidx.compose.runtime.staticCompositionLocalOf
import org.json.JSONObject

internal val LocalSettingsTraceIdentity = staticCompositionLocalOf { SettingsTraceIdentity() }

internal fun settingsTrace(phase: String, vararg fields: Pair<String, Any?>) {
    val enabled = NavigationTiming.enabled() || Log.isLoggable("TingyuSettings", Log.DEBUG)
    if (!enabled) return
    val data = JSONObject()
        .put("phase", phase)
        .put("at", NavigationTiming.epochNow())
        .put("gesture", NavigationTiming.gestureId())
    // Null values are stored as JSONObject.NULL so the key still appears in the event.
    fields.forEach { (key, value) -> data.put(key, value ?: JSONObject.NULL) }
    NavigationTiming.detail("settings:$phase", data)
    Log.d("TingyuSettings", data.toString())
}
