/*
 * Tracks commands from two sources and accepts only the current owner's. install switches the
 * owner and ignores null. A submit from any other source only increments refused. An accepted
 * submit updates the count, time, text and source that describe formats for diagnostics.
 */
package io.github.gartarix.tingyu;

/**
 * Single writer gate for display-engine commands: only the installed owner
 * may submit, other sources are counted as refused.
 */
final class RearCommandGate {
    enum Source { LEGACY, PLAN_A }

    private Source owner = Source.LEGACY;
    private long issued, refused, lastIssuedAt;
    private String last = "-";
    private Source lastSource = Source.LEGACY;

    void install(Source source) { if (source != null) owner = source; }

    Source owner() { return owner; }

    boolean owns(Source source) { return source == owner; }

    boolean submit(Source source, String command, long now) {
        if (source != owner) { refused++; return false; }
        issued++;
        lastIssuedAt = now;
        last = command;
        lastSource = source;
        return true;
    }

    long issued() { return issued; }

    long refused() { return refused; }

    String last() { return last; }

    String describe(long now) {
        return "engine=" + owner
                + ", commands=" + issued
                + ", refused=" + refused
                + ", last=" + last + "@" + lastSource
                + ", lastAge=" + (lastIssuedAt == 0 ? "-"
                        : Math.max(0L, now - lastIssuedAt) + "ms");
    }

    static final String CLOSE = "close";
    static final String WAKE = "wake";
    static final String RESTORE = "restore";
    static final String YIELD = "yield";
}
