/*
 * Launches a lyrics window on a rear display and controls that display's power by sending binder
 * transactions to a backend service, running all blocking work on one single-thread worker. start
 * picks a route on the caller's thread, sets the shared starting flag, saves a progress message
 * and queues launch. launch tries a direct launch on the target display, and if that fails it
 * stages the task on display 0 and moves it, polling window and panel state until the window is
 * visible, the session is superseded or time runs out. Every backend call goes through command,
 * which checks the session and the camera hand-off before it writes display id, session and task
 * id into a parcel. The other entry points (wake, wakeHost, wakeMissing, setRearSleeping,
 * probeFront, inspectFront) share the same worker, so they run in submission order behind any
 * launch already queued.
 */
package io.github.gartarix.tingyu;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.Display;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Holds only static members, so the flags, labels and remembered display below are shared by every
 * caller in the process.
 */
final class RearLyricsLauncher {
    /**
     * Preferences file that holds the last launch message, its diagnostics and the remembered rear
     * display id.
     */
    private static final String PREFS = "rear_lyrics";
    /**
     * Tag placed at the start of each saved diagnostics text.
     */
    private static final String REVISION = "r255";
    /**
     * Session string used for calls that are not tied to a window; those calls pass
     * requireCurrentSession false, so command skips the session check.
     */
    private static final String NO_SESSION = "missing-rear";
    /**
     * How long awaitPanel polls after a wake; the direct launch goes ahead whether or not the
     * panel turned on in time.
     */
    private static final long PANEL_READY_MS = 1200L;
    /**
     * Poll limit for the direct-launch and staging waits; the wait after a move uses a fixed 8
     * seconds instead.
     */
    private static final long STAGE_WAIT_MS = 6_000L;
    /**
     * One thread, so transactions, sleeps and polls from every entry point run one after another
     * and never on the caller's thread.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * True from start until launch's finally, or until an LSP rejection clears it, and blocks a
     * second start meanwhile.
     */
    private static volatile boolean starting;
    /**
     * Text from RearLaunchRoute.describe for the most recent start, exposed through routeLabel().
     */
    private static volatile String routeLabel = "none";
    /**
     * Last front-probe summary, or the reason the probe was skipped or failed.
     */
    private static volatile String lastRefront = "none";

    static boolean isStarting() {
        return starting;
    }

    /**
     * Returns "" until save has run at least once.
     */
    static String message(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("launch_message", "");
    }

    static String diagnostics(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("launch_diagnostics", "");
    }

    /**
     * Last rear display id seen while it was present, cached in memory and in preferences so it
     * can still be recognised after the panel disappears.
     */
    private static final String KEY_REAR_DISPLAY = "last_rear_display";
    private static volatile int rememberedRear = Integer.MIN_VALUE;

    /**
     * Ids of zero or below are ignored, and an unchanged id skips the preference write;
     * remembering 3 twice writes once, then remembering 5 updates both the memory copy and the
     * stored copy.
     */
    static void rememberRear(Context context, int displayId) {
        if (displayId <= 0 || rememberedRear == displayId) return;
        rememberedRear = displayId;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt(KEY_REAR_DISPLAY, displayId).apply();
    }

