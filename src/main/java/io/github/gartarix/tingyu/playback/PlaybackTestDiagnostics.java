/*
 * Static hooks where initialize, note and error do nothing, and snapshot copies a deque that
 * nothing fills. redact masks URIs, storage paths and credential-like key-value pairs, then
 * shortens the text.
 */
package io.github.gartarix.tingyu.playback;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

/** Diagnostics hooks; recording is disabled and only redaction does work. */
public final class PlaybackTestDiagnostics {
    private static SharedPreferences preferences;
    private static final ArrayDeque<JSONObject> entries = new ArrayDeque<>();

    public static synchronized void initialize(Context context) {}

    public static String redact(String text) {
        if (text == null) return "";
        // Runs in order: URIs, absolute paths under storage roots, whole-line authorization or
        // cookie values, then single token-like values. "token=abc x" becomes "token=[redacted]
        // x".
        String redacted = text.replaceAll("(?i)(https?|file|content)://[^\\s\"'<>]+", "[uri]")
                .replaceAll("/(storage|sdcard|data|mnt)/[^\\s\"'<>]+", "[path]")
                .replaceAll("(?i)(authorization|cookie)\\s*[:=]\\s*[^\\r\\n]+", "$1=[redacted]")
                .replaceAll("(?i)(token|cookie|authorization|password|secret|api[_-]?key)\\s*[:=]\\s*[^\\s,;]+", "$1=[redacted]");
        // Truncates to 360 characters after masking, so the limit counts the masked text.
        return redacted.substring(0, Math.min(360, redacted.length()));
    }

    public static synchronized void note(String name, JSONObject details) {}
    public static synchronized JSONArray snapshot() { return new JSONArray(entries); }
    public static void error(String name, Throwable error) {}
}
