package io.github.gartarix.tingyu;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.github.gartarix.tingyu.diagnostics.DiagnosticLog;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the last uncaught exceptions and recorded faults as a JSON array, oldest first, in
 * preferences written synchronously so an entry survives the process dying right after it.
 */
public final class CrashDiagnostics {
    private static final String PREFS = "tingyu_crash_diagnostics";
    private static final String KEY_ENTRIES = "entries";
    private static final int MAX_ENTRIES = 30;
    private static final int MAX_STACK_CHARS = 8000;
    private static volatile boolean installed;
    private static volatile Context appContext;

    private CrashDiagnostics() {}

    /**
     * Idempotent; the application context is refreshed on every call. The previous default
     * handler still runs after the exception is recorded.
     */
    public static synchronized void install(Context context) {
        if (context == null) return;
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (installed) return;
        installed = true;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try { record(appContext, "uncaught", thread.getName(), error); } catch (Throwable ignored) { }
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    public static void record(Context context, String source, String thread, Throwable error) {
        if (error == null) return;
        StringWriter stack = new StringWriter();
        error.printStackTrace(new PrintWriter(stack));
        recordText(context, source, thread, error.getClass().getName(),
            String.valueOf(error.getMessage()), stack.toString());
    }

    public static synchronized void recordText(Context context, String source, String thread,
            String type, String message, String origin) {
        if (context == null) return;
        try {
            String stack = origin == null ? "" : origin;
            JSONObject entry = new JSONObject()
                .put("at", DiagnosticLog.isoNow())
                .put("source", source == null ? "" : source)
                .put("thread", thread == null ? "" : thread)
                .put("type", type == null ? "" : type)
                .put("message", message == null ? "" : message)
                .put("stack", stack.length() > MAX_STACK_CHARS ? stack.substring(0, MAX_STACK_CHARS) : stack);
            JSONArray entries = new JSONArray(read(context));
            JSONArray kept = new JSONArray();
            // Oldest entries fall off first, so the last element is always the newest.
            for (int i = Math.max(0, entries.length() - MAX_ENTRIES + 1); i < entries.length(); i++) {
                kept.put(entries.get(i));
            }
            kept.put(entry);
            prefs(context).edit().putString(KEY_ENTRIES, kept.toString()).commit();
        } catch (Throwable failure) {
            Log.w("CrashDiagnostics", "record failed", failure);
        }
    }

    /** A JSON array text of {at, source, thread, type, message, stack}, oldest first; "[]" when empty. */
    public static synchronized String read(Context context) {
        String stored = context == null ? null : prefs(context).getString(KEY_ENTRIES, null);
        try {
            return stored == null ? "[]" : new JSONArray(stored).toString();
        } catch (Exception broken) {
            return "[]";
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
