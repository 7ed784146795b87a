/*
 * Constants shared by the app and the host side: broadcast actions derived from one authority, the
 * target package, the descriptor and version that connect checks, the transaction codes sent by
 * transact, and the list of event names the host may report.
 */
package io.github.gartarix.tingyu;

public final class RearHostContract {
    public static final String AUTHORITY = "io.github.gartarix.tingyu.rearhost";
    public static final String TARGET = "com.xiaomi.subscreencenter";
    public static final String PING = AUTHORITY + ".PING";
    public static final String REQUEST = AUTHORITY + ".CONNECT";
    public static final String DESCRIPTOR = AUTHORITY + ".v5";
    public static final String APP = "io.github.gartarix.tingyu";
    public static final int VERSION = 5;
    public static final int SHOW = 1, HIDE = 2, SUSPEND = 3, PROBE = 4;

    private static final String[] EVENTS = {
            "keep-awake", "aod-stage", "card-context", "render-mode", "card-available", "card-state", "card-selected", "card-collapsed", "rendering", "native-card-probe",
            "web-stage", "show-received", "attaching", "blocked", "waiting-launcher",
            "launcher", "page-ready", "drawn", "created", "launch", "ready", "paused", "failed", "user-exit", "released"
    };

    /**
     * Linear, case-sensitive lookup in the event list; null is never known.
     */
    public static boolean knownEvent(String event) {
        if (event == null) return false;
        for (String known : EVENTS) if (known.equals(event)) return true;
        return false;
    }

    private RearHostContract() {}
}