    /**
     * Integer.MIN_VALUE means the cache has not been loaded yet; the first call reads the
     * preference with -1 as default and caches even -1, so later calls never read preferences
     * again.
     */
    static int rememberedRear(Context context) {
        if (rememberedRear != Integer.MIN_VALUE) return rememberedRear;
        return rememberedRear = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_REAR_DISPLAY, -1);
    }

    /**
     * Convenience entry point that never forces migration.
     */
    static synchronized void start(Context context, Callback callback, IBinder service, int displayId) {
        start(context, callback, service, displayId, false);
    }

    /**
     * Picks a launch route (reuse, direct or migrate) for the rear lyrics window and runs it on
     * the worker thread.
     */
    static synchronized void start(Context context, Callback callback, IBinder service, int displayId,
                                   boolean migrate) {
        // start is synchronized and the flag is volatile, so only one caller can pass this check
        // before starting is set below; a rejected caller gets failure with no exception.
        if (starting) {
            callback.failure("背屏歌词正在启动，请稍候", null);
            return;
        }
        starting = true;
        // Lock state at decision time; launch computes its own value again on the worker.
        final boolean locked = isLocked(context);
        final boolean lsp = LspRearBridge.selected(context);
        // Rejected before any window work, so starting must be cleared here because no worker task
        // will do it.
        if (lsp) {
            starting = false;
            RearLyricsTrace.record(context, "legacy-lsp-blocked", "launcher rejected independent LSP window");
            callback.failure("LSP 仅支持原生音乐卡片", null);
            return;
        }
        // Whether the activity already has a window attached to, and showing on, this display;
        // both feed the route decision.
        final boolean attached = RearLyricsActivity.attachedWindowOnDisplay(displayId) != null;
        final boolean showing = RearLyricsActivity.isShowingOnDisplay(displayId);
        final boolean legacy = RearPlanA.enabled(context);
        // A forced migrate overrides the stored mode from preferences.
        final RearLaunchRoute.Mode mode = migrate
                ? RearLaunchRoute.Mode.MIGRATE : RearLaunchRoute.readMode(context);
        final RearLaunchRoute.Route route;
        if (lsp) {
            route = RearWindowPolicy.mayReuseWindow(attached, locked, true,
                    RearLyricsCoordinator.get(context).preserveSleepSession(), legacy)
                    ? RearLaunchRoute.Route.REUSE : RearLaunchRoute.Route.DIRECT;
        } else {
            route = RearLaunchRoute.decide(attached, showing, locked, legacy, mode);
        }
        final boolean reuse = route == RearLaunchRoute.Route.REUSE;
        routeLabel = RearLaunchRoute.describe(mode, route, attached, showing, locked);
        // A reused window is told to resume from a camera hand-off before the launch checks its
        // visibility.
        if (reuse) {
            RearLyricsActivity.resumeFromCamera();
        }
        // When locked, any shown window is finished before a new one is created; a reused window
        // is left alone.
        if (locked && !reuse) {
            RearLyricsActivity.finishIfShown();
        }
        // Reuse keeps the current session so the existing window's state still matches; otherwise
        // prepareLaunch supplies the session that every later check in launch uses.
        final String session = reuse
                ? RearLyricsActivity.currentSession() : RearLyricsActivity.prepareLaunch(displayId);
        final boolean migrating = route == RearLaunchRoute.Route.MIGRATE;
        // Example: locked, not reuse, route MIGRATE gives "migrate-locked"; unlocked and not reuse
        // gives "direct" even when migrating.
        final String kind = locked
                ? reuse ? "reuse-locked" : migrating ? "migrate-locked" : "direct-locked"
                : reuse ? "reuse-unlocked" : "direct";
        RearLyricsTrace.record(context, "launch-route", kind + "; " + routeLabel);
        // Saved before the worker runs, so message() shows progress at once; the migrating text
        // differs from the direct text.
        save(context, migrating
                        ? "正在用 1.3.39 兼容迁移（Display 0 暂存 → 迁移到背屏）…"
                        : "正在直接启动背屏歌词…",
                REVISION + " · target display=" + displayId + "\n" + routeLabel);
        // starting stays true while this task waits in the queue and runs.
        WORKER.execute(() -> launch(context, callback, service, displayId, session, reuse, migrating));
    }

    static String routeLabel() {
        return routeLabel;
    }

    /**
     * Runs on the worker and reports exactly one outcome through callback: success, covered,
     * cancelled or failure, with starting cleared in finally.
     */
    private static void launch(Context context, Callback callback, IBinder service,
                               int displayId, String session, boolean reuse, boolean migrate) {
        // The backend is checked again at run time; this rejection is posted to the main looper,
        // which also clears starting.
        if (LspRearBridge.selected(context)) {
            new Handler(Looper.getMainLooper()).post(() -> {
                starting = false;
                callback.failure("LSP 仅支持原生音乐卡片", null);
            });
            return;
        }
        // Collects a line per transaction, written by command, plus route notes; saved on success
        // or failure.
        StringBuilder diagnostics = new StringBuilder();
        diagnostics.append("Folia rear ").append(REVISION).append('\n')
                .append("Target display=").append(displayId).append('\n');
        try {
            diagnostics.append("Backend: ")
                    .append(LspRearBridge.selected(context) ? LspRearBridge.detail() : "Shizuku")
                    .append('\n');
            final boolean locked = isLocked(context);
            final boolean lsp = LspRearBridge.selected(context);
            if (lsp) {
                command(service, 7, displayId, session, -1, "Hold rear before launch", diagnostics);
            }
            boolean visible;
            // A locked launch that is not a reuse never tries the direct launch; visible stays
            // false, which sends it straight into the migration block.
            if (locked && !reuse && !LspRearBridge.selected(context)) {
                // Locked phones go straight to the staged migration without touching display 0.
                diagnostics.append("Locked: use transparent main-to-rear task route; never unlock or wake display 0.\n");
                visible = false;
            } else {
                // If the panel is not on, it is reset and woken first, then polled for up to 1.2
                // seconds; the poll result is only shown in diagnostics.
                if (displayState(context, displayId) != Display.STATE_ON) {
                    command(service, 6, displayId, session, -1, "Reset rear power", diagnostics);
                    wakeNumber(context, service, displayId, session, "Wake rear", diagnostics, true);
                    awaitPanel(context, displayId, PANEL_READY_MS);
                }
                diagnostics.append("Panel before launch: ")
                        .append(RearFaultDiagnostics.stateName(displayState(context, displayId))).append('\n');
                // Direct launch on the target display, then up to 6 seconds for a visible, drawn
                // window on that display with the panel on.
                command(service, 1, displayId, session, -1, "Direct launch", diagnostics);
                visible = awaitWindow(context, session, displayId, STAGE_WAIT_MS, true);
            }
            // An invisible window caused by a superseded session or a blocked presentation is
            // treated as a cancel, not a failure.
            if (!visible && cancelled(session)) {
                throw new Cancelled();
            }
            if (!visible) {
                // A reused window that is present but not visible is reported as covered and no
                // migration is tried; finally still clears starting.
                if (reuse) {
                    final String detail = "window=" + windowDescription(session) + ", rear="
                            + RearFaultDiagnostics.stateName(displayState(context, displayId));
                    diagnostics.append("\nCovered: existing window is attached but not visible; refront required\n")
                            .append(detail);
                    save(context, "背屏歌词被系统背屏桌面覆盖，正在置顶原任务…", diagnostics.toString());
                    callback.covered("原背屏歌词窗口被系统背屏桌面覆盖（窗口仍存在）", detail);
                    return;
                }
                save(context, "系统未直接显示背屏窗口，正在尝试独立任务迁移…", diagnostics.toString());
                diagnostics.append("Route: migrate=").append(migrate)
                        .append(" (1.3.39 compatibility: transparent task on display 0, then move-stack)\n");
                // A window left behind by the failed direct attempt, on any display, is reused as
                // the staged task, so staging is skipped.
                RearLyricsActivity.WindowState staged = RearLyricsActivity.windowState(session);
                if (staged == null) {
                    // No window yet: stage the task on display 0 first, then move it.
                    final RearLyricsCommandResult staging =
                            command(service, 1, 0, session, -1,
                                    "Stage transparent task on display 0", diagnostics);
                    diagnostics.append("Stage exit=").append(staging.exitCode)
                            .append(staging.failed() ? " FAILED" : " ok").append('\n');
                    // A failed staging launch ends the attempt before any wait.
                    if (staging.failed()) {
                        throw new IllegalStateException("主屏暂存启动被系统拒绝：" + staging.output);
                    }
                    // With requireVisible false any window state for the session counts, whatever
                    // its display; the result is read again on the next line.
                    awaitWindow(context, session, displayId, STAGE_WAIT_MS, false);
                    staged = RearLyricsActivity.windowState(session);
                }
                if (staged == null) {
                    throw new IllegalStateException("系统没有创建歌词窗口，可能被 HyperOS 的背屏策略拦截");
                }
                // Checked again just before the move, because the camera may have taken the rear
                // during staging.
                if (cancelled(session) || RearLyricsActivity.isYieldingToCamera()) {
                    throw new Cancelled();
                }
                diagnostics.append("Before move: ").append(staged).append('\n');
                // Moves the staged task by its task id to the target display.
                final RearLyricsCommandResult moved =
                        command(service, 2, displayId, session,
                                staged.taskId, "Move lyrics task to display " + displayId, diagnostics);
                // Success needs both a good exit and the marker in the output; exit 0 with output
                // lacking "moved=true" gives relocated false.
                final boolean relocated = !moved.failed()
                        && moved.output.contains("moved=true");
                diagnostics.append("Move exit=").append(moved.exitCode)
                        .append(", verified=").append(relocated).append('\n');
                RearLyricsTrace.record(context, "rear-migrate",
                        "task=" + staged.taskId + ", display 0->" + displayId
                                + ", exit=" + moved.exitCode
                                + ", relocated=" + relocated
                                + ", out=" + oneLine(moved.output));
                // The panel is woken after the move, then the window gets up to 8 seconds to
                // become visible.
                wakeNumber(context, service, displayId, session, "Wake after move", diagnostics, true);
                visible = awaitWindow(context, session, displayId, 8_000L, true);
                // Only fails here when the window is neither visible nor confirmed moved; a
                // confirmed move that stays invisible falls through to the generic error below.
                if (!visible && !relocated) {
                    throw new IllegalStateException("歌词任务迁移失败：" + oneLine(moved.output));
                }
            }

            diagnostics.append("Final window: ")
                    .append(RearLyricsActivity.windowState(session)).append('\n');
            diagnostics.append("Rear power state: ").append(displayState(context, displayId));
            // Same cancel check as before, since the migration wait may also have ended early
            // because of a cancel.
            if (!visible && cancelled(session)) {
                throw new Cancelled();
            }
            if (!visible) {
                throw new IllegalStateException("背屏未确认显示。"
                        + windowDescription(session) + "；屏幕状态=" + displayState(context, displayId));
            }
            // Even a visible window counts as a failure if a newer session has replaced this one
            // meanwhile.
            if (!RearLyricsActivity.isCurrentSession(session)) {
                throw new IllegalStateException("启动已取消");
            }
            final String success = "已确认背屏歌词窗口正在显示（屏幕 ID "
                    + displayId + "）";
            // callback.success runs before finally clears starting, so a start called from inside
            // the callback is refused as busy.
            save(context, success, diagnostics.toString());
            callback.success(displayId, success);
        } catch (Cancelled handedOver) {
            diagnostics.append("\nCancelled: the rear display was handed over mid-launch");
            if (RearLyricsActivity.isCurrentSession(session)) {
                save(context, "等待相机空闲后自动恢复背屏歌词", diagnostics.toString());
            }
            callback.cancelled("相机接管背屏，本次启动已取消");
        } catch (Exception e) {
            diagnostics.append("\nFailure: ").append(e.getMessage())
                    .append("\nWindow: ").append(windowDescription(session));
            final String message = "背屏启动失败：" + e.getMessage();
            if (RearLyricsActivity.isCurrentSession(session)) {
                if (!reuse) {
                    RearLyricsActivity.finishIfShown();
                }
                save(context, message, diagnostics.toString());
            }
            callback.failure(message, e);
        } finally {
            starting = false;
        }
    }

    /**
     * True when the session has been superseded or the coordinator currently forbids presentation,
     * such as during a camera hand-off.
     */
    private static boolean cancelled(String session) {
        return !RearLyricsActivity.isCurrentSession(session)
                || !RearLyricsCoordinator.presentationAllowed();
    }

    /** Summary of the last rear wake, exported in diagnostics. */
    private static volatile String lastWake = "none";

    static String lastWake() {
        return lastWake;
    }

    /**
     * Reads the display state after the command; doze states count as lit too. The summary follows
     * the form "action display=N before->after lit=…", plus an error, exit and shortened output
     * when present.
     */
    private static void noteWake(Context context, String action, int displayId, int before,
                                 RearLyricsCommandResult result, String thrown) {
        final int after = displayState(context, displayId);
        final boolean lit = after == Display.STATE_ON || after == Display.STATE_DOZE
                || after == Display.STATE_DOZE_SUSPEND;
        final StringBuilder line = new StringBuilder()
                .append(action).append(" display=").append(displayId)
                .append(' ').append(RearFaultDiagnostics.stateName(before))
                .append("->").append(RearFaultDiagnostics.stateName(after))
                .append(" lit=").append(lit);
        // thrown is "" when the transaction did not throw.
        if (!thrown.isEmpty()) line.append(" error=").append(thrown);
        if (result != null) {
            line.append(" exit=").append(result.exitCode)
                    .append(result.failed() ? " FAILED" : "");
            if (!result.output.isEmpty()) line.append(" out=").append(oneLine(result.output));
        }
        lastWake = line.toString();
    }

    /**
     * Sends the wake transaction and, through finally, records the before and after states in
     * lastWake even when the command throws; the exception is then rethrown.
     */
    private static void wakeNumber(Context context, IBinder service, int displayId,
                                   String session, String action, StringBuilder diagnostics,
                                   boolean requireCurrentSession) throws Exception {
        final int before = displayState(context, displayId);
        RearLyricsCommandResult result = null;
        String thrown = "";
        try {
            result = command(service, 3, displayId,
                    session, -1, action, diagnostics, requireCurrentSession);
        } catch (Exception e) {
            // A null message falls back to the exception's class name, so the summary never shows
            // "error=null".
            thrown = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            throw e;
        } finally {
            noteWake(context, action, displayId, before, result, thrown);
        }
    }

    /**
     * Flattens line breaks and caps the text at 160 characters; a 200-character output becomes its
     * first 160 characters plus an ellipsis. The value must not be null.
     */
    private static String oneLine(String value) {
        final String text = value.replace('\n', ' ').replace('\r', ' ').trim();
        return text.length() <= 160 ? text : text.substring(0, 160) + "…";
    }

    /**
     * The presentation check runs on the caller's thread and calls completion at once when
     * blocked; otherwise completion runs on the worker after the wake, whatever its outcome.
     */
    static void wake(Context context, IBinder service, int displayId, Runnable completion) {
        if (!RearLyricsCoordinator.presentationAllowed()) {
            completion.run();
            return;
        }
        // Captured on the caller's thread; if another session becomes current before the worker
        // runs, the session check in command throws and a failure message is saved.
        final String session = RearLyricsActivity.currentSession();
        WORKER.execute(() -> {
            try {
                wakeNumber(context, service, displayId, session,
                        "Restore rear power", new StringBuilder(), true);
            } catch (Exception e) {
                save(context, "背屏唤醒失败：" + e.getMessage(), REVISION + " · rear wake only");
            } finally {
                completion.run();
            }
        });
    }

    /**
     * Used by restoreRearPowerPolicy and setRearSleeping; diagnostics holds the transaction lines
     * and, on failure, the error message.
     */
    interface PowerCallback {
        void complete(boolean success, String diagnostics);
    }

    /**
     * value is the backend output on success, "" on a failed result, or the exception message when
     * the call threw.
     */
    interface TimeoutCallback {
        void complete(boolean success, String value);
    }

    /**
     * Wakes the rear display for a host, unless the caller's check, the camera hand-off or the
     * sleep state forbids it.
     */
    static void wakeHost(Context context, IBinder service, int displayId,
                         BooleanSupplier mayWake, Runnable completion) {
        // All checks run on the worker at run time, not at call time; a failed wake is only
        // traced, and completion always runs.
        WORKER.execute(() -> {
            try {
                if (mayWake.getAsBoolean() && RearLyricsCoordinator.presentationAllowed()
                        && !RearLyricsCoordinator.get(context).isSleeping()) {
                    wakeNumber(context, service, displayId, NO_SESSION,
                            "Host rear wake", new StringBuilder(), false);
                }
            } catch (Exception e) {
                RearLyricsTrace.record(context, "host/wake-failed", String.valueOf(e));
            } finally {
                completion.run();
            }
        });
    }

    /** Resets and wakes a rear display that DisplayManager no longer lists. */
    static void wakeMissing(Context context, IBinder service, int displayId, Runnable completion) {
        // An invalid id or blocked presentation completes at once without queuing anything.
        if (displayId <= 0) {
            completion.run();
            return;
        }
        if (!RearLyricsCoordinator.presentationAllowed()) {
            completion.run();
            return;
        }
        // The reset and the wake are tried independently, so a failed reset still lets the wake
        // run; each error is appended to the traced text.
        WORKER.execute(() -> {
            final StringBuilder diagnostics =
                    new StringBuilder("Rear display " + displayId + " is not in DisplayManager\n");
            try {
                command(service, 6, displayId, NO_SESSION, -1, "Reset missing rear power", diagnostics);
            } catch (Exception e) {
                diagnostics.append("reset: ").append(e.getMessage()).append('\n');
            }
            try {
                wakeNumber(context, service, displayId, NO_SESSION, "Wake missing rear", diagnostics, false);
            } catch (Exception e) {
                diagnostics.append("wake: ").append(e.getMessage()).append('\n');
            }
            RearLyricsTrace.record(context, "rear-missing-wake", diagnostics.toString().replace('\n', ' '));
            completion.run();
        });
    }

    /**
     * Uses transaction 7 with fixed display id 1; an empty current session is swapped for
     * NO_SESSION. Code 7 is power-bound, so during a camera hand-off this completes with false and
     * the error message. The callback runs on the worker.
     */
    static void readSubscreenTimeout(IBinder service, TimeoutCallback callback) {
        WORKER.execute(() -> {
            try {
                final String current = RearLyricsActivity.currentSession();
                final RearLyricsCommandResult result = command(service, 7, 1,
                        current.isEmpty() ? NO_SESSION : current, -1,
                        "Read rear timeout", new StringBuilder(), false);
                callback.complete(!result.failed(), result.failed() ? "" : result.output);
            } catch (Exception e) {
                callback.complete(false, e.getMessage());
            }
        });
    }

    /** Asks the backend to relinquish this client's power hold on the rear display. */
    static void restoreRearPowerPolicy(IBinder service, int displayId, PowerCallback completion) {
        // Session captured on the caller's thread; transaction 6 is not power-bound, so it still
        // runs during a camera hand-off but fails if the session is no longer current.
        final String session = RearLyricsActivity.currentSession();
        WORKER.execute(() -> {
            final StringBuilder diagnostics = new StringBuilder();
            try {
                if (displayId <= 0) throw new IllegalStateException("No rear display");
                final RearLyricsCommandResult result = command(
                        service, 6, displayId, session,
                        -1, "Relinquish rear power", diagnostics);
                completion.complete(!result.failed(), diagnostics.toString());
            } catch (Exception e) {
                completion.complete(false, diagnostics + "\n" + e.getMessage());
            }
        });
    }

    /**
     * Turn the rear display off or back on, and report whether the panel actually reached the
     * requested state.
     */
    static void setRearSleeping(Context context, IBinder service, int displayId, boolean sleeping,
                                PowerCallback completion) {
        // Always resets first, then powers off or wakes; an "Unknown command" output counts as a
        // failure for the reset and off steps, while the wake result is ignored.
        final String session = RearLyricsActivity.currentSession();
        WORKER.execute(() -> {
            final StringBuilder diagnostics = new StringBuilder();
            try {
                if (displayId <= 0) throw new IllegalStateException("No rear display");
                final RearLyricsCommandResult reset = command(service,
                        6, displayId, session, -1,
                        "Rear power restore", diagnostics);
                if (reset.failed() || reset.output.contains("Unknown command")) {
                    throw new IllegalStateException(reset.output);
                }
                if (sleeping) {
                    final RearLyricsCommandResult off = command(service,
                            5, displayId, session, -1,
                            "Rear power off", diagnostics);
                    if (off.failed() || off.output.contains("Unknown command")) {
                        throw new IllegalStateException(off.output);
                    }
                } else {
                    command(service, 3, displayId, session,
                            -1, "Rear wake only", diagnostics);
                }
                // Gives the panel half a second before its state is compared with the target.
                SystemClock.sleep(500L);
                final int state = displayState(context, displayId);
                // The panel may refuse the off transition; restore it and report the failure.
                final boolean landed = state == (sleeping
                        ? Display.STATE_OFF : Display.STATE_ON);
                // Example: asked to sleep, the panel reports doze instead of off, so landed is
                // false and the power is reset again; a failed wake is reported without a retry.
                if (!landed && sleeping) {
                    command(service, 6, displayId, session,
                            -1, "Restore after rejected sleep", diagnostics);
                }
                completion.complete(landed, diagnostics.toString()
                        + "state=" + displayState(context, displayId));
            } catch (Exception e) {
                completion.complete(false, diagnostics + "\n" + e.getMessage());
            }
        });
    }

    static String lastRefront() {
        return lastRefront;
    }

    /** Receives the parsed front-task lookup of the rear display and the raw reply or reason. */
    interface FrontProbeCallback {
        void complete(RearTaskTable.Lookup lookup, String why);
    }

    /** Last probe result, surfaced in diagnostics. */
    private static volatile String rearFrontProbe = "none";

    static String lastFrontProbe() {
        return rearFrontProbe;
    }

    /**
     * The component value travels in the task-id slot of transaction 10; the reply is read as
     * key=value lines for status, front, task-row, rows and why.
     */
    static void probeFront(Context context, IBinder service, int displayId, int component,
                           FrontProbeCallback callback) {
        WORKER.execute(() -> {
            StringBuilder diag = new StringBuilder();
            // An invalid display yields an unreadable lookup without any transaction.
            if (displayId <= 0) {
                lastRefront = "probe skipped rear=" + displayId;
                callback.complete(new RearTaskTable.Lookup(
                        RearTaskTable.Status.UNREADABLE, null, null, 0, "no rear"), lastRefront);
                return;
            }
            try {
                RearLyricsCommandResult result = command(service,
                        10, displayId,
                        RearLyricsActivity.currentSession(), component, "Front probe", diag, true);
                String text = result.output == null ? "" : result.output;
                // The raw reply goes to rearFrontProbe, while lastRefront gets the flattened
                // transaction line.
                rearFrontProbe = text;
                RearTaskTable.Status status = parseStatus(text);
                RearTaskTable.Row front = parseFrontRow(text);
                RearTaskTable.Row target = parseTaskRow(text);
                RearTaskTable.Lookup lookup = new RearTaskTable.Lookup(status, target, front,
                        parseRows(text), parseWhy(text));
                lastRefront = oneLine(diag.toString());
                RearLyricsTrace.record(context, "rear-front-probe", lastRefront);
                callback.complete(lookup, text);
            } catch (Exception e) {
                String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                lastRefront = "probe failed: " + reason;
                RearLyricsTrace.record(context, "rear-front-probe", lastRefront);
                callback.complete(new RearTaskTable.Lookup(RearTaskTable.Status.UNREADABLE, null,
                        null, 0, reason), reason);
            }
        });
    }

    /**
     * Needs an exact, case-sensitive enum name; a missing or unknown status gives UNREADABLE.
     */
    private static RearTaskTable.Status parseStatus(String text) {
        String word = field(text, "status");
        for (RearTaskTable.Status status : RearTaskTable.Status.values()) {
            if (status.name().equals(word)) return status;
        }
        return RearTaskTable.Status.UNREADABLE;
    }

    /**
     * A missing rows line yields "", which fails to parse and gives 0.
     */
    private static int parseRows(String text) {
        try {
            return Integer.parseInt(field(text, "rows"));
        } catch (RuntimeException error) {
            return 0;
        }
    }

    private static String parseWhy(String text) {
        return field(text, "why");
    }

    /** The front row as {@code taskId component}. */
    private static RearTaskTable.Row parseFrontRow(String text) {
        // Example: "42 pkg/.Main" gives task 42 and component "pkg/.Main"; a value starting with
        // "-1" means no front task.
        String value = field(text, "front");
        if (value.isEmpty() || value.startsWith("-1")) return null;
        RearTaskTable.Row row = new RearTaskTable.Row();
        int cut = value.indexOf(' ');
        // No space, or a space in first place, leaves no task id to parse.
        if (cut <= 0) return null;
        try {
            row.task = Integer.parseInt(value.substring(0, cut));
        } catch (RuntimeException error) {
            return null;
        }
        row.component = value.substring(cut + 1).trim();
        return row;
    }

    /** The queried task's own row, as comma-separated {@code key=value} pairs. */
    private static RearTaskTable.Row parseTaskRow(String text) {
        // Example: "task=12, display=2, root=1, component=?" gives task 12, display 2, root 1 and
        // no component; bad numbers become -1, a repeated key keeps its last value, and a row
        // without a positive task is dropped.
        String value = field(text, "task-row");
        if (value.isEmpty()) return null;
        RearTaskTable.Row row = new RearTaskTable.Row();
        for (String part : value.split(",")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length != 2) continue;
            if ("root".equals(pair[0])) row.root = number(pair[1]);
            else if ("display".equals(pair[0])) row.display = number(pair[1]);
            else if ("task".equals(pair[0])) row.task = number(pair[1]);
            else if ("component".equals(pair[0]) && !"?".equals(pair[1])) row.component = pair[1];
        }
        return row.task > 0 ? row : null;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException error) {
            return -1;
        }
    }

    /**
     * Returns the trimmed value of the first line starting with "key=", accepting \n or \r\n;
     * "task" does not match a "task-row=" line.
     */
    private static String field(String text, String key) {
        if (text == null) return "";
        for (String line : text.split("\r?\n")) {
            if (line.startsWith(key + "=")) return line.substring(key.length() + 1).trim();
        }
        return "";
    }

    /** Receives the backend's description of the task on top of the rear display. */
    interface FrontTaskCallback {
        void complete(String value);
    }

    /**
     * Falls back to "-1 unavailable" when the transaction fails or throws; the session is captured
     * on the caller's thread and the callback runs on the worker.
     */
    static void inspectFront(IBinder service, int displayId, FrontTaskCallback callback) {
        final String session = RearLyricsActivity.currentSession();
        WORKER.execute(() -> {
            String value = "-1 unavailable";
            try {
                final RearLyricsCommandResult result = command(service,
                        4, displayId, session, -1,
                        "Inspect rear front", new StringBuilder());
                if (!result.failed()) value = result.output;
            } catch (Exception ignored) {
                // Keeps the "unavailable" answer.
            }
            callback.complete(value);
        });
    }

    /**
     * Without a keyguard service this reports unlocked. Example: a secure device with the keyguard
     * unlocked but display 0 in doze counts as locked.
     */
    private static boolean isLocked(Context context) {
        final KeyguardManager keyguard =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // On secure devices a main display that is not on also counts as locked.
        return keyguard != null && (keyguard.isKeyguardLocked()
                || keyguard.isDeviceSecure() && displayState(context, 0) != Display.STATE_ON);
    }

    /**
     * Defaults to requiring a current session.
     */
    private static RearLyricsCommandResult command(IBinder service, int commandCode,
                                                   int displayId, String session,
                                                   int taskId, String label,
                                                   StringBuilder diagnostics) throws Exception {
        return command(service, commandCode, displayId, session, taskId, label, diagnostics, true);
    }

    private static RearLyricsCommandResult command(IBinder service, int commandCode,
                                                   int displayId, String session,
                                                   int taskId, String label,
                                                   StringBuilder diagnostics,
                                                   boolean requireCurrentSession) throws Exception {
        // All checks run before any parcel is obtained, so a refused call needs no cleanup.
        if (requireCurrentSession && !RearLyricsActivity.isCurrentSession(session)) {
            throw new IllegalStateException("启动已取消");
        }
        // Power-affecting transactions are refused while the rear is handed to the camera.
        if (powerBound(commandCode) && !RearLyricsCoordinator.presentationAllowed()) {
            throw new IllegalStateException("背屏已让给相机或本次显示已取消");
        }
        if (service == null || !service.isBinderAlive()) {
            throw new IllegalStateException("Shizuku 服务已断开");
        }
        // Request layout: interface token, display id, session ("" for null), task id. The reply
        // is read as the exception header, then an int exit code and a string output.
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("io.github.gartarix.tingyu.REAR_LYRICS_V2");
            data.writeInt(displayId);
            data.writeString(session == null ? "" : session);
            data.writeInt(taskId);
            final boolean transacted = service.transact(
                    commandCode, data, reply, 0);
            // false means the remote side did not handle this transaction code.
            if (!transacted) {
                throw new IllegalStateException("背屏控制协议不支持事务 "
                        + commandCode + "，请重启当前 LSP/Shizuku 后端后重试");
            }
            // Rethrows an exception written by the remote side before the result fields are read.
            reply.readException();
            final RearLyricsCommandResult result = new RearLyricsCommandResult(
                    reply.readInt(), reply.readString());
            diagnostics.append(label).append(": ").append(result.describe()).append('\n');
            return result;
        } finally {
            // Both parcels are recycled on every path, including when transact or a read throws.
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Polls every 80 ms and checks once more after the deadline; 1200 ms allows about fifteen
     * polls.
     */
    private static boolean awaitPanel(Context context, int displayId, long timeout) {
        final long deadline = SystemClock.elapsedRealtime() + timeout;
        while (SystemClock.elapsedRealtime() < deadline) {
            if (displayState(context, displayId) == Display.STATE_ON) return true;
            SystemClock.sleep(80L);
        }
        return displayState(context, displayId) == Display.STATE_ON;
    }

    /**
     * Returns false early on cancellation, so callers call cancelled again to tell a cancel from a
     * timeout. With requireVisible true the window must be on this display, visible and drawn, and
     * the panel must be on.
     */
    private static boolean awaitWindow(Context context, String session, int displayId,
                                       long timeout, boolean requireVisible) {
        final long deadline = SystemClock.elapsedRealtime() + timeout;
        while (SystemClock.elapsedRealtime() < deadline) {
            if (cancelled(session)) return false;
            final RearLyricsActivity.WindowState state =
                    RearLyricsActivity.windowState(session);
            if (state != null && (!requireVisible
                    || state.displayId == displayId && state.visible && state.drawn
                    && displayState(context, displayId) == Display.STATE_ON)) {
                return true;
            }
            SystemClock.sleep(80L);
        }
        return false;
    }

    /**
     * STATE_UNKNOWN when the display service is missing or the display is not listed, which is how
     * a vanished rear panel shows up.
     */
    static int displayState(Context context, int displayId) {
        final DisplayManager manager =
                (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        final Display display = manager == null ? null : manager.getDisplay(displayId);
        return display == null ? Display.STATE_UNKNOWN : display.getState();
    }

    /**
     * Used in failure text when no window state was ever reported for the session.
     */
    private static String windowDescription(String session) {
        final RearLyricsActivity.WindowState state = RearLyricsActivity.windowState(session);
        return state == null ? "没有收到窗口创建回执" : state.toString();
    }

    /**
     * true only writes a trace entry and keeps the saved message; false saves a closed message.
     * Either way any shown window is finished first.
     */
    static void close(Context context, boolean releaseCoordinator) {
        RearLyricsActivity.finishIfShown();
        if (releaseCoordinator) {
            RearLyricsTrace.record(context, "launcher", "rear window closed for a camera handoff");
        } else {
            save(context, "背屏歌词已关闭", REVISION + " · closed by user");
        }
    }

    static void close(Context context) {
        close(context, false);
    }

    /**
     * Writes both keys in one asynchronous apply and traces the message.
     */
    private static void save(Context context, String message, String diagnostics) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("launch_message", message)
                .putString("launch_diagnostics", diagnostics).apply();
        RearLyricsTrace.record(context, "launcher", message);
    }

    /** Transactions that affect rear power or placement. */
    private static boolean powerBound(int commandCode) {
        // Codes 4, 6 and 10 are absent, so inspect, reset or relinquish and front probes still run
        // while the camera holds the rear.
        return commandCode == 1
                || commandCode == 2
                || commandCode == 3
                || commandCode == 5
                || commandCode == 7;
    }

    /**
     * Launch outcomes arrive on the worker thread, except the LSP rejection in launch, which is
     * posted to the main looper.
     */
    interface Callback {
        void success(int displayId, String message);

        /**
         * Unless overridden, a cancel is reported as a failure with no exception.
         */
        default void cancelled(String message) {
            failure(message, null);
        }

        /** The rear window still exists but is covered by the system rear desktop. */
        default void covered(String message, String diagnostics) {
            failure(message, null);
        }

        void failure(String message, Exception error);
    }

    /**
     * Checked exception used only to jump from launch's checks to its cancel branch.
     */
    private static final class Cancelled extends Exception {
        Cancelled() {
            super("cancelled");
        }
    }
}
