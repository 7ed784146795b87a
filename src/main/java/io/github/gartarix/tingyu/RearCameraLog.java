/*
 * capture admits at most four requests per process, spaced at least sixty seconds apart, and hands
 * each to one background thread. That thread returns an unavailable reason or the result of a
 * binder transaction, stores the entry in last and in the rear_lyrics preferences under
 * camera_log, and records a trace line. read builds the request parcel for the service; snapshot
 * runs logcat locally on a fixed tag list and trims the output by line and character caps.
 */
package io.github.gartarix.tingyu;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Best-effort diagnostic log capture. A Shizuku service is asked for the snapshot; LSP mode leaves
 * it unavailable. Capture is rate-limited.
 */
final class RearCameraLog {
    /**
     * One thread, so captures run off the caller's thread and one after another.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final long MIN_INTERVAL_MS = 60_000L;
    private static final int MAX_PER_PROCESS = 4;
    private static final int MAX_LINES = 200;
    private static final int MAX_CHARS = 14_000;
    private static long lastAt;
    private static int taken;
    private static volatile String last = "not captured";

    private RearCameraLog() {
    }

    static String last() {
        return last;
    }

    static void capture(Context context, IBinder service, String reason) {
        long now = SystemClock.elapsedRealtime();
        synchronized (RearCameraLog.class) {
            // Example: accepted calls at 100000 and 130000 ms; the second is refused because 30000
            // < 60000, and after four accepted calls every call is refused. A refused call leaves
            // last unchanged.
            if (taken >= MAX_PER_PROCESS || now - lastAt < MIN_INTERVAL_MS) return;
            lastAt = now;
            taken++;
        }
        // Set before the worker runs, so readers see the request as pending until the result
        // replaces it.
        last = reason + ": snapshot requested";
        WORKER.execute(() -> {
            String result;
            if (LspRearBridge.selected(context)) {
                result = "unavailable: LSP mode never spawns a process inside system_server";
            } else if (service == null || !service.isBinderAlive()) {
                result = "unavailable: Shizuku 服务未连接";
            } else {
                result = read(service);
            }
            // Header holds the reason and elapsed seconds, e.g. now 125400 gives "@125s".
            String entry = reason + " @" + now / 1000L + "s\n" + result;
            last = entry;
            context.getSharedPreferences("rear_lyrics", Context.MODE_PRIVATE)
                    .edit().putString("camera_log", entry).apply();
            // Any result not starting with "unavailable", including failed and empty messages, is
            // traced as a line count.
            RearLyricsTrace.record(context, "camera-log", reason + " → " + (result.startsWith("unavailable")
                    ? result : result.split("\n").length + " lines"));
        });
    }

    private static String read(IBinder service) {
        Parcel data = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            // The fields are written in the order the service reads them: token, int, string, int.
            data.writeInterfaceToken("io.github.gartarix.tingyu.REAR_LYRICS_V2");
            data.writeInt(0);
            data.writeString("camera-log");
            data.writeInt(-1);
            // A false return means the remote side did not handle the transaction code.
            if (!service.transact(9, data, out, 0)) return "unavailable: 旧版背屏服务，重启 Shizuku 后重试";
            // Rethrows an exception reported by the service; the catch turns it into a "failed:"
            // result.
            out.readException();
            int code = out.readInt();
            String payload = out.readString();
            if (code != 0) return "unavailable: " + payload;
            return payload == null || payload.trim().isEmpty()
                    ? "empty: no camera/window entries in the last 400 lines" : payload;
        } catch (Throwable t) {
            return "failed: " + t;
        } finally {
            // Both parcels are recycled on every path, including early returns.
            data.recycle();
            out.recycle();
        }
    }

    static String snapshot() {
        Process process = null;
        try {
            process = new ProcessBuilder("/system/bin/logcat", "-d", "-t", "400", "-v", "time", "-s",
                    "CameraService", "Camera2Client", "Camera3Device", "CameraDevice",
                    "ActivityTaskManager", "WindowManager", "DisplayManager", "AndroidRuntime")
                    .redirectErrorStream(true).start();
            StringBuilder text = new StringBuilder();
            int lines = 0;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                // Stops at end of output, 200 lines, or once the text reaches 14000 chars; the
                // check runs before appending, so the last line may pass the char cap.
                while ((line = reader.readLine()) != null && lines < MAX_LINES && text.length() < MAX_CHARS) {
                    text.append(line).append('\n');
                    lines++;
                }
            }
            // Waits up to three seconds; the finally block destroys the process if it is still
            // running.
            process.waitFor(3, TimeUnit.SECONDS);
            return text.toString().trim();
        } catch (Exception e) {
            return "failed: " + e.getMessage();
        } finally {
            if (process != null) process.destroy();
        }
    }
}
