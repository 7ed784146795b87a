package io.github.gartarix.tingyu.resolver;

import io.github.gartarix.tingyu.playback.NativePlaylist;

import org.json.JSONObject;

/**
 * Claims {@code bodian} tracks. The code names no endpoint for this service, so it never
 * resolves natively and the track stays with the page, as with LX scripts.
 */
public final class BodianResolver implements SourceResolver {

    public static BodianResolver fromCredentials() { return new BodianResolver(); }

    @Override public String id() { return "bodian"; }

    @Override public boolean supports(String providerId) { return "bodian".equals(providerId); }

    @Override
    public SourceResolution resolve(NativePlaylist.Track track, String qualityId) {
        return SourceResolution.unsupported("bodian has no native endpoint; it resolves in the WebView");
    }

    /** A top-level field of a JSON object as text; "" when absent, null or unparsable. */
    public static String jsonField(String json, String key) {
        if (json == null || json.isEmpty() || key == null) return "";
        try {
            JSONObject object = new JSONObject(json);
            return object.isNull(key) ? "" : object.optString(key, "");
        } catch (Exception ignored) {
            return "";
        }
    }
}
