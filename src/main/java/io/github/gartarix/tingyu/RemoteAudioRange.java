package io.github.gartarix.tingyu;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small HTTP byte-range helper. */
final class RemoteAudioRange {
    /**
     * Return the body length declared by an HTTP Content-Range response header, or -1 unless the
     * entire header is well formed and has end >= start.
     */
    static long bodyLength(String value) {
        if (value == null) return -1L;
        // The whole trimmed value must match; the total may be "*" and is never compared with end.
        // "bytes 0-499/1000" gives 500.
        Matcher match = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+|\\*)").matcher(value.trim());
        if (!match.matches()) return -1L;
        try {
            long start = Long.parseLong(match.group(1));
            long end = Long.parseLong(match.group(2));
            // Over-long digits throw NumberFormatException and overflow throws
            // ArithmeticException; both are caught below and become -1.
            return end >= start ? Math.addExact(Math.subtractExact(end, start), 1L) : -1L;
        } catch (IllegalArgumentException | ArithmeticException ignored) {
            return -1L;
        }
    }

    private RemoteAudioRange() {
    }
}
