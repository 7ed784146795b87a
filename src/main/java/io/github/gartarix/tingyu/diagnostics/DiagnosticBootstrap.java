/*
 * Runs the one-time diagnostic setup from the first call with a non-null context: crash
 * diagnostics, the event log and the startup guard. It then records the given startup stage on
 * every call.
 */
package io.github.gartarix.tingyu.diagnostics;

import android.content.Context;

import io.github.gartarix.tingyu.CrashDiagnostics;

public final class DiagnosticBootstrap {
    private static volatile boolean installed;

    private DiagnosticBootstrap() { }

    public static void install(Context context, String startupStage) {
        if (context == null) return;
        if (!installed) {
            // The flag is set before the three installs run, so later callers skip them. Each
            // install's failure is swallowed so the remaining ones still run.
            installed = true;
            try { CrashDiagnostics.install(context); } catch (Throwable ignored) { }
            try { DiagnosticLog.install(context); } catch (Throwable ignored) { }
            try { StartupGuard.begin(context); } catch (Throwable ignored) { }
        }
        stage(startupStage);
    }

    public static void stage(String stage) {
        // Null or empty stages never reach StartupGuard.
        if (stage == null || stage.isEmpty()) return;
        try { StartupGuard.stage(stage); } catch (Throwable ignored) { }
    }

    public static boolean isInstalled() { return installed; }
}
