package io.github.gartarix.tingyu.diagnostics;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/** Fail-closed sanitizer for diagnostic event fields. */
public final class DiagnosticFields {
    static final int MAX_KEY_CHARS = 32;
    public static final int MAX_VALUE_CHARS = 240;

    private DiagnosticFields() { }

    public static JSONObject sanitize(JSONObject fields) {
        if (fields == null) return null;
        JSONObject out = new JSONObject();
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            String rawKey = keys.next();
            if (rawKey == null || rawKey.isEmpty() || isSensitiveKey(rawKey)) continue;
            Object value = fields.opt(rawKey);
            if (value == null || value == JSONObject.NULL) continue;
            try {
                if (value instanceof Boolean || value instanceof Number) {
                    out.put(limit(rawKey, MAX_KEY_CHARS), value);
                } else if (value instanceof String) {
                    out.put(limit(rawKey, MAX_KEY_CHARS), limit((String) value, MAX_VALUE_CHARS));
                }
            } catch (Exception ignored) { }
        }
        return out;
    }

    public static boolean isSensitiveKey(String key) {
        if (key == null) return true;
        String k = key.toLowerCase(Locale.ROOT);
        return k.contains("token") || k.contains("cookie") || k.contains("password")
                || k.contains("secret") || k.contains("authorization") || k.contains("uin")
                || k.contains("phone") || k.contains("email") || k.contains("lyric")
                || k.contains("path") || k.contains("file") || k.contains("url")
                || k.contains("nickname") || k.contains("account");
    }

    /** Replace NUL characters, trim and cap the length of a single value. */
    public static String limit(String value, int maxValueChars) {
        if (value == null) return "";
        String clean = value.replace('\u0000', ' ').trim();
        if (clean.length() <= maxValueChars) return clean;
        return clean.substring(0, maxValueChars) + "\u2026";
    }
}
