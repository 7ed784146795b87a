/*
 * Builds the track shown for a key by taking each field from the first source that matches that
 * key. The order is the media3 engine snapshot (only when its key equals the requested one), then
 * the bridge frame (only when its track key matches), then the catalog entry, then an empty value.
 */
package io.github.gartarix.tingyu.minimal

import io.github.gartarix.tingyu.playback.NativePlaylist
import org.json.JSONObject

internal fun identitySafeTrack(
    key: String,
    engine: String,
    nativeKey: String,
    native: JSONObject,
    bridge: MinimalBridgeFrame?,
    catalogTrack: NativePlaylist.Track?,
): MinimalTrack {
    // A blank key is never current for either source, so an empty key uses only the catalog or the
    // defaults.
    val nativeCurrent = engine == "media3" && nativeKey == key && key.isNotEmpty()
    val bridgeCurrent = bridge != null && bridge.trackKey == key && key.isNotEmpty()
    return MinimalTrack(
        key = key,
        title = native.optString("title", "").takeIf { nativeCurrent && it.isNotEmpty() }
            ?: bridge?.takeIf { bridgeCurrent }?.title?.ifBlank { null }
            ?: catalogTrack?.title?.ifBlank { null }
            ?: "",
        artist = native.optString("artist", "").takeIf { nativeCurrent && it.isNotEmpty() }
            ?: bridge?.takeIf { bridgeCurrent }?.artist?.ifBlank { null }
            ?: catalogTrack?.artist?.ifBlank { null }
            ?: "",
        album = bridge?.takeIf { bridgeCurrent }?.album?.ifBlank { null }
            ?: catalogTrack?.album?.ifBlank { null }
            ?: "",
        artwork = catalogTrack?.artwork?.ifBlank { null }
            ?: bridge?.takeIf { bridgeCurrent }?.cover?.ifBlank { null }
            ?: "",
        durationMs = native.optLong("durationMs", 0L).takeIf { nativeCurrent && it > 0L }
            ?: (bridge?.takeIf { bridgeCurrent }?.durationSec ?: 0.0)
                .takeIf { it > 0.0 }?.times(1000.0)?.toLong()?.takeIf { it > 0L }
            ?: catalogTrack?.durationMs?.takeIf { it > 0L }
            ?: 0L,
    )
}
