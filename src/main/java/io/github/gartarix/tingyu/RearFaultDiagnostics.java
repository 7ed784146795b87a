/*
 * Records snapshots of the phone's lock, display and rear-window state as one-line JSON entries,
 * so failures on the rear lock screen can be inspected later. onLockChanged schedules delayed
 * captures when the lock state flips, and captureNow records on demand. Each capture runs
 * snapshot, then stores the line twice: append keeps a trimmed ring in shared preferences, and
 * mirror appends it to a text file in the app's external files directory. read, count and clear
 * work on the preference ring only, and all storage errors are swallowed so diagnostics cannot
 * break the caller.
 */
package io.github.gartarix.tingyu;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;

/** Phone-side ring diagnostics for rear lock-screen failures. */
final class RearFaultDiagnostics {
    private static final String PREFS = "rear_fault";
    private static final String KEY_ENTRIES = "entries";
    /**
     * Upper bound on lines kept in the preference ring; older lines are dropped first.
     */
    static final int MAX_ENTRIES = 96;
    private static final String DIR = "rear-fault";

    /**
     * Delays for the captures after a lock: immediately, after 5 s and after 60 s. An unlock uses
     * a single immediate capture.
     */
    static final long[] LOCK_OFFSETS_MS = {0, 5000, 60000};
    /**
     * Runnables still queued on the handler, kept so the next lock change can cancel them.
     */
    private static final List<Runnable> pending = new ArrayList<>();
    private static volatile Boolean lastLocked;
    private static volatile Supplier<String> detailSupplier;

    private RearFaultDiagnostics() {}

    static void bind(Supplier<String> supplier) { detailSupplier = supplier; }

    /**
     * Reads the volatile field once so the null check and the call use the same supplier. A
     * missing supplier or one that throws gives null.
     */
    private static String detail() {
        Supplier<String> supplier = detailSupplier;
        if (supplier == null) return null;
        try { return supplier.get(); } catch (Throwable ignored) { return null; }
    }

    /**
     * Repeated reports of the same lock state are ignored. A flip cancels captures still queued
     * from the previous state and schedules new ones, so locking gives stages "lock+0s", "lock+5s"
     * and "lock+60s".
     */
    static void onLockChanged(Context context, Handler handler, boolean locked) {
        Boolean previous = lastLocked;
        if (previous != null && previous == locked) return;
        lastLocked = locked;
        for (Runnable runnable : pending) handler.removeCallbacks(runnable);
        pending.clear();
        for (long delay : locked ? LOCK_OFFSETS_MS : new long[] {0}) {
            String stage = (locked ? "lock+" : "unlock+") + (delay / 1000) + "s";
            // The state is checked again when the runnable runs, so a capture is skipped if the
            // lock state has flipped since it was posted.
            Runnable runnable = () -> { if (lastLocked != null && lastLocked == locked) capture(context, stage, detail()); };
            pending.add(runnable);
            handler.postDelayed(runnable, delay);
        }
    }

    /**
     * An empty or null trigger is labelled "manual", and a null detail falls back to the bound
     * supplier.
     */
    static void captureNow(Context context, String trigger, String detail) {
        capture(context, trigger == null || trigger.isEmpty() ? "manual" : trigger,
                detail == null ? detail() : detail);
    }

    /**
     * Uses the application context so the stored entry does not depend on the caller's lifetime.
     * Any failure drops the capture silently.
     */
    static void capture(Context context, String trigger, String detail) {
        try {
            if (context == null) return;
            Context app = context.getApplicationContext();
            JSONObject root = snapshot(app, trigger, detail);
            append(app, root.toString());
            mirror(app, root.toString());
        } catch (Throwable ignored) { }
    }

    /**
     * Builds the record from both clocks, the keyguard, both display states and the rear window's
     * status, plus the last four lines of the trace log.
     */
    private static JSONObject snapshot(Context context, String trigger, String detail) throws Exception {
        JSONObject j = new JSONObject();
        long uptime = SystemClock.elapsedRealtime();
        j.put("t", System.currentTimeMillis());
        j.put("up", uptime);
        j.put("trigger", trigger);
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        j.put("locked", keyguard != null && keyguard.isKeyguardLocked());
        j.put("main", stateName(RearLyricsLauncher.displayState(context, Display.DEFAULT_DISPLAY)));
        int rear = RearLyricsCoordinator.findRearDisplayId(context);
        // A negative id means no rear display was found. Its state is then reported as unknown,
        // and the window checks below report false without querying.
        int rearState = rear < 0 ? Display.STATE_UNKNOWN
                : RearLyricsLauncher.displayState(context, rear);
        j.put("rearId", rear);
        j.put("rear", stateName(rearState));
        RearLyricsActivity.WindowState window = RearLyricsActivity.windowState();
        j.put("window", window == null ? JSONObject.NULL : window.toString());
        j.put("attached", rear >= 0 && RearLyricsActivity.attachedWindowOnDisplay(rear) != null);
        j.put("showing", rear >= 0 && RearLyricsActivity.isShowingOnDisplay(rear));
        String session = RearLyricsActivity.currentSession();
        // The session string is written only as the hex of its hash code, or "-" when empty.
        j.put("session", session.isEmpty() ? "-" : Integer.toHexString(session.hashCode()));
        j.put("cameraYield", RearLyricsActivity.isYieldingToCamera());
        j.put("wake", RearLyricsLauncher.lastWake());
        j.put("trace", tail(RearLyricsTrace.read(context), 4));
        // Optional detail from the caller or the bound supplier; omitted when empty.
        if (detail != null && !detail.isEmpty()) j.put("detail", detail);
        return j;
    }

