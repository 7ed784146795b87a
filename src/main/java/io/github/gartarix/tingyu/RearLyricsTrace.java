/*
 * Keeps a rolling text log of lock and host events in shared preferences, each line stamped with
 * uptime, keyguard state, main and rear display power and Shizuku reachability. Host events are
 * also folded into a separate evidence entry through RearHostEvidence. Every failure inside record
 * is swallowed. read joins both entries into one report.
 */
package io.github.gartarix.tingyu;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import rikka.shizuku.Shizuku;

/** Small persistent evidence log; failure to write it must never affect the lock flow. */
public final class RearLyricsTrace {
    private static final String PREFS = "rear_lyrics";
    private static final String KEY = "lock_trace";
    private static final String HOST_KEY = "host_evidence";
    /**
     * Only the newest 40 lines of the main trace are kept.
     */
    private static final int LIMIT = 40;

    public static synchronized void record(Context context, String event, String detail) {
        try {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            final KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            final int rearDisplayId = RearLyricsCoordinator.findRearDisplayId(context);
            final String sample = SystemClock.elapsedRealtime() + " " + event
                    + " locked=" + (km != null && km.isKeyguardLocked())
                    + " mainPower=" + RearLyricsLauncher.displayState(context, 0)
                    + " rearPower=" + RearLyricsLauncher.displayState(context, rearDisplayId)
                    + " shizuku=" + Shizuku.pingBinder()
                    + " " + detail;
            // Splitting drops the trailing empty string, so with 41 lines after appending, the
            // loop starts at index 1 and the oldest line falls off.
            final String[] lines = (prefs.getString(KEY, "") + sample + "\n").split("\n");
            final StringBuilder bounded = new StringBuilder();
            for (int i = Math.max(0, lines.length - LIMIT); i < lines.length; i++)
                bounded.append(lines[i]).append('\n');
            prefs.edit().putString(KEY, bounded.toString()).apply();
            // Only events prefixed "host/" or "host-" are copied into the host evidence entry.
            if (event.startsWith("host/") || event.startsWith("host-")
                    || "host-disconnected".equals(event)) {
                prefs.edit().putString(HOST_KEY,
                        RearHostEvidence.append(prefs.getString(HOST_KEY, ""), event, sample)).apply();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike record, this lets any exception from preferences reach the caller.
     */
    static String read(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getString(KEY, "") + "\nDedicated host startup evidence:\n"
                + prefs.getString(HOST_KEY, "");
    }
}
