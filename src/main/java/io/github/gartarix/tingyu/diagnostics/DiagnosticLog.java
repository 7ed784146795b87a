/*
 * Records diagnostic events as single-line JSON strings, keeping each in an in-memory ring and
 * appending it to per-session .jsonl files under files/diagnostics. install must run first to set
 * the context; until then events still reach the ring, but file writes are skipped because
 * directory() returns null. Debug and info events pass a one-second throttle per module:event key.
 * Error and fatal lines are written and flushed on the caller's thread, and all others go through
 * a single daemon writer thread. WRITE_LOCK guards all file state; files rotate at 512 KiB and old
 * files are pruned at install.
 */
package io.github.gartarix.tingyu.diagnostics;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Structured diagnostic event log: in-memory ring + privacy-filtered JSONL
 * files under the app-private files directory. Failures are swallowed silently.
 *
 * Line schema (one JSON object per line, JSONL):
 *   {"t": epochMillis, "s": sessionId, "m": module, "l": level,
 *    "e": eventId, "f": {fields}, "r": reason}
 */
public final class DiagnosticLog {
    private static final String PREFS = "tingyu_diagnostic_log";
    private static final String KEY_EPOCH = "epoch";
    private static final String DIR_NAME = "diagnostics";
    /**
     * Pruning keeps files, newest first, only while the running total stays within 2 MiB; e.g.
     * sizes of 1.5 MiB then 0.8 MiB delete the second.
     */
    private static final long MAX_TOTAL_BYTES = 2 * 1024 * 1024;
    private static final long MAX_FILE_BYTES = 512 * 1024;
    /**
     * Applied by position in the newest-first directory listing, so it limits files rather than
     * sessions; a rotated session uses several files.
     */
    private static final int MAX_SESSIONS_ON_DISK = 3;
    private static final int THROTTLE_MS = 1000;

    private static volatile boolean installed;
    /**
     * Assigned at class load, so events logged before install still carry a session id.
     */
    private static volatile String sessionId = newSessionId();
    private static volatile long sessionStartedAt = System.currentTimeMillis();
    /**
     * Launch counter read from SharedPreferences at install and stored back one higher; set to 1
     * if preferences fail.
     */
    private static volatile int epoch;
    private static volatile Context appContext;

    private static final DiagnosticRing RING = new DiagnosticRing(400);
    /**
     * Last accepted time per module:event key. It is guarded by synchronizing on itself and
     * cleared wholesale once it holds more than 512 keys.
     */
    private static final HashMap<String, Long> LAST_AT = new HashMap<>();

