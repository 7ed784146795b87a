/*
 * Optionally rewrites lyric text through a one-to-one character table read from a raw resource,
 * controlled by a rule stored in the app's shared preferences. Callers pass either raw LRC text or
 * a lyric-info JSON string, and both paths read the stored rule on every call and return the input
 * untouched unless it is T2S. The table is loaded lazily once per process and shared through a
 * volatile field. The lock that guards that load also serializes rule writes.
 */
package io.github.gartarix.tingyu.playback;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import io.github.gartarix.tingyu.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class LyricVariantConverter {
    public enum Rule {
        OFF("off"), T2S("t2s");
        public final String id;
        Rule(String id) { this.id = id; }
        /**
         * Any value other than t2s (case-insensitive), including null, maps to OFF, so an unknown
         * stored value falls back to no conversion.
         */
        public static Rule of(String raw) { return "t2s".equalsIgnoreCase(raw) ? T2S : OFF; }
    }

    /**
     * Guards both the one-time table load and the read-then-write in setRule.
     */
    private static final Object LOCK = new Object();
    /**
     * Published once and never replaced, so later readers skip the lock entirely.
     */
    private static volatile Map<String, String> t2sMap;

    private LyricVariantConverter() {}

    public static Rule currentRule(Context ctx) {
        // Any failure while reading preferences is reported as OFF rather than thrown.
        try { return Rule.of(prefs(ctx).getString("variantRule", "off")); }
        catch (Throwable ignored) { return Rule.OFF; }
    }

    /**
     * Returns true only when the stored id actually changes. For example, a stored "off" with raw
     * "T2S" gives true, and a second identical call gives false. apply() writes to disk later, but
     * the in-memory value read under the lock already reflects it.
     */
    public static boolean setRule(Context ctx, String raw) {
        Rule next = Rule.of(raw);
        synchronized (LOCK) {
            String before = prefs(ctx).getString("variantRule", "off");
            prefs(ctx).edit().putString("variantRule", next.id).apply();
            return !before.equals(next.id);
        }
    }

    /**
     * Always goes through the application context, so any Context passed in reaches the same
     * preference file.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("unified-lyrics", Context.MODE_PRIVATE);
    }

    public static String convertLrcText(Context ctx, String text) {
        if (currentRule(ctx) != Rule.T2S || text == null || text.isEmpty()) return text;
        return convert(ctx, text);
    }

    /**
     * Converts only the lyric and translationLyric fields, skipping any that are missing or empty.
     * If neither changes, or parsing fails, the original string is returned as is, so its
     * formatting and field order are kept.
     */
    public static String convertLyricInfoJson(Context ctx, String json) {
        if (currentRule(ctx) != Rule.T2S || json == null || json.isEmpty()) return json;
        try {
            JSONObject root = new JSONObject(json);
            boolean changed = false;
            String lyric = root.optString("lyric", null);
            if (lyric != null && !lyric.isEmpty()) {
                String converted = convert(ctx, lyric);
                if (!converted.equals(lyric)) { root.put("lyric", converted); changed = true; }
            }
            if (root.has("translationLyric")) {
                String translation = root.optString("translationLyric", "");
                if (!translation.isEmpty()) {
                    String converted = convert(ctx, translation);
                    if (!converted.equals(translation)) { root.put("translationLyric", converted); changed = true; }
                }
            }
            return changed ? root.toString() : json;
        } catch (Throwable ignored) {
            return json;
        }
    }

    static String convert(Context ctx, String text) { return convert(text, loadMap(ctx)); }

    /**
     * Copies lazily: nothing is allocated until the first hit, and the same input object is
     * returned when no char maps. Lookup is one char at a time. Example: text "ab" with map {b→c}:
     * i=0 misses, i=1 hits, "a" then "c" are appended, copied becomes 2, and the result is "ac".
     */
    static String convert(String text, Map<String, String> map) {
        if (map == null || map.isEmpty() || text == null || text.isEmpty()) return text;
        StringBuilder out = null;
        int copied = 0;
        for (int i = 0, n = text.length(); i < n; i++) {
            String from = text.substring(i, i + 1);
            String to = map.get(from);
            if (to == null) continue;
            if (out == null) out = new StringBuilder(n);
            // Flush the unmapped run since the last replacement, then append the replacement.
            out.append(text, copied, i).append(to);
            copied = i + 1;
        }
        return out == null ? text : out.append(text, copied, text.length()).toString();
    }

    /**
     * Double-checked lazy load: the fast path reads the volatile once, and the locked path checks
     * again so only one thread parses the resource.
     */
    private static Map<String, String> loadMap(Context ctx) {
        Map<String, String> map = t2sMap;
        if (map != null) return map;
        synchronized (LOCK) {
            if ((map = t2sMap) != null) return map;
            map = new HashMap<>(4096);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                ctx.getResources().openRawResource(R.raw.lyric_t2s_pairs), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    // A tab takes precedence over a space as the separator. After trim a separator
                    // can't be first, so cut is either -1 or positive.
                    int tab = line.indexOf('\t'), space = line.indexOf(' ');
                    int cut = tab >= 0 ? tab : space;
                    String from, to;
                    if (cut > 0) {
                        from = line.substring(0, cut);
                        to = line.substring(cut + 1).trim();
                    } else {
                        // With no separator, an even-length line is split into equal halves, so a
                        // 2-char line maps its first char to its second; odd lengths are skipped.
                        if (line.length() % 2 != 0) continue;
                        int half = line.length() / 2;
                        from = line.substring(0, half);
                        to = line.substring(half);
                    }
                    if (!from.isEmpty() && !to.isEmpty()) map.put(from, to);
                }
            } catch (IOException | Resources.NotFoundException ignored) {}
            t2sMap = map;
            return map;
        }
    }
}
