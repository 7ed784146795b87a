/*
 * Keeps a bounded log of playback events in SharedPreferences, split into critical and routine
 * lanes held by DiagnosticLanes. initialize must run first: it loads both lanes trimmed to their
 * caps, increments a per-process epoch and records a process-start entry. Until then note does
 * nothing. Critical entries are saved synchronously and forwarded to DiagnosticLog, while routine
 * entries are saved asynchronously. The snapshot methods merge or copy the lanes.
 */
package io.github.gartarix.tingyu.playback;

import android.content.Context;
import android.content.SharedPreferences;

import io.github.gartarix.tingyu.diagnostics.DiagnosticLog;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persisted rolling log of playback events, kept in critical and routine lanes. */
public final class PlaybackDiagnostics {
    private static final int MAX_CRITICAL = 140;
    private static final int MAX_ROUTINE = 40;
    private static final String PREFS_NAME = "tingyu_playback_diagnostics";
    private static final String KEY_CRITICAL = "critical";
    private static final String KEY_ROUTINE = "routine";
    private static final String KEY_EPOCH = "epoch";

    private static SharedPreferences prefs;
    private static DiagnosticLanes lanes;
    private static int epoch;
    private static Context appContext;

    private PlaybackDiagnostics() {}

    /** Application context captured at initialization, or null. */
    public static Context contextOrNull() {
        return appContext;
    }

    /**
     * The context is refreshed on every call, but preferences, lanes and epoch load only on the
     * first call with a non-null context.
     */
    public static synchronized void initialize(Context context) {
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            appContext = applicationContext == null ? context : applicationContext;
        }
        if (prefs != null) return;
        Context applicationContext = context == null ? null : context.getApplicationContext();
        if (applicationContext == null && context == null) return;
        Context target = applicationContext != null ? applicationContext : context;
        prefs = target.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        lanes = new DiagnosticLanes(load(KEY_CRITICAL, MAX_CRITICAL), load(KEY_ROUTINE, MAX_ROUTINE));
        // Counts initializations across process starts: a stored 4 becomes 5 and is saved back.
        epoch = prefs.getInt(KEY_EPOCH, 0) + 1;
        prefs.edit().putInt(KEY_EPOCH, epoch).apply();
        try {
            lanes.record("process-start", new JSONObject().put("epoch", epoch));
            persistCritical();
        } catch (Exception ignored) { }
    }

    public static synchronized void note(String event, JSONObject detail) {
        if (prefs == null || lanes == null) return;
        // Routine entries are saved with apply; all others go through persistCritical and are also
        // sent to DiagnosticLog.
        boolean routine = DiagnosticLanes.isRoutine(event);
        lanes.record(event, detail);
        try {
            if (routine) prefs.edit().putString(KEY_ROUTINE, lanes.routine().toString()).apply();
            else persistCritical();
        } catch (Exception ignored) { }
        if (!routine) {
            DiagnosticLog.event("playback", levelFor(event), event, null, detail);
        }
    }

    /**
     * Any event containing error, fail, blocked, give-up or refused, ignoring case, is a warning,
     * e.g. "Upload-FAILED" matches fail. Null and everything else are info.
     */
    private static String levelFor(String event) {
        if (event == null) return "info";
        String normalized = event.toLowerCase(Locale.ROOT);
        if (normalized.contains("error")
                || normalized.contains("fail")
                || normalized.contains("blocked")
                || normalized.contains("give-up")
                || normalized.contains("refused")) {
            return "warn";
        }
        return "info";
    }

    public static synchronized org.json.JSONArray snapshot() {
        JSONArray critical = lanes == null ? null : lanes.critical();
        JSONArray routine = lanes == null ? null : lanes.routine();
        return merge(critical, routine);
    }

    public static synchronized org.json.JSONArray snapshotCritical() {
        return copy(lanes == null ? null : lanes.critical());
    }

    public static synchronized org.json.JSONArray snapshotRoutine() {
        return copy(lanes == null ? null : lanes.routine());
    }

    public static synchronized int epoch() {
        return epoch;
    }

    public static synchronized void clear() {
        // Only entries are cleared, in memory and in storage; the epoch and the loaded preferences
        // remain.
        lanes = new DiagnosticLanes();
        if (prefs != null) {
            prefs.edit().putString(KEY_CRITICAL, "[]").putString(KEY_ROUTINE, "[]").apply();
        }
    }

    public static String anonKey(String value) {
        // Hex of String.hashCode, e.g. "a" gives "61"; null and empty input give an empty string.
        return value == null || value.isEmpty() ? "" : Integer.toHexString(value.hashCode());
    }

    private static JSONArray load(String key, int max) {
        try {
            // Drops the oldest entries from the front until the lane fits its cap; unparsable data
            // yields an empty lane.
            JSONArray source = new JSONArray(prefs.getString(key, "[]"));
            while (source.length() > max) source.remove(0);
            return source;
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private static void persistCritical() {
        if (prefs == null || lanes == null) return;
        try {
            // commit blocks until written; if it throws, the write is retried with asynchronous
            // apply.
            prefs.edit().putString(KEY_CRITICAL, lanes.critical().toString()).commit();
        } catch (Exception ignored) {
            try {
                prefs.edit().putString(KEY_CRITICAL, lanes.critical().toString()).apply();
            } catch (Exception ignoredToo) { }
        }
    }

    private static JSONArray copy(JSONArray source) {
        if (source == null) return new JSONArray();
        try {
            // Round-tripping through text gives a deep copy the caller can change without touching
            // the lanes.
            return new JSONArray(source.toString());
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Two-way merge by each entry's at value, which assumes each lane is already in time order.
     * Ties favor critical, a missing at counts as 0, and any failure returns only a copy of
     * critical.
     */
    private static JSONArray merge(JSONArray critical, JSONArray routine) {
        if (critical == null) return copy(routine);
        if (routine == null) return copy(critical);
        JSONArray result = new JSONArray();
        try {
            int c = 0, r = 0;
            while (c < critical.length() && r < routine.length()) {
                JSONObject left = critical.optJSONObject(c);
                JSONObject right = routine.optJSONObject(r);
                if (left.optLong("at", 0) <= right.optLong("at", 0)) {
                    result.put(critical.get(c++));
                } else {
                    result.put(routine.get(r++));
                }
            }
            while (c < critical.length()) result.put(critical.get(c++));
            while (r < routine.length()) result.put(routine.get(r++));
        } catch (Exception ignored) {
            return copy(critical);
        }
        return result;
    }
}