    /**
     * Values outside the listed constants come out as "state-" plus the number, so unexpected
     * states remain visible.
     */
    static String stateName(int state) {
        switch (state) {
            case Display.STATE_ON: return "on";
            case Display.STATE_OFF: return "off";
            case Display.STATE_DOZE: return "doze";
            case Display.STATE_DOZE_SUSPEND: return "doze-suspend";
            case Display.STATE_VR: return "vr";
            case Display.STATE_UNKNOWN: return "unknown";
            default: return "state-" + state;
        }
    }

    /**
     * Keeps the last count lines joined by " | " so the result stays on one line. With six lines
     * and count 4, output starts at index 2.
     */
    private static String tail(String text, int count) {
        if (text == null || text.isEmpty()) return "";
        String[] lines = text.split("\n");
        StringBuilder result = new StringBuilder();
        for (int i = Math.max(0, lines.length - count); i < lines.length; i++) {
            if (result.length() > 0) result.append(" | ");
            result.append(lines[i]);
        }
        return result.toString();
    }

    /**
     * Synchronized so two captures cannot both read the old string and overwrite each other's
     * entry. Entries are split on newlines; JSON serialization escapes newlines inside values, so
     * each entry stays on one line. Example: 96 stored lines plus one new line make 97, so copying
     * starts at index 1 and keeps the newest 96.
     */
    private static synchronized void append(Context context, String entry) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String current = prefs.getString(KEY_ENTRIES, "");
            String next = current.isEmpty() ? entry : current + "\n" + entry;
            String[] lines = next.split("\n");
            if (lines.length > MAX_ENTRIES) {
                StringBuilder trimmed = new StringBuilder();
                for (int i = lines.length - MAX_ENTRIES; i < lines.length; i++) {
                    if (trimmed.length() > 0) trimmed.append('\n');
                    trimmed.append(lines[i]);
                }
                next = trimmed.toString();
            }
            prefs.edit().putString(KEY_ENTRIES, next).apply();
        } catch (Throwable ignored) { }
    }

    /**
     * Appends to the latest file. Once that file exceeds 256 KiB it is deleted and restarted by
     * this same append. When more than MAX_MIRROR_FILES names match the pattern, the oldest by
     * modification time are deleted, except the latest file.
     */
    private static void mirror(Context context, String line) {
        try {
            File dir = context.getExternalFilesDir(DIR);
            if (dir == null || (!dir.exists() && !dir.mkdirs())) return;
            File latest = new File(dir, "rear-fault-latest.txt");
            if (latest.length() > 256 * 1024 && !latest.delete()) return;
            try (FileOutputStream output = new FileOutputStream(latest, true)) {
                output.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
            File[] archives = dir.listFiles((File directory, String name) ->
                    name.startsWith("rear-fault-") && name.endsWith(".txt"));
            if (archives == null || archives.length <= MAX_MIRROR_FILES) return;
            Arrays.sort(archives, (a, b) ->
                    Long.compare(a.lastModified(), b.lastModified()));
            for (int i = 0; i < archives.length - MAX_MIRROR_FILES; i++) {
                if (!archives[i].getName().equals("rear-fault-latest.txt")) archives[i].delete();
            }
        } catch (Throwable ignored) { }
    }

    private static final int MAX_MIRROR_FILES = 4;

    static String read(Context context) {
        try { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ENTRIES, ""); }
        catch (Throwable t) { return ""; }
    }

    static void clear(Context context) {
        try { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ENTRIES).apply(); }
        catch (Throwable ignored) { }
    }

    /**
     * An empty store gives 0 because splitting an empty string still yields one element.
     */
    static int count(Context context) {
        String text = read(context);
        return text.isEmpty() ? 0 : text.split("\n").length;
    }
}
