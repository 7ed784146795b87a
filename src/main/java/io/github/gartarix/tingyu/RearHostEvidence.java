/*
 * Appends a record to a bounded, newline-separated trace log. A connect request starts a fresh
 * log; otherwise blank lines are dropped and the new record is cut to 900 characters.
 */
package io.github.gartarix.tingyu;

final class RearHostEvidence {
    static String append(String existing, String event, String record) {
        String source = "host/connect-request".equals(event) ? "" : existing;
        StringBuilder bounded = new StringBuilder();
        String[] lines = source.split("\n");
        for (int index = 0; index < lines.length; index++) {
            // Keeps the first 32 and the last 63 earlier lines: with 200 lines, indices 0–31 and
            // 137–199 survive, while 95 lines or fewer are all kept.
            if ((index < 32 || index >= lines.length - 63) && !lines[index].isEmpty()) {
                bounded.append(lines[index]).append('\n');
            }
        }
        bounded.append(record.substring(0, Math.min(record.length(), 900))).append('\n');
        return bounded.toString();
    }

    private RearHostEvidence() {}
}
