package io.github.gartarix.tingyu.playback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure-JVM LRC parsing. Timestamps → (ms, text, translation).
 *
 * <p>Handled:
 * <ul>
 *   <li>Standard {@code [mm:ss.mmm]} / {@code [mm:ss.cc]} / {@code [mm:ss]} timestamps.
 *   <li>A single line carrying several {@code [mm:ss]} tags sharing one text.
 *   <li>Translation rows: a row with the same {@code startMs} as the previous line
 *       but different text fills that line's {@link Line#translation} when it is
 *       still empty; otherwise it is treated as a standalone line.
 *   <li>LRC metadata tags {@code [ti:]} / {@code [ar:]} / {@code [al:]} / {@code [by:]}
 *       are ignored. {@code [offset:]} shifts every parsed timestamp.
 * </ul>
 *
 * <p>Start times in the output never decrease.
 */
public final class LrcParser {

    private LrcParser() {}

    /** Single parsed line with original + (optional) translation. */
    public static final class Line {
        public final long startMs;
        public final String text;
        public String translation = "";

        Line(long startMs, String text) {
            this.startMs = startMs;
            this.text = text;
        }
    }

    /**
     * Minutes take 1 to 3 digits and seconds 1 or 2. The optional fraction after '.' or ':' takes
     * 1 to 3 digits.
     */
    private static final Pattern TIME_TAG = Pattern.compile(
            "\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]"
    );
    private static final Pattern OFFSET_TAG = Pattern.compile(
            "\\[offset\\s*:\\s*([+-]?\\d+)\\]", Pattern.CASE_INSENSITIVE
    );

    /**
     * Parse {@code text}, returning lines with non-decreasing start times and
     * translation rows folded into their original line.
     */
    public static List<Line> parse(String text) {
        if (text == null || text.isEmpty()) return Collections.emptyList();
        // The offset is read once from the whole text and added to every tag, whether the offset
        // tag comes before or after it.
        long offsetMs = readOffset(text);
        List<Line> out = new ArrayList<>();
        long previousStart = -1L;
        String previousText = "";
        // Highest start emitted so far. Each line is stored at no less than this, which keeps
        // output non-decreasing. For example, [00:20][00:10]text stores both copies at 20000.
        long nextAllowedStart = -1L;
        for (String rawLine : text.split("\r?\n")) {
            String line = rawLine == null ? "" : rawLine.trim();
            if (line.isEmpty()) continue;
            Matcher m = TIME_TAG.matcher(line);
            List<Long> timestamps = new ArrayList<>(2);
            int last = 0;
            while (m.find()) {
                timestamps.add(tagToMs(m) + offsetMs);
                // Text after the last tag on the row becomes the content for every tag on that
                // row.
                last = m.end();
            }
            // Rows without a numeric tag are skipped here, including [ti:], [ar:] and similar
            // metadata.
            if (timestamps.isEmpty()) continue; // metadata or free text
            String content = sanitize(line.substring(last));
            for (long ts : timestamps) {
                // An offset can push a tag below zero; it is clamped to 0.
                ts = Math.max(0L, ts);
                if (content.isEmpty()) continue; // empty time-only tag
                // The comparison uses the row's own clamped timestamp, not the possibly raised
                // stored start. A translation still pairs with its line after that line was pushed
                // later.
                if (ts == previousStart && !previousText.isEmpty()
                        && !content.equals(previousText) && !out.isEmpty()) {
                    Line prev = out.get(out.size() - 1);
                    if (prev.translation.isEmpty()) { prev.translation = content; continue; }
                }
                int before = out.size();
                nextAllowedStart = Math.max(ts, nextAllowedStart);
                out.add(new Line(nextAllowedStart, content));
                if (out.size() > before) {
                    previousStart = ts;
                    previousText = content;
                }
            }
        }
        return out;
    }

    /**
     * The fraction is scaled by its digit count. [01:02.5] gives 62500, [01:02.25] gives 62250,
     * and [01:02.250] gives 62250.
     */
    private static long tagToMs(Matcher m) {
        int min = parseInt(m.group(1));
        int sec = parseInt(m.group(2));
        String frac = m.group(3);
        int fracMs = 0;
        if (frac != null && !frac.isEmpty()) {
            fracMs = parseInt(frac);
            if (frac.length() == 1) fracMs *= 100;
            else if (frac.length() == 2) fracMs *= 10;
        }
        return min * 60_000L + sec * 1_000L + fracMs;
    }

    private static long readOffset(String text) {
        Matcher m = OFFSET_TAG.matcher(text);
        // Only the first offset tag counts. A value too large for a long yields 0.
        if (!m.find()) return 0L;
        try {
            return Long.parseLong(m.group(1));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    private static int parseInt(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException ignored) { return 0; }
    }

    /** Replace line breaks and tabs with spaces and drop other control characters from one LRC row. */
    static String sanitize(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Line breaks and tabs become spaces. Other chars below 0x20, and DEL, are removed.
            if (c == '\r' || c == '\n' || c == '\t') out.append(' ');
            else if (c >= 0x20 && c != 0x7F) out.append(c);
        }
        return out.toString().trim();
    }
}
