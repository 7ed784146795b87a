/*
 * Holds the latest config, uploaded font, clock and audio objects pushed from the phone, and
 * builds the JSON the rear WebView polls for. update stores new parts and bumps a revision counter
 * when the config changes. snapshot merges these with the native track owner and, when a random
 * visualizer pool is configured, a per-song styled copy of the config. The config and font are
 * included only when the caller's revision differs. All access goes through the class lock, so
 * update and snapshot never interleave.
 */
package io.github.gartarix.tingyu;

import io.github.gartarix.tingyu.coloros.ColorOsLyricBridge;

import org.json.JSONObject;

/** Revisioned, non-blocking state exchange between the phone and rear WebView. */
final class RearLyricsState {
    private static JSONObject config;
    private static JSONObject uploadedFont;
    private static JSONObject clock;
    private static JSONObject audio;
    /**
     * Bumped on every new config and on every change of the random-visualizer choice; pollers
     * compare against it to skip resending config.
     */
    private static int revision;
    /**
     * Cache of the config with the chosen visualizer written in, rebuilt only when styledSource or
     * styleStamp stops matching.
     */
    private static JSONObject styledConfig;
    private static JSONObject styledSource;
    private static String styleStamp = "";

    static synchronized boolean hasConfig() { return config != null; }

    static synchronized void update(JSONObject snapshot) {
        final JSONObject nextConfig = snapshot.optJSONObject("config");
        if (nextConfig != null) {
            config = nextConfig;
            revision++;
            RearHostUpdates.changed();
        }
        // has() is used so that a snapshot carrying a non-object uploadedFont, such as JSON null,
        // clears the stored font. Clock and audio below are only ever replaced, never cleared.
        if (snapshot.has("uploadedFont"))
            uploadedFont = snapshot.optJSONObject("uploadedFont");
        if (snapshot.optJSONObject("clock") != null) clock = snapshot.optJSONObject("clock");
        if (snapshot.optJSONObject("audio") != null) audio = snapshot.optJSONObject("audio");
    }

    /**
     * Any exception while building the JSON yields "{}", so a poll never throws into the WebView
     * client.
     */
    static synchronized String snapshot(int knownRevision) {
        try {
            final JSONObject out = new JSONObject()
                    .put("clock", clock).put("audio", audio);
            final JSONObject owner = RearNativeTrack.snapshot();
            if (owner.length() > 0) {
                // Only a media3-owned track is exposed as the rear track.
                owner.put("lyric", ColorOsLyricBridge.fingerprint(owner.optString("songKey", "")));
                out.put("owner", owner);
                // The owner is always exposed, but track is JSON null unless the owner's engine is
                // media3.
                out.put("track", "media3".equals(owner.optString("engine")) ? owner : JSONObject.NULL);
            }
            JSONObject control = config;
            if (control != null && control.optJSONObject("randomVisualizer") != null) {
                final JSONObject pool = control.optJSONObject("randomVisualizer");
                // The song key comes from playbackSongKey when the stage context is active or the
                // owner has no songKey, otherwise from the owner.
                final String key = "stage".equals(control.optString("activePlaybackContext"))
                        || owner.optString("songKey").isEmpty()
                        ? control.optString("playbackSongKey")
                        : owner.optString("songKey");
                final String selected = RearRandomVisualizer.select(
                        pool, key, control.optString("visualizerMode"));
                final String stamp = pool.toString() + ":" + key + ":" + selected;
                // The stamp catches a new pool, key or selection. The identity check catches a
                // config object replaced by update, whose revision bump already happened there, so
                // only a stamp change bumps the revision here.
                if (!stamp.equals(styleStamp) || styledSource != control) {
                    if (!stamp.equals(styleStamp)) {
                        styleStamp = stamp;
                        revision++;
                    }
                    styledSource = control;
                    styledConfig = new JSONObject(control.toString())
                            .put("visualizerMode", selected)
                            .put("randomVisualizerSongKey", key)
                            .put("randomVisualizerSelectedMode", selected);
                }
                control = styledConfig;
            }
            out.put("revision", revision);
            // A poller that echoes back the current revision gets only clock, audio and track
            // data. Config and font go out only after a change, or when no config exists yet on
            // the caller's side.
            if (knownRevision != revision && control != null) {
                out.put("config", control).put("uploadedFont", uploadedFont);
            }
            return out.toString();
        } catch (Exception ignored) { return "{}"; }
    }
}