    /**
     * Single thread with a 512-slot queue. When the queue is full, DiscardOldestPolicy drops the
     * oldest queued write, so a burst loses early lines on disk but not in the ring, which is
     * filled before queuing. The thread is a daemon, so it does not keep the VM alive.
     */
    private static final ExecutorService WRITER = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(512),
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "tingyu-diagnostic-log");
                    thread.setDaemon(true);
                    return thread;
                }
            }, new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Guards writer and every writer* field below. It is taken by the writer thread, by callers
     * writing error/fatal lines directly, and by the close paths.
     */
    private static final Object WRITE_LOCK = new Object();
    private static BufferedWriter writer;
    private static long writerBytes;
    private static File writerFile;
    private static int writerIndex;
    private static int writerPending;
    private static long writerLastFlushAt;

    private DiagnosticLog() { }

    /** Idempotent; the application context is refreshed on every call. */
    public static void install(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        // Refreshed even when already installed, so a later call replaces the context used for
        // directory lookups.
        appContext = app != null ? app : context;
        if (installed) return;
        installed = true;
        sessionStartedAt = System.currentTimeMillis();
        if (sessionId == null || sessionId.isEmpty()) sessionId = newSessionId();
        try {
            android.content.SharedPreferences prefs =
                    appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // E.g. a stored 4 makes epoch 5, and 5 is saved asynchronously by apply().
            epoch = prefs.getInt(KEY_EPOCH, 0) + 1;
            prefs.edit().putInt(KEY_EPOCH, epoch).apply();
        } catch (Exception ignored) {
            epoch = 1;
        }
        // Queued before the session-start event below, so old files are trimmed before this
        // session's first line is written.
        WRITER.execute(new Runnable() {
            @Override
            public void run() {
                pruneOldSessions();
            }
        });
        try {
            // Closing the writer on VM exit flushes info/debug lines still held in the buffer.
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (WRITE_LOCK) {
                        closeWriter();
                    }
                }
            }, "tingyu-diagnostic-flush"));
        } catch (Exception ignored) { }
        event("lifecycle", "info", "session-start", null);
    }

    public static String sessionId() { return sessionId; }

    public static long sessionStartedAt() { return sessionStartedAt; }

    public static int epoch() { return epoch; }

    public static DiagnosticRing ring() { return RING; }

    public static void event(String module, String event) {
        event(module, "info", event, null, null);
    }

    public static void event(String module, String level, String event, JSONObject fields) {
        event(module, level, event, null, fields);
    }

    public static void event(final String module, String level, String event,
                             String reason, JSONObject fields) {
        // Events with a null module or name are dropped; every other failure inside is swallowed
        // so logging never throws to the caller.
        if (module == null || event == null) return;
        try {
            String safeLevel = normalizeLevel(level);
            // Throttled events are rejected before the line is built, so they reach neither the
            // ring nor disk.
            if (isThrottled(module, event, safeLevel)) return;
            JSONObject line = new JSONObject();
            line.put("t", System.currentTimeMillis());
            line.put("s", sessionId);
            // Module, event and reason are capped at 24, 60 and 48 chars; DiagnosticFields.limit
            // appends an ellipsis when it cuts.
            line.put("m", DiagnosticFields.limit(module, 24));
            line.put("l", safeLevel);
            line.put("e", DiagnosticFields.limit(event, 60));
            if (reason != null && !reason.isEmpty()) {
                line.put("r", DiagnosticFields.limit(reason, 48));
            }
            // Sensitive-looking keys and values that are not strings, numbers or booleans are
            // dropped; an empty result omits "f".
            JSONObject safeFields = DiagnosticFields.sanitize(fields);
            if (safeFields != null && safeFields.length() > 0) {
                line.put("f", safeFields);
            }
            final String jsonLine = line.toString();
            RING.add(jsonLine);
            // Error and fatal lines skip the queue and flush synchronously, so they are on disk
            // before the caller continues, e.g. during a crash.
            if ("error".equals(safeLevel) || "fatal".equals(safeLevel)) {
                writeNow(jsonLine);
                return;
            }
            WRITER.execute(new Runnable() {
                @Override
                public void run() {
                    writeLine(jsonLine);
                }
            });
        } catch (Exception ignored) { }
    }

    /** Ingest events serialized by the JavaScript console buffer (JSONL). */
    public static void ingest(String jsonl) {
        if (jsonl == null || jsonl.isEmpty()) return;
        // Each row must be a JSON object with "t" and "e". A missing session, module and level
        // default to the current session, "js" and "info". Unlike event(), rows are not sanitized,
        // throttled or length-limited, and they always take the async path whatever their level.
        String[] rows = jsonl.split("\n");
        for (String row : rows) {
            String trimmed = row == null ? "" : row.trim();
            if (trimmed.isEmpty() || trimmed.charAt(0) != '{') continue;
            try {
                JSONObject line = new JSONObject(trimmed);
                if (!line.has("t") || !line.has("e")) continue;
                if (!line.has("s")) line.put("s", sessionId);
                if (!line.has("m")) line.put("m", "js");
                if (!line.has("l")) line.put("l", "info");
                final String out = line.toString();
                RING.add(out);
                WRITER.execute(new Runnable() {
                    @Override
                    public void run() {
                        writeLine(out);
                    }
                });
            } catch (Exception ignored) { }
        }
    }

    public static String snapshotJsonl() { return RING.jsonl(); }

    /**
     * Returns the tail of the most recently modified event file that does not
     * belong to the current session.
     */
    public static String previousSessionJsonl(int maxChars) {
        File dir = directory();
        if (dir == null) return "";
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("events-") && name.endsWith(".jsonl");
            }
        });
        if (files == null || files.length == 0) return "";
        File newest = null;
        // Files of the current session, including rotated ones such as events-<id>-1.jsonl, are
        // skipped by prefix. The newest remaining file by modification time is the one returned.
        String currentPrefix = "events-" + sessionId;
        for (File f : files) {
            if (sessionId != null && !sessionId.isEmpty()
                    && f.getName().startsWith(currentPrefix)) {
                continue;
            }
            if (newest == null || f.lastModified() > newest.lastModified()) newest = f;
        }
        if (newest == null) return "";
        return readTail(newest, maxChars);
    }

    public static long sessionFileBytes() {
        File dir = directory();
        if (dir == null) return 0L;
        // Sums every regular file in the directory across all sessions.
        File[] files = dir.listFiles();
        if (files == null) return 0L;
        long total = 0L;
        for (File f : files) {
            if (f.isFile()) total += f.length();
        }
        return total;
    }

    public static void clearAll() {
        RING.clear();
        // Closing under the lock makes the next write reopen a file. writerIndex is kept, and the
        // trailing "cleared" event recreates the current file.
        synchronized (WRITE_LOCK) {
            closeWriter();
        }
        File dir = directory();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) f.delete();
            }
        }
        event("storage", "info", "cleared", null);
    }

    private static void writeNow(String line) {
        synchronized (WRITE_LOCK) {
            try {
                BufferedWriter w = ensureWriter();
                if (w == null) return;
                w.write(line);
                w.write('\n');
                writerBytes += line.length() + 1;
                w.flush();
                writerPending = 0;
                writerLastFlushAt = System.currentTimeMillis();
                // At 512 KiB the writer closes and writerIndex advances, so the next ensureWriter
                // opens events-<id>-1.jsonl, then -2, and so on.
                if (writerBytes >= MAX_FILE_BYTES) {
                    closeWriter();
                    writerIndex++;
                }
            } catch (Exception e) {
                closeWriter();
            }
        }
    }

    private static void writeLine(String line) {
        synchronized (WRITE_LOCK) {
            try {
                BufferedWriter w = ensureWriter();
                if (w == null) return;
                w.write(line);
                w.write('\n');
                writerBytes += line.length() + 1;
                writerPending++;
                long now = System.currentTimeMillis();
                // Flushes after 64 unflushed lines or when 2 s have passed since the last flush.
                // Both are checked only when a line arrives, so lines can stay buffered until the
                // next write or close.
                if (writerPending >= 64 || (now - writerLastFlushAt) >= 2000L) {
                    w.flush();
                    writerPending = 0;
                    writerLastFlushAt = now;
                }
                if (writerBytes >= MAX_FILE_BYTES) {
                    closeWriter();
                    writerIndex++;
                }
            } catch (Exception e) {
                closeWriter();
            }
        }
    }

    private static BufferedWriter ensureWriter() throws Exception {
        if (writer != null) return writer;
        File dir = directory();
        if (dir == null) return null;
        if (!dir.exists() && !dir.mkdirs()) return null;
        String base = "events-" + sessionId;
        // Index 0 gives events-<id>.jsonl; index 2 gives events-<id>-2.jsonl.
        String name = writerIndex == 0 ? base + ".jsonl" : base + "-" + writerIndex + ".jsonl";
        File file = new File(dir, name);
        writer = new BufferedWriter(new OutputStreamWriter(
                new java.io.FileOutputStream(file, true), StandardCharsets.UTF_8));
        writerFile = file;
        // Seeded from the existing length so rotation counts what is already in the file.
        writerBytes = file.length();
        writerPending = 0;
        writerLastFlushAt = System.currentTimeMillis();
        return writer;
    }

    /**
     * Callers hold WRITE_LOCK. It resets writerPending but not writerBytes, which ensureWriter
     * reseeds on the next open.
     */
    private static void closeWriter() {
        try {
            if (writer != null) writer.flush();
        } catch (Exception ignored) { }
        try {
            if (writer != null) writer.close();
        } catch (Exception ignored) { }
        writer = null;
        writerFile = null;
        writerPending = 0;
    }

    private static File directory() {
        Context context = appContext;
        if (context == null) return null;
        File base = context.getFilesDir();
        if (base == null) return null;
        return new File(base, DIR_NAME);
    }

    private static void pruneOldSessions() {
        File dir = directory();
        if (dir == null) return;
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) return;
        // Newest first, so the count and byte limits below keep recent files.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        long total = 0L;
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (!f.isFile()) continue;
            total += f.length();
            // Deleted files still add to the total, so once it passes 2 MiB, every older file goes
            // too. E.g. 1.5, 0.4, 0.3 MiB give totals 1.5, 1.9, 2.2, and the third is deleted.
            if (i >= MAX_SESSIONS_ON_DISK || total > MAX_TOTAL_BYTES) {
                f.delete();
            }
        }
    }

    private static String newSessionId() {
        // First 8 hex characters of a random UUID with dashes removed.
        return java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    private static String normalizeLevel(String level) {
        if (level == null) return "info";
        // Case-sensitive: unknown values such as "WARN" become "info".
        switch (level) {
            case "debug":
            case "info":
            case "warn":
            case "error":
            case "fatal":
                return level;
            default:
                return "info";
        }
    }

    private static boolean isThrottled(String module, String event, String level) {
        // Only debug and info are throttled. E.g. two info "player:tick" events 400 ms apart: the
        // second is dropped without updating the stored time, so a third at 1100 ms passes.
        if (!"debug".equals(level) && !"info".equals(level)) return false;
        String key = module + ":" + event;
        long now = System.currentTimeMillis();
        synchronized (LAST_AT) {
            Long last = LAST_AT.get(key);
            if (last != null && (now - last) < THROTTLE_MS) return true;
            // Clearing every key bounds the map, at the cost of letting just-seen events through
            // once.
            if (LAST_AT.size() > 512) LAST_AT.clear();
            LAST_AT.put(key, now);
        }
        return false;
    }

    /**
     * Reads the whole file but keeps only the last maxChars characters, which may start mid-line.
     * E.g. with maxChars 10, rows "abcdef" and "ghijkl" leave "ef\nghijkl\n".
     */
    private static String readTail(File file, int maxChars) {
        if (file == null || !file.isFile() || maxChars <= 0) return "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new java.io.FileInputStream(file), StandardCharsets.UTF_8))) {
            StringBuilder all = new StringBuilder();
            String row;
            while ((row = reader.readLine()) != null) {
                all.append(row).append('\n');
                if (all.length() > maxChars) {
                    all.delete(0, all.length() - maxChars);
                }
            }
            return all.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** ISO 8601 timestamp in the default time zone. */
    public static String isoNow() {
        // XXX prints the offset as +08:00, or Z for UTC. A new formatter is built per call because
        // SimpleDateFormat is not thread-safe.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getDefault());
        return format.format(new Date());
    }
}
