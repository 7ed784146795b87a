/*
 * Decides when lyrics should occupy a secondary rear display and drives the launch, camera
 * hand-off, cover sleep, panel re-light, covered-window recovery and close sequences for it.
 * Public entry points post onto the main-looper Handler, and most state is mutated there. A single
 * self-rescheduling check runnable (checkWindow) re-reads wanted(), camera ownership, cover and
 * power state and the rear task list on each beat, and calls begin() when a launch is due. The LSP
 * backend presents through a host card via RearHostBridge; the other backend binds a Shizuku user
 * service and starts an activity via RearLyricsLauncher. Camera hand-off is tracked by
 * RearHandoffState, or by RearOccupancy plus a command gate when Plan A is enabled. Asynchronous
 * results carry integer attempt tokens so that callbacks arriving after the state has moved on are
 * dropped.
 */
package io.github.gartarix.tingyu;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;

import io.github.gartarix.tingyu.playback.LyricSyncLedger;

import java.util.ArrayList;
import java.util.List;

import rikka.shizuku.Shizuku;

final class RearLyricsCoordinator {
    /**
     * Offset added to the clock for pendingVerifyAt when a main-stage migrate is armed; verifyTick
     * returns early until that deadline passes, while the migrate itself is settled by the launch
     * success or failure path.
     */
    private static final long MIGRATE_TIMEOUT_MS = 22000L;

    /**
     * Bound on close retries: closeRetries starts at 0 in closeWindow and is pre-incremented in
     * retryClose, so the fifth call to retryClose stops re-issuing the release and clears local
     * power state instead.
     */
    private static final int MAX_CLOSE_RETRIES = 5;

    /**
     * Volatile so that presentationAllowed can read it without taking the class lock that get()
     * uses to create it.
     */
    private static volatile RearLyricsCoordinator instance;

    private final Context context;

    /**
     * Handler on the main looper; nearly every field below is read and written only in runnables
     * posted here, which is why public methods post instead of acting directly.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Callbacks queued by enable() while a launch is outstanding; complete() hands each one the
     * next result and empties the list.
     */
    private final List<RearLyricsLauncher.Callback> callbacks = new ArrayList<>();

    private final RearPlaybackHandoff playback = new RearPlaybackHandoff();

    private final RearHandoffState rear = new RearHandoffState();

    private final RearHandoffState.Observation observation = new RearHandoffState.Observation();

    private final RearOccupancy occupancy;

    private final RearOccupancy.Look planLook = new RearOccupancy.Look();

    private final RearCommandGate gate = new RearCommandGate();

    private final RearPanelLease panelLease = new RearPanelLease();

    private final RearTakeoverPolicy takeover = new RearTakeoverPolicy();

    private final RearCoveredRecovery coveredRecovery = new RearCoveredRecovery();

    /**
     * Diagnostic label for the last main-stage migrate: "none", then "started" when armed, then a
     * RECOVERED or FAILED text written by the launch result.
     */
    private volatile String lastMigrate = "none";

    private final RearPanelRelightGuard relight = new RearPanelRelightGuard();

    /**
     * Main-display state captured just before a re-light wake, so the delayed check can tell
     * whether the wake itself turned the main display on.
     */
    private int relightMainBefore = 0;

    /**
     * Last value read by probeLockSetting; while it is empty the first read is logged as unchanged
     * rather than as a change.
     */
    private String lockSettingValue = "";

    private String powerDetail = "not tested";

    private String frontTask = "unknown";

    /**
     * Last rear-display state seen by the display listener; a trace is written only when the state
     * differs from this value.
     */
    private int lastRearPower = 0;

    /**
     * Incremented for each release attempt, each retry and in finishClosing; every close callback
     * compares the token it captured with this value and returns when they differ.
     */
    private int closeAttemptToken;

    private Runnable closeTimeout;

    private int closeRetries;

    /**
     * True from closeWindow until finishClosing; while set, begin() waits and a further
     * closeWindow call only updates closeReason.
     */
    private volatile boolean closing;

    /**
     * Reason for the running close; it decides in finishClosing whether the camera release
     * finishes or the display is marked system-owned, and is reset to USER afterwards.
     */
    private CloseReason closeReason = CloseReason.USER;

    /**
     * Set while a re-light wake is in flight so syncPanelLease does not issue a second wake before
     * the delayed result check runs.
     */
    private boolean relightBusy;

    /**
     * Records that the relight guard has already been told about the current lock, so onLock and
     * onUnlock each fire once per lock transition.
     */
    private boolean relightLockedCycle;

    private boolean probing;

    /**
     * Time of the last task-list probe; inspectFront waits at least 2000 ms between probes, and
     * power events reset it to 0 so the next beat may probe at once.
     */
    private long lastProbe;

    /**
     * Count of wakes issued for a vanished rear display; wakeMissingRear stops at 8, and finding
     * or adding a rear display resets it.
     */
    private int missingRearWakes;

    private long nextMissingWake;

    private boolean wakeTried;

    private boolean waking;

    /**
     * True when a launch or the task list showed another task in front of our window on the rear
     * display; it steers recovery away from a plain relaunch until a launch or verification
     * succeeds.
     */
    private boolean covered;

    private boolean lockRecovery;

    /**
     * Whether the check runnable is already posted; schedule() does not post twice, and nudge()
     * clears it to replace a later beat with a sooner one.
     */
    private boolean scheduled;

    private boolean takeoverReported;

    /**
     * Set while a covered-recovery mechanism is dispatched and not yet judged, so recoverCovered
     * and recoverFromTakeover do not start another.
     */
    private boolean coveredBusy;

    /**
     * One-shot flag read and cleared by the next launch(), which passes it to
     * RearLyricsLauncher.start as the migrate request.
     */
    private boolean migrateOnce;

    /**
     * Mechanism awaiting verification; null when nothing is pending. finishVerify, a migrate
     * result or a reset path clears it.
     */
    private RearCoveredRecovery.Mechanism pendingVerify;

    private long pendingVerifyAt;

    private boolean planRestoring;

    /**
     * Occupancy generation captured when a Plan A restore starts; finishPlanARestore passes it
     * back so an outcome from a superseded attempt is not applied.
     */
    private long planAttemptGeneration;

    /**
     * Time of the last restore; a camera takeover within 4000 ms of it triggers a system-log
     * capture in startCameraRelease.
     */
    private long lastRestoreAt;

    /**
     * Earliest time for the next Plan A wake; planWake spaces wakes 10000 ms apart.
     */
    private long nextPlanWakeAt;

    /**
     * Number of move-to-back retries made while our task stayed in front under camera ownership;
     * planYield resets it to 0.
     */
    private int hardYieldTries;

    /**
     * Set when a restore or covered rebuild failed with the existing window; the next planRestore
     * finishes that window first so a fresh task is staged.
     */
    private boolean reuseBroken;

    /**
     * Set when the renderer for the current session became unavailable; it feeds wanted() and is
     * cleared only by enable() in this class.
     */
    private volatile boolean rendererFailed;

    /**
     * Latest parsed rear task list, written by the inspectFront callback and read by evaluatePlanA
     * and the foreign-owner test in checkWindow.
     */
    private volatile RearLyricsTaskList.Evidence evidence;

    /**
     * Camera flags taken from the last readable task list; evaluateRear clears both when that list
     * has gone stale so camera availability alone decides.
     */
    private volatile boolean rearTaskCamera;

    private volatile boolean mainTaskCamera;

    /**
     * Elapsed time of the last readable task list; 0 means none has been read yet, which makes the
     * evidence count as not fresh.
     */
    private long lastRearTaskAt;

    private long lastReadableAt;

    private boolean stuckReported;

    private long lastEpisode;

    /**
     * Start time of the current external episode, used for the 12000 ms stuck report and the 2500
     * ms short-session log capture.
     */
    private long episodeSince;

    private RearOwnershipState.State lastOwnership;

    /**
     * Incremented by each launch and by the stop, disable, dismiss and pause-return paths, so a
     * launch or host-show callback whose captured token differs is ignored.
     */
    private int attemptToken;

    /**
     * True while a bind, launch or host show is outstanding; the Shizuku connection launches only
     * while it is still set.
     */
    private volatile boolean pending;

    private boolean hostConnecting;

    /**
     * Set by hostReady() from the host side; finishClosing clears it together with hostTried.
     */
    private boolean hostOwned;

    private boolean hostTried;

    /**
     * Consecutive launch failures; finishFailure passes the pre-increment value to
     * RearLyricsPolicy.retryDelay, and success or playback start resets it.
     */
    private int failures;

    /**
     * Earliest elapsed time for the next launch attempt; 0 lets the next eligible beat launch
     * immediately.
     */
    private long nextAttempt;

    /**
     * True while the rear panel is held asleep by a cover-sleep command; changeSleep sets it
     * before the command returns and reverts it on failure.
     */
    private volatile boolean sleeping;

    /**
     * True while a sleep or wake command is in flight; cover, close and recovery decisions wait on
     * it.
     */
    private volatile boolean powerBusy;

    private volatile boolean coverSleepEnabled;

    /**
     * Set when a sleep command failed or the backend cannot sleep the panel; syncCoverMonitor
     * stops the monitor while it is set.
     */
    private volatile boolean sleepUnsupported;

    /**
     * Binder used for privileged rear-display commands: the Shizuku user-service binder, or the
     * LSP bridge binder after lspConnected; null until one is connected.
     */
    private IBinder shell;

    /**
     * Last playback value accepted by playback(); it filters repeated calls before they are
     * posted, while playing is the value the main thread has applied.
     */
    private volatile boolean requestedPlaying;

    private volatile boolean playing;

    private volatile boolean enabled;

    private volatile boolean manual;

    /**
     * Persisted through RearPlanA; when set, presentation stops until enable() clears it.
     */
    private volatile boolean dismissed;

    private boolean lastHoldDesired;

    private long nextHoldRefresh;

    private String leaseSession = "";

    /**
     * Whether the LSP power hold is believed held; set from power-control results and cleared once
     * a release succeeds.
     */
    private boolean lspHolding;

    private boolean lspPowerBusy;

    private String lspPowerDetail = "not requested";

    private final Runnable pauseTimeout = this::returnAfterPause;

    /**
     * Clears scheduled before running checkWindow so that checkWindow's own schedule() calls can
     * post the next beat.
     */
    private final Runnable check =
            () -> {
                scheduled = false;
                checkWindow();
            };

    /**
     * Posted by begin() 12000 ms before the Shizuku bind; removed when the service connects, so it
     * fires only if the connection never arrives.
     */
    private final Runnable bindTimeout =
            () -> finishFailure("连接背屏服务超时，已保留自动启动开关", null);

    /**
     * Both callbacks are posted to the main looper and return early when the LSP backend is
     * selected, because that backend supplies shell through lspConnected instead.
     */
    private final ServiceConnection connection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    main.post(
                            () -> {
                                if (LspRearBridge.selected(context)) {
                                    return;
                                }
                                main.removeCallbacks(bindTimeout);
                                shell = binder;
                                syncPanelLease("shell-connected");
                                // Launch only if the request is still outstanding; a stop, disable
                                // or dismissal in the meantime clears pending, so a late
                                // connection just stores the binder.
                                if (pending && wanted()) {
                                    launch();
                                }
                            });
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    main.post(
                            () -> {
                                if (LspRearBridge.selected(context)) {
                                    return;
                                }
                                shell = null;
                                // Losing the binder invalidates the panel lease and takeover
                                // counters, which depend on commands sent through it.
                                panelLease.end();
                                takeover.reset();
                                if (pending) {
                                    finishFailure("Shizuku 已断开，等待恢复后自动重试", null);
                                }
                            });
                }
            };

    private final RearCoverMonitor coverMonitor;

    private final RearCameraMonitor cameraMonitor;

    /**
     * Last cover state reported by coverMonitor; cleared whenever the monitor is stopped so a
     * stale closed cover does not keep the panel asleep.
     */
    private boolean physicalCover;

    /**
     * Set on the first successful sleep command and not cleared anywhere in this class.
     */
    private boolean preservedSleepSession;

    /**
     * Reads the persisted switches synchronously, registers the panel-state listener at once, and
     * posts the power receiver, display listener and camera monitor start to the main looper.
     */
    private RearLyricsCoordinator(Context context) {
        this.context = context;
        occupancy = new RearOccupancy(context.getPackageName());
        dismissed = RearPlanA.dismissed(context);
        occupancy.setDismissed(dismissed);
        // Installs the command source that matches the current engine; engineChanged reinstalls it
        // when the engine changes.
        gate.install(RearPlanA.enabled(context) ? RearCommandGate.Source.PLAN_A : RearCommandGate.Source.LEGACY);
        enabled = context.getSharedPreferences("rear_lyrics", Context.MODE_PRIVATE)
                .getBoolean("auto_enabled", false);
        coverSleepEnabled = context.getSharedPreferences("rear_lyrics", Context.MODE_PRIVATE)
                .getBoolean("cover_sleep", false);

        registerPanelStateListener();
        RearFaultDiagnostics.bind(this::diagnostics);
        coverMonitor =
                new RearCoverMonitor(
                        context,
                        main,
                        closed -> {
                            physicalCover = closed;
                            // Cover changes reach the panel only when cover sleep is enabled and
                            // lyrics are wanted; otherwise only physicalCover is updated.
                            if (coverSleepEnabled && wanted()) {
                                changeSleep(closed);
                            }
                        });
        cameraMonitor = new RearCameraMonitor(context, main, this::cameraChanged);
        main.post(() -> {
            watchDisplays();
            syncCameraMonitor();
        });
    }

    /**
     * Synchronized lazy creation holding the application context, so the singleton does not retain
     * whatever component first called it.
     */
    static synchronized RearLyricsCoordinator get(Context context) {
        if (instance == null) {
            instance = new RearLyricsCoordinator(context.getApplicationContext());
        }
        return instance;
    }

    boolean isEnabled() {
        return enabled;
    }

    /**
     * True only when nothing is shown, starting, sleeping, changing power, closing or held by a
     * host session, so a backend switch cannot strand an in-flight command.
     */
    boolean canChangeBackend() {
        return !wanted()
                && !isStarting()
                && !sleeping
                && !powerBusy
                && !closing
                && !RearHostBridge.hasSession();
    }

    /**
     * Drops the old binder and playback hand-off state so the next begin() goes through the newly
     * selected backend without waiting for a backoff.
     */
    void backendChanged() {
        main.post(
                () -> {
                    shell = null;
                    playback.reset();
                    nextAttempt = 0;
                    syncCameraMonitor();
                    nudge();
                });
    }

    /**
     * Adopts the LSP bridge binder as shell and clears both the launch and hold-refresh timers so
     * the next beat acts at once.
     */
    void lspConnected() {
        main.post(
                () -> {
                    syncCameraMonitor();
                    if (LspRearBridge.selected(context)) {
                        shell = LspRearBridge.get();
                        nextAttempt = 0;
                        nextHoldRefresh = 0;
                        nudge();
                    }
                });
    }

    boolean isStarting() {
        return closing
                || pending
                || hostConnecting
                || RearHostBridge.pending()
                || RearLyricsLauncher.isStarting();
    }

    /**
     * Combines the playback intent (enabled, playing, manual and backend) with the dismissal and
     * renderer-failure flags through RearDisplayPolicy.
     */
    boolean wanted() {
        return RearDisplayPolicy.wanted(playback.wanted(enabled, playing, manual,
                        LspRearBridge.selected(context)),
                dismissed, rendererFailed);
    }

    boolean userDismissed() {
        return dismissed;
    }

    boolean rendererFailed() {
        return rendererFailed;
    }

    private boolean planA() {
        return RearPlanA.enabled(context);
    }

    /**
     * Plan A asks occupancy whether an external task owns the display; the legacy engine asks the
     * hand-off state; RearCameraPolicy then applies the backend.
     */
    boolean cameraOwned() {
        return RearCameraPolicy.blocksPresentation(
                LspRearBridge.selected(context),
                planA() ? occupancy.externalOwned() : rear.blocksPresentation());
    }

    boolean canPresent() {
        return wanted() && !dismissed && !cameraOwned();
    }

    boolean cameraSuspended() {
        return cameraOwned();
    }

    /**
     * Static view used from other components; false until the singleton exists.
     */
    static boolean presentationAllowed() {
        RearLyricsCoordinator value = instance;
        return value != null && value.canPresent();
    }

    /**
     * True after a dismissal, a renderer failure or an LSP pause return, but not while a close is
     * still running or the activity is still enabled.
     */
    boolean returnedToSystem() {
        return (dismissed
                        || rendererFailed
                        || (LspRearBridge.selected(context) && playback.returned()))
                && !closing
                && !RearLyricsActivity.isEnabled();
    }

    boolean isSleeping() {
        return sleeping;
    }

    boolean preserveSleepSession() {
        return preservedSleepSession;
    }

    boolean coverSleepEnabled() {
        return coverSleepEnabled;
    }

    boolean sleepUnsupported() {
        return sleepUnsupported;
    }

    boolean sensorAvailable() {
        return coverMonitor.available();
    }

    String sleepDiagnostics() {
        return coverMonitor.description()
                + ", sleeping="
                + sleeping
                + ", unsupported="
                + sleepUnsupported
                + "\n"
                + powerDetail;
    }

    /**
     * Runs on the main looper; enabling while a host session exists closes it with SWITCH, since
     * changeSleep refuses to sleep the panel under a host session.
     */
    void setCoverSleep(boolean enabled) {
        main.post(
                () -> {
                    coverSleepEnabled = enabled;
                    sleepUnsupported = false;
                    if (enabled && RearHostBridge.hasSession()) {
                        hostTried = true;
                        closeWindow(CloseReason.SWITCH);
                    }
                    context.getSharedPreferences("rear_lyrics", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("cover_sleep", enabled)
                            .apply();
                    // Disabling the preference while asleep wakes the panel at once instead of
                    // waiting for the cover to open.
                    if (!enabled && sleeping) {
                        changeSleep(false);
                    }
                    syncCoverMonitor();
                });
    }

    private void syncCoverMonitor() {
        // The cover monitor runs only while its result could be acted on: cover sleep enabled,
        // presentation allowed and sleep not known to be unsupported.
        if (coverSleepEnabled && canPresent() && !sleepUnsupported) {
            coverMonitor.start();
        } else {
            coverMonitor.stop();
        }
    }

    private void syncCameraMonitor() {
        if (RearCameraPolicy.monitorRequired(
                LspRearBridge.selected(context), enabled, dismissed)) {
            cameraMonitor.start();
        } else {
            cameraMonitor.stop();
        }
    }

    /**
     * Callback from the camera monitor; with lyrics disabled it still updates ownership tracking
     * but skips the trace and the nudge that could start a launch.
     */
    private void cameraChanged(boolean blocked) {
        if (LspRearBridge.selected(context)) {
            return;
        }
        if (!enabled) {
            // Keep tracking camera ownership without launching lyrics.
            evaluateRear(SystemClock.elapsedRealtime());
            return;
        }
        RearLyricsTrace.record(
                context,
                "camera-availability",
                "blocked=" + blocked + ", " + cameraMonitor.status());
        evaluateRear(SystemClock.elapsedRealtime());
        nudge();
    }

    /**
     * Legacy camera hand-off: refreshes the remembered rear display, marks stale task evidence,
     * feeds one observation into RearHandoffState and acts on its RELEASE or RESTORE verdict; Plan
     * A is delegated to evaluatePlanA.
     */
    private void evaluateRear(long now) {
        if (LspRearBridge.selected(context)) {
            return;
        }
        int displayId = findRearDisplayId(context);
        // findRearDisplayId skips the default display, so a positive id means a rear display was
        // found; that also ends the missing-display wake series.
        if (displayId > 0) {
            RearLyricsLauncher.rememberRear(context, displayId);
            missingRearWakes = 0;
        }

        if (planA()) {
            evaluatePlanA(displayId, now);
            return;
        }

        boolean taskFresh =
                lastRearTaskAt > 0 && !RearCameraPolicy.evidenceStale(lastRearTaskAt, now);
        if (!taskFresh && (rearTaskCamera || mainTaskCamera)) {
            rearTaskCamera = false;
            mainTaskCamera = false;
            RearLyricsTrace.record(
                    context,
                    "camera-evidence-stale",
                    "task list unreadable for >8000ms; availability decides now");
        }

        // The observation is filled once per evaluation and holds the inputs RearHandoffState
        // judges: intent, camera availability, task-list camera flags, their freshness, whether
        // our window shows, and whether a launch is in flight.
        observation.set(
                wanted(),
                cameraMonitor.blocked(),
                rearTaskCamera,
                mainTaskCamera,
                taskFresh,
                displayId >= 0 && RearLyricsActivity.isShowingOnDisplay(displayId),
                pending || RearLyricsLauncher.isStarting());

        // Re-anchor the stuck deadline whenever a new external episode begins.
        if (rear.episode() != lastEpisode) {
            lastEpisode = rear.episode();
            episodeSince = now;
            stuckReported = false;
        }

        // Only RELEASE and RESTORE need action here; any other verdict leaves the window as it is.
        RearHandoffState.Action action = rear.evaluate(observation, now);
        if (action == RearHandoffState.Action.RELEASE) {
            startCameraRelease(now);
        } else if (action == RearHandoffState.Action.RESTORE) {
            startCameraRestore(now);
        }

        // Report once when the device stays busy with no camera task to account for it.
        boolean busyWithoutTask = rear.blocksPresentation()
                && observation.deviceBusy
                && !rearTaskCamera
                && !mainTaskCamera;
        // Example: an episode that began at 100000 ms is reported at the first evaluation after
        // 112000 ms, and stuckReported keeps it to one report per episode.
        if (!stuckReported
                && busyWithoutTask
                && now - episodeSince > 12000L) {
            stuckReported = true;
            RearLyricsTrace.record(
                    context,
                    "camera-stuck",
                    "device busy for "
                            + (now - episodeSince)
                            + "ms with no camera task visible (rear="
                            + frontTask
                            + "); not restoring");
        }
        recordOwnershipChange();
    }

    /**
     * Plan A camera hand-off: builds a Look from the task-list evidence, display state and camera
     * availability, lets RearOccupancy choose YIELD, RESTORE or WAKE, and runs the chosen step.
     */
    private void evaluatePlanA(int displayId, long now) {
        RearLyricsTaskList.Evidence ev = evidence;
        // Evidence counts only if a rear display exists, a snapshot was parsed as readable and
        // lastRearTaskAt is not stale.
        boolean evFresh = lastRearTaskAt > 0 && !RearCameraPolicy.evidenceStale(lastRearTaskAt, now);
        boolean evReadable = displayId >= 0 && ev != null && ev.readable && evFresh;
        // Track the moment the task list was last readable.
        if (evReadable) lastReadableAt = now;
        // MAX_VALUE means the task list has never been readable.
        long silenceMs = evReadable ? 0 : (lastReadableAt == 0
                ? Long.MAX_VALUE : now - lastReadableAt);
        // Showing requires the readable front package to be ours and our activity to report itself
        // visible on that display.
        boolean showing = evReadable && context.getPackageName().equals(ev.rearPackage())
                && RearLyricsActivity.isShowingOnDisplay(displayId);
        // The display-lit input is true only when the rear display state is 2, the value this
        // class treats as lit throughout.
        planLook.set(wanted(),
                evReadable,
                evReadable ? ev.component : null,
                evReadable ? ev.taskId : -1,
                showing,
                displayId >= 0 && RearLyricsLauncher.displayState(context, displayId) == 2,
                now,
                cameraMonitor.blocked(),
                silenceMs);

        RearOccupancy.Action action = occupancy.evaluate(planLook);
        if (action == RearOccupancy.Action.YIELD) {
            planYield(now);
        } else if (action == RearOccupancy.Action.RESTORE) {
            planRestore(now);
        } else if (action == RearOccupancy.Action.WAKE) {
            planWake(displayId, now);
        }
        recordOwnershipChange();
    }

    /**
     * Every Plan A command first passes the gate; a refused yield leaves all state untouched and
     * is retried on a later evaluation.
     */
    private void planYield(long now) {
        if (!gate.submit(RearCommandGate.Source.PLAN_A, "yield", now)) return;
        RearLyricsTrace.record(
                context,
                "camera-yield",
                occupancy.describe(now)
                        + "; " + planLook.describe()
                        + "; window=" + RearLyricsActivity.windowState()
                        + "; " + cameraMonitor.status());
        RearLyricsActivity.yieldToCamera();
        covered = false;
        lockRecovery = false;
        wakeTried = false;
        hardYieldTries = 0;
        // Cancels the pending beat and restarts it 700 ms out so the next evaluation sees the
        // result of the yield.
        main.removeCallbacks(check);
        scheduled = false;
        syncCoverMonitor();
        syncLspPower();
        syncPanelLease("camera-yield");
        schedule(700);
    }

    /**
     * Guards against overlapping restores and restores nobody wants, then resets launch backoff
     * and cover flags so begin() may launch at once.
     */
    private void planRestore(long now) {
        if (planRestoring || !wanted()) return;
        if (!gate.submit(RearCommandGate.Source.PLAN_A, "restore", now)) return;
        planRestoring = true;
        // The generation captured here is what finishPlanARestore hands back to occupancy to prove
        // this attempt is still current.
        planAttemptGeneration = occupancy.generation();
        lastRestoreAt = now;
        // Reusing the existing window failed last time: stage one fresh task instead.
        if (reuseBroken) {
            reuseBroken = false;
            RearLyricsTrace.record(
                    context,
                    "reuse-fallback",
                    "reusing the existing window failed; staging one new task");
            RearLyricsActivity.finishIfShown();
        }
        failures = 0;
        nextAttempt = 0;
        covered = false;
        lockRecovery = false;
        wakeTried = false;
        RearLyricsActivity.resumeFromCamera();
        RearLyricsTrace.record(
                context,
                "camera-restore",
                "attemptGen=" + planAttemptGeneration
                        + "; " + occupancy.describe(now)
                        + "; " + planLook.describe());
        begin();
        // begin() may return without starting a launch; settle the restore here then.
        if (planRestoring && !pending && !RearLyricsLauncher.isStarting()) {
            finishPlanARestore(false);
        }
    }

    /** Only the still-current attempt may settle the restore. */
    private void finishPlanARestore(boolean success) {
        planRestoring = false;
        long now = SystemClock.elapsedRealtime();
        if (!occupancy.restoreFinished(success, planAttemptGeneration, now)) {
            RearLyricsTrace.record(
                    context,
                    "camera-restore-stale",
                    "attemptGen=" + planAttemptGeneration
                            + " superseded; " + occupancy.describe(now));
            return;
        }
        if (!success) {
            reuseBroken = true;
        } else {
            reuseBroken = false;
            covered = false;
        }
    }

    /**
     * Wakes only with a display, a live binder, no wake in flight and the 10000 ms spacing
     * elapsed; a panel already in state 2 needs no wake.
     */
    private void planWake(int displayId, long now) {
        if (displayId < 0 || waking || now < nextPlanWakeAt
                || shell == null || !shell.isBinderAlive()) return;
        if (RearLyricsLauncher.displayState(context, displayId) == 2) return;
        if (!gate.submit(RearCommandGate.Source.PLAN_A, "wake", now)) return;
        nextPlanWakeAt = now + 10_000;
        waking = true;
        wakeTried = true;
        // Holds launches back 4000 ms so the launch does not race the wake it depends on.
        nextAttempt = now + 4000;
        RearLyricsTrace.record(context, "camera-wake", occupancy.describe(now));
        // The wake completion is posted back to the main looper and re-evaluates 700 ms later.
        RearLyricsLauncher.wake(context, shell, displayId, () ->
                main.post(() -> {
                    waking = false;
                    schedule(700);
                }));
    }

    /**
     * Persists the dismissal so it survives process restarts; in this class only enable() clears
     * it.
     */
    private void dismiss(String reason) {
        dismissed = true;
        RearPlanA.markDismissed(context);
        occupancy.setDismissed(true);
        planRestoring = false;
        reuseBroken = false;
        RearLyricsTrace.record(
                context,
                "user-dismiss",
                reason + "; " + occupancy.describe(SystemClock.elapsedRealtime()));
    }

    /** Remove only the surface that the user actually swiped away. */
    void dismissDisplaySession(String session) {
        endDisplaySession(session, true);
    }

    /** Remove a surface whose renderer became unavailable; not treated as a user dismissal. */
    void rendererUnavailable(String session) {
        endDisplaySession(session, false);
    }

    /**
     * Re-posts itself onto the main looper when called from elsewhere, so every field it touches
     * is changed on one thread.
     */
    private void endDisplaySession(String session, boolean userDismissed) {
        if (Looper.myLooper() != main.getLooper()) {
            main.post(() -> endDisplaySession(session, userDismissed));
            return;
        }
        // Ignores stale session tokens and repeat calls: the session must match the current host
        // or activity session, and nothing happens once dismissed or while a close runs.
        if (!RearDisplayPolicy.matching(session, displaySession())
                || dismissed
                || closing) {
            return;
        }
        if (userDismissed) dismiss("swipe-up");
        else rendererFailed = true;
        manual = false;
        // Bumping attemptToken makes any in-flight launch or host-show callback drop its result
        // instead of re-showing the surface.
        attemptToken++;
        pending = false;
        hostConnecting = false;
        panelLease.end();
        takeover.reset();
        coveredRecovery.reset();
        pendingVerify = null;
        coveredBusy = false;
        planRestoring = false;
        reuseBroken = false;
        main.removeCallbacks(check);
        main.removeCallbacks(bindTimeout);
        main.removeCallbacks(pauseTimeout);
        scheduled = false;
        cameraMonitor.stop();
        coverMonitor.stop();
        physicalCover = false;
        // The hand-off state is told the display is back with the system and records why: a user
        // swipe or an unavailable renderer.
        rear.markSystemOwned(userDismissed ? "user-swipe" : "renderer-unavailable");
        LyricSyncLedger.get().rearContext(false, false, false);
        RearLyricsActivity.pauseForExit(session);
        String message = userDismissed
                ? "已退出本次背屏显示；背屏开关保留，可重新显示"
                : "背屏渲染恢复失败，已释放窗口；可手动重新显示";
        context.getSharedPreferences("rear_lyrics", Context.MODE_PRIVATE)
                .edit()
                .putString("launch_message", message)
                .apply();
        RearLyricsTrace.record(
                context,
                userDismissed ? "display-dismissed" : "renderer-unavailable",
                message + ", session=" + session);
        // Fails any callbacks queued by enable() before the close starts, so callers are not left
        // waiting.
        complete(false, -1, message, null);
        closeWindow(userDismissed ? CloseReason.GESTURE : CloseReason.RENDERER);
    }

    /** Called when the engine preference changes at runtime; resets per-engine state. */
    void engineChanged() {
        main.post(
                () -> {
                    boolean plan = planA();
                    gate.install(
                            plan
                                    ? RearCommandGate.Source.PLAN_A
                                    : RearCommandGate.Source.LEGACY);
                    occupancy.setDismissed(dismissed);
                    planRestoring = false;
                    reuseBroken = false;
                    nextAttempt = 0;
                    RearLyricsTrace.record(
                            context, "engine-changed", "engine=" + RearPlanA.engine(context));
                    nudge();
                });
    }

    /**
     * A takeover within 4000 ms of a restore captures the system log, since the camera came back
     * right after we re-showed.
     */
    private void startCameraRelease(long now) {
        if (lastRestoreAt != 0 && now - lastRestoreAt < 4000) {
            RearCameraLog.capture(
                    context, shell, "camera-returned " + (now - lastRestoreAt) + "ms after a restore");
        }
        RearLyricsTrace.record(
                context,
                "camera-takeover",
                rear.describe(now) + "; " + observation.describe()
                        + "; " + cameraMonitor.status() + "; front=" + frontTask);
        RearLyricsActivity.yieldToCamera();
        pending = false;
        covered = false;
        lockRecovery = false;
        wakeTried = false;
        main.removeCallbacks(check);
        scheduled = false;
        // A close is needed only when something is held or in flight; otherwise nothing is on the
        // display and the release is confirmed immediately.
        if (RearLyricsActivity.isEnabled() || lspHolding || sleeping || powerBusy || closing) {
            closeWindow(CloseReason.CAMERA);
        } else {
            rear.releaseFinished(true, now);
        }
        syncCoverMonitor();
        schedule(700);
    }

    /**
     * Without lyrics intent the display is just marked system-owned. Otherwise launch backoff and
     * cover flags are cleared and begin() is called.
     */
    private void startCameraRestore(long now) {
        if (!wanted()) {
            rear.markSystemOwned("no-intent");
            return;
        }
        lastRestoreAt = now;
        // Example: an episode that began at 50000 ms and restores at 51800 ms lasted 1800 ms,
        // below 2500, so the system log is captured.
        if (episodeSince != 0 && now - episodeSince < 2500) {
            RearCameraLog.capture(
                    context, shell, "camera session lasted only " + (now - episodeSince) + "ms");
        }
        RearLyricsTrace.record(
                context,
                "camera-restore",
                "attempt=" + rear.restoreAttempts() + "; " + rear.describe(now)
                        + "; " + observation.describe());
        failures = 0;
        nextAttempt = 0;
        covered = false;
        lockRecovery = false;
        wakeTried = false;
        RearLyricsActivity.resumeFromCamera();
        begin();
    }

    /**
     * Close entry point. Any host bind in flight is cancelled first. If a close already runs, only
     * its reason changes, and CAMERA never replaces a reason already set, so a user close keeps
     * its system-owned outcome.
     */
    private void closeWindow(CloseReason reason) {
        // Cancel any host bind still in flight.
        RearHostBridge.cancelConnecting();
        hostConnecting = false;
        if (closing) {
            if (reason != CloseReason.CAMERA) {
                closeReason = reason;
            }
            return;
        }
        closing = true;
        closeReason = reason;
        closeRetries = 0;
        panelLease.end();
        takeover.reset();
        takeoverReported = false;
        releaseLeaseThenClose();
    }

    /**
     * Each pending close carries an attempt token; a watchdog re-issues the
     * release, and after {@link #MAX_CLOSE_RETRIES} attempts local state is
     * cleared anyway.
     */
    private void releaseLeaseThenClose() {
        final int token = ++closeAttemptToken;
        if (closeTimeout != null) main.removeCallbacks(closeTimeout);
        closeTimeout = () -> {
            if (RearDisplayPolicy.closeCallback(token, closeAttemptToken, closing)) {
                retryClose("release-timeout");
            }
        };
        main.postDelayed(closeTimeout, 6500);

        // The host card is released unless this is a SWITCH close with an activity window still
        // present; in that case the activity path below runs instead.
        if (RearHostBridge.hasSession()
                && (closeReason != CloseReason.SWITCH || !RearLyricsActivity.hasWindow())) {
            RearHostBridge.release(
                    (ok, displayId, message) -> {
                        if (!RearDisplayPolicy.closeCallback(token, closeAttemptToken, closing)) return;
                        if (ok) {
                            restorePowerThenClose(token);
                        } else {
                            retryClose("host-release-unconfirmed");
                        }
                    });
            return;
        }

        // Prefer the live session token, then the one captured when the lease was taken.
        String activeSession = RearLyricsActivity.currentSession();
        // Example: with no live session the token captured when the lease was taken is used; if
        // both are empty no LSP release is sent.
        String releaseSession = activeSession.isEmpty() ? leaseSession : activeSession;
        int rearDisplay = rearDisplayForShell();
        if (LspRearBridge.selected(context)
                && releaseSession.isEmpty()
                && lspHolding) {
            RearLyricsTrace.record(
                    context,
                    "lsp-release",
                    "no session token to match the held lease; waiting for module expiry");
        }
        // The LSP hold must be released and confirmed before the window closes; a failed release
        // counts as a retry instead of closing anyway.
        if (LspRearBridge.selected(context) && !releaseSession.isEmpty()) {
            RearLspPowerControl.apply(
                    main,
                    shell,
                    rearDisplay,
                    releaseSession,
                    false,
                    (ok, detail) -> {
                        if (!RearDisplayPolicy.closeCallback(token, closeAttemptToken, closing)) return;
                        lspPowerDetail = detail;
                        if (ok) {
                            lspHolding = false;
                            restorePowerThenClose(token);
                        } else {
                            RearLyricsTrace.record(context, "lsp-release", "success=false, " + detail);
                            retryClose("lsp-release-failed");
                        }
                    });
            return;
        }
        restorePowerThenClose(token);
    }

    /**
     * Power needs restoring only when the panel is asleep or a power command is in flight;
     * otherwise the close finishes immediately.
     */
    private void restorePowerThenClose(int token) {
        if (!RearDisplayPolicy.closeCallback(token, closeAttemptToken, closing)) return;
        if (!sleeping && !powerBusy) {
            finishClosing();
            return;
        }
        int rearDisplay = rearDisplayForShell();
        // Restoring needs a live binder and a positive display id; without them the attempt is
        // retried instead of closing with the panel still overridden.
        if (shell != null && shell.isBinderAlive() && rearDisplay > 0) {
            RearLyricsLauncher.restoreRearPowerPolicy(
                    shell,
                    rearDisplay,
                    (ok, detail) -> main.post(() -> {
                        if (!RearDisplayPolicy.closeCallback(token, closeAttemptToken, closing)) return;
                        powerDetail = detail;
                        if (ok) {
                            sleeping = false;
                            powerBusy = false;
                            RearLyricsActivity.setPowerSleeping(false);
                            finishClosing();
                        } else {
                            retryClose("power-restore-failed");
                        }
                    }));
        } else {
            retryClose("no-shell");
        }
    }

    /**
     * A new token invalidates the previous attempt's callbacks and watchdog; the re-issue runs
     * 1200 ms later only if the close is still current.
     */
    private void retryClose(String reason) {
        if (closeTimeout != null) main.removeCallbacks(closeTimeout);
        final int token = ++closeAttemptToken;
        // Example: closeRetries goes 1, 2, 3, 4 with re-issues; the fifth failure reaches 5 and
        // gives up, clearing local sleep state and finishing the close.
        if (++closeRetries >= MAX_CLOSE_RETRIES) {
            // Give up and clear local state; the panel may still carry our override.
            sleeping = false;
            powerBusy = false;
            RearLyricsActivity.setPowerSleeping(false);
            powerDetail = "release abandoned after " + closeRetries + " attempts (" + reason
                    + "); the panel may still carry our override";
            RearLyricsTrace.record(context, "release-give-up", powerDetail);
            finishClosing();
            return;
        }
        RearLyricsTrace.record(context, "release-retry", reason + " #" + closeRetries);
        main.postDelayed(
                () -> {
                    if (!RearDisplayPolicy.closeCallback(token, closeAttemptToken, closing)) return;
                    releaseLeaseThenClose();
                },
                1200);
    }

    /**
     * Ends a close: bumps closeAttemptToken so late callbacks are ignored, closes the launcher
     * window, resets close and cover bookkeeping, settles ownership, and relaunches if lyrics are
     * still wanted.
     */
    private void finishClosing() {
        long now = SystemClock.elapsedRealtime();
        CloseReason reason = closeReason;
        closeAttemptToken++;
        if (closeTimeout != null) main.removeCallbacks(closeTimeout);
        // The second argument is true only for CAMERA and SWITCH closes.
        RearLyricsLauncher.close(
                context, reason == CloseReason.CAMERA || reason == CloseReason.SWITCH);
        closing = false;
        closeReason = CloseReason.USER;
        closeRetries = 0;
        lockRecovery = false;
        covered = false;
        nextAttempt = 0;
        // A SWITCH close clears sleepUnsupported, so sleep may be tried again on the next surface.
        if (reason == CloseReason.SWITCH) sleepUnsupported = false;
        coveredRecovery.reset();
        pendingVerify = null;
        coveredBusy = false;
        migrateOnce = false;
        // Camera closes confirm the legacy release; Plan A skips it because occupancy tracks the
        // camera. Other closes hand the display back to the system.
        if (reason == CloseReason.CAMERA) {
            // Plan A tracks the camera hand-off through occupancy instead.
            if (!planA()) rear.releaseFinished(true, now);
        } else {
            rear.markSystemOwned("window-closed");
        }
        if (hostOwned) {
            hostOwned = false;
            hostTried = false;
        }
        if (planA()) planRestoring = false;
        if (wanted()) nudge();
    }

    /**
     * Cover-sleep command: refused under the LSP backend, a host session or camera ownership, and
     * ignored while closing, busy, already in the requested state or known unsupported.
     */
    private void changeSleep(boolean sleep) {
        if (LspRearBridge.selected(context)) {
            sleepUnsupported = true;
            return;
        }
        if (RearHostBridge.hasSession()) {
            sleepUnsupported = true;
            powerDetail = "系统卡片宿主由系统管理息屏；朝下息屏偏好保留，独立窗口继续支持";
            RearLyricsTrace.record(context, "host-power-policy", powerDetail);
            return;
        }
        if (cameraOwned()) {
            return;
        }
        if (!sleep
                && !closing
                && enabled
                && !playing
                && LspRearBridge.selected(context)
                && playback.due(SystemClock.elapsedRealtime())) {
            returnAfterPause();
            return;
        }
        if (closing
                || powerBusy
                || sleep == sleeping
                || (sleep && sleepUnsupported)) {
            return;
        }
        int displayId = rearDisplayForShell();
        // The command needs a positive rear display id and a live binder; with either missing it
        // returns without changing any flag.
        if (displayId <= 0) {
            return;
        }
        if (shell == null || !shell.isBinderAlive()) {
            return;
        }
        // Sleeping is only requested while our window is attached to the rear display.
        if (sleep && RearLyricsActivity.attachedWindowOnDisplay(displayId) == null) {
            return;
        }
        // powerBusy and, for sleep, sleeping are set before the command runs, so the next beats do
        // not send a second command.
        powerBusy = true;
        if (sleep) sleeping = true;
        RearLyricsActivity.setPowerSleeping(sleep);

        Runnable apply = () ->
                RearLyricsLauncher.setRearSleeping(
                        context,
                        shell,
                        displayId,
                        sleep,
                        (ok, detail) ->
                                main.post(
                                        () -> {
                                            powerBusy = false;
                                            powerDetail = detail;
                                            // The command result delays the next launch by 4000
                                            // ms, or by 2500 ms when the panel ended up awake and
                                            // not closing.
                                            nextAttempt = SystemClock.elapsedRealtime() + 4000;
                                            if (ok) {
                                                sleeping = sleep;
                                                if (sleep) preservedSleepSession = true;
                                            } else {
                                                // A failed sleep reverts sleeping and marks sleep
                                                // unsupported, which stops the cover monitor through
                                                // syncCoverMonitor.
                                                if (sleep) {
                                                    sleeping = false;
                                                    sleepUnsupported = true;
                                                }
                                            }
                                            RearLyricsActivity.setPowerSleeping(sleeping);
                                            RearLyricsTrace.record(
                                                    context,
                                                    "cover-power",
                                                    "requested=" + sleep
                                                            + ", success=" + ok
                                                            + ", " + detail);
                                            syncCoverMonitor();
                                            if (!sleeping && !closing) {
                                                nextAttempt = SystemClock.elapsedRealtime() + 2500;
                                                nudge();
                                            } else if (ok && !physicalCover) {
                                                // The cover opened while the sleep command was applied.
                                                changeSleep(false);
                                            }
                                        }));
        if (LspRearBridge.selected(context)) {
            boolean holdDesired = !sleep && wanted();
            RearLspPowerControl.apply(
                    main,
                    shell,
                    displayId,
                    RearLyricsActivity.currentSession(),
                    holdDesired,
                    (ok, detail) -> {
                        lspPowerDetail = detail;
                        lspHolding = ok && !sleep;
                        nextHoldRefresh = 0;
                        apply.run();
                    });
        } else {
            // The sleep or wake command is sent directly with the current shell and display id.
            apply.run();
        }
    }
    /**
     * Builds the diagnostics line and, as a side effect, pushes the current rear context into the
     * lyric sync ledger; bound to RearFaultDiagnostics in the constructor.
     */
    String diagnostics() {
        LyricSyncLedger.get().rearContext(
                wanted() && !dismissed, cameraOwned(), sleeping || RearHostBridge.renderSuspended());
        long now = SystemClock.elapsedRealtime();
        return "enabled="
                + enabled
                + ", playing="
                + playing
                + ", manual="
                + manual
                + ", build=1.5.16@a52e0636"
                + ", hostConnected="
                + RearHostBridge.connected()
                + ", hostActive="
                + RearHostBridge.active()
                + ", hostSession="
                + RearHostBridge.session()
                + ", hostDetail="
                + RearHostBridge.detail()
                + ", host={"
                + RearHostBridge.hostStatus()
                + "}"
                + ", pending="
                + pending
                + ", failures="
                + failures
                + ", rearWakeTried="
                + wakeTried
                + ", covered="
                + covered
                + ", lockRecovery="
                + lockRecovery
                + ", frontTask="
                + frontTask
                + ", ownership="
                + RearOwnershipState.describe(lastOwnership)
                + ", engine="
                + RearPlanA.engine(context)
                + ", "
                + gate.describe(now)
                + ", occupied="
                + occupancy.describe(now)
                + ", planRestoring="
                + planRestoring
                + ", reuseBroken="
                + reuseBroken
                + ", hardYieldTries="
                + hardYieldTries
                + ", dismissed="
                + dismissed
                + ", rendererFailed="
                + rendererFailed
                + ", look={"
                + planLook.describe()
                + "}"
                + ", "
                + rear.describe(now)
                + ", live="
                + observation.describe()
                + ", cameraIdleFor="
                + cameraMonitor.idleFor()
                + "ms, missingRearWakes="
                + missingRearWakes
                + ", backend="
                + (LspRearBridge.selected(context) ? "lsp" : "shizuku")
                + ", cameraPolicy="
                + (LspRearBridge.selected(context) ? "system-card" : "independent-window")
                + ", lsp="
                + (LspRearBridge.selected(context)
                ? LspRearBridge.detail()
                : "not-selected (module profile unused)")
                + ", panelLease="
                + panelLease
                + ", takeover="
                + takeover
                + ", coveredRecovery={"
                + coveredRecovery
                + "}, lockedRoute="
                + RearLaunchRoute.readMode(context).value
                + ", lastLaunchRoute="
                + RearLyricsLauncher.routeLabel()
                + ", lastMigrate="
                + lastMigrate
                + ", lastRefront="
                + RearLyricsLauncher.lastRefront()
                + ", lockSetting="
                + lockSettingValue
                + ", "
                + relight.describe()
                + ", closing="
                + closing
                + ", closeRetries="
                + closeRetries
                + ", returnedToSystem="
                + returnedToSystem()
                + ", lspHolding="
                + lspHolding
                + ", lspPower="
                + lspPowerDetail
                + ", "
                + cameraMonitor.status()
                + "\nSystem log snapshot: "
                + RearCameraLog.last();
    }

    /** Arm the paused-playback timeout for the selected backend. */
    private void schedulePauseReturn() {
        // Any earlier timeout is removed first, so each call replaces the pending one or leaves
        // none.
        main.removeCallbacks(pauseTimeout);
        if (!wanted()
                || playing
                || !LspRearBridge.selected(context)
                || playback.returned()) {
            return;
        }
        // The delay is what remains of the pause allowance according to the playback hand-off.
        main.postDelayed(
                pauseTimeout, playback.remaining(SystemClock.elapsedRealtime()));
    }

    /** Return the rear display to the system once a pause has lasted long enough. */
    private void returnAfterPause() {
        // Acts only when the pause is still due at run time; a resume or disable in between makes
        // the timeout a no-op.
        if (!enabled
                || playing
                || !LspRearBridge.selected(context)
                || !playback.due(SystemClock.elapsedRealtime())) {
            return;
        }
        // Marks the hand-off as returned and stops presentation work, then fails queued callbacks
        // and closes with USER.
        playback.returnToSystem();
        manual = false;
        attemptToken++;
        coverMonitor.stop();
        physicalCover = false;
        main.removeCallbacks(check);
        main.removeCallbacks(bindTimeout);
        scheduled = false;
        rear.markSystemOwned("pause-return");
        complete(
                false,
                -1,
                "暂停超时，已让回系统背屏；恢复播放后自动切回",
                null);
        closeWindow(CloseReason.USER);
    }

    /**
     * Keeps the rear panel lit during a locked session: while unlocked it ends the lease, and
     * while locked it asks the lease whether to re-light, runs the relight guard, wakes the panel
     * and judges the outcome 1200 ms later.
     */
    private void syncPanelLease(String reason) {
        if (LspRearBridge.selected(context) || relightBusy) return;

        int display = RearLyricsLauncher.rememberedRear(context);
        long now = SystemClock.elapsedRealtime();

        // Unlock ends the lock cycle: the relight guard is told once, and covered-recovery limits
        // reset unless a verification is still pending.
        if (!lockedNow()) {
            if (relightLockedCycle) {
                relightLockedCycle = false;
                relight.onUnlock();
            }
            if (pendingVerify == null && coveredBusy) coveredBusy = false;
            // Covered-recovery limits apply per lock.
            if (pendingVerify == null) coveredRecovery.reset();
            if (panelLease.active()) panelLease.end();
            return;
        }
        if (!relightLockedCycle) {
            relightLockedCycle = true;
            relight.onLock();
        }
        // A lease needs a remembered rear display; without one any running lease is ended.
        if (display <= 0) {
            panelLease.end();
            return;
        }

        // The panel is wanted lit only while lyrics are wanted, playing and presentable, with no
        // close running and no cover sleep.
        boolean want =
                wanted() && playing && !closing && !sleeping && presentationAllowed();
        // Once covered recovery has given up for this lock, stop re-lighting the panel.
        if (coveredRecovery.blocked()) {
            if (panelLease.active()) panelLease.end();
            return;
        }
        // Begins the lease on the first locked beat that wants the panel.
        if (want && !panelLease.active()) panelLease.begin(now);

        boolean lit = RearLyricsLauncher.displayState(context, display) == 2;
        boolean hasWindow = RearLyricsActivity.attachedWindowOnDisplay(display) != null;
        // The lease decides from the wanted flag, the lit state and the attached window; anything
        // other than RELIGHT needs no action.
        RearPanelLease.Action action = panelLease.observe(want, lit, hasWindow, now);
        if (action != RearPanelLease.Action.RELIGHT) return;

        // Lighting the rear panel must not also turn the main display on.
        RearPanelRelightGuard.Verdict verdict = relight.verdict(
                RearLyricsLauncher.displayState(context, 0) == 2);
        if (verdict == RearPanelRelightGuard.Verdict.STOP_SESSION
                || verdict == RearPanelRelightGuard.Verdict.STOP_DISABLED) {
            panelLease.end();
            return;
        }
        if (verdict == RearPanelRelightGuard.Verdict.SKIP_MAIN_ON) {
            return;
        }
        IBinder target = shell;
        // Without a live binder the re-light counts as a failed result for the lease, which keeps
        // its own failure accounting.
        if (target == null || !target.isBinderAlive()) {
            panelLease.onResult(false, now);
            return;
        }
        relightBusy = true;
        int stateBefore = RearLyricsLauncher.displayState(context, display);
        relightMainBefore = RearLyricsLauncher.displayState(context, 0);
        RearLyricsActivity.WindowState windowBefore = RearLyricsActivity.windowState();
        RearLyricsTrace.record(
                context,
                "panel-relight",
                reason + ": state=" + stateBefore + ", main=" + relightMainBefore
                        + ", window=" + windowBefore
                        + ", display=" + display
                        + ", " + panelLease);
        // The wake completion waits another 1200 ms before reading both display states, so the
        // outcome reflects the settled panel.
        RearLyricsLauncher.wake(
                context,
                target,
                display,
                () ->
                        main.postDelayed(
                                () -> {
                                    relightBusy = false;
                                    long checkedAt = SystemClock.elapsedRealtime();
                                    int stateAfter = RearLyricsLauncher.displayState(context, display);
                                    boolean awake = stateAfter == 2;
                                    int mainAfter = RearLyricsLauncher.displayState(context, 0);
                                    // The guard attributes a main-display change from its state
                                    // before and after the wake and whether the session is still
                                    // locked.
                                    RearPanelRelightGuard.Attribution attribution = relight.attribute(
                                            relightMainBefore == 2,
                                            mainAfter == 2,
                                            lockedNow());
                                    // Our wake turned the main display on: stop re-lighting for this lock.
                                    if (attribution == RearPanelRelightGuard.Attribution.OURS
                                            || attribution == RearPanelRelightGuard.Attribution.OURS_FINAL) {
                                        panelLease.end();
                                        RearLyricsTrace.record(
                                                context,
                                                "relight-woke-main",
                                                "lighting the rear panel also turned the main display on; "
                                                        + "lock-time re-light stopped ("
                                                        + attribution
                                                        + "); "
                                                        + relight.describe());
                                        nudge();
                                        return;
                                    }
                                    if (attribution == RearPanelRelightGuard.Attribution.USER_UNLOCK) {
                                        RearLyricsTrace.record(
                                                context,
                                                "relight-main-on-by-user",
                                                "the main display came on because the session was unlocked; "
                                                        + "re-light stays armed");
                                    }
                                    // The lease records whether the rear panel came back lit at
                                    // the time of this check.
                                    panelLease.onResult(awake, checkedAt);
                                    RearLyricsTrace.record(
                                            context,
                                            "panel-relight-outcome",
                                            "state=" + stateAfter
                                                    + (awake ? " (recovered)" : " (still dark)")
                                                    + ", main=" + mainAfter
                                                    + ", " + panelLease);
                                    nudge();
                                },
                                1200));
    }

    /**
     * Reads the subscreen timeout setting through the binder at lock and unlock, logging whether
     * it changed since the last read.
     */
    private void probeLockSetting(String moment) {
        if (LspRearBridge.selected(context)
                || shell == null
                || !shell.isBinderAlive()) return;
        RearLyricsLauncher.readSubscreenTimeout(
                shell,
                (ok, value) ->
                        main.post(
                                () -> {
                                    String current = ok ? value.trim() : "read-failed";
                                    boolean changed = !lockSettingValue.isEmpty()
                                            && !lockSettingValue.equals(current);
                                    RearLyricsTrace.record(
                                            context,
                                            "lock-setting",
                                            moment + ": subscreen_display_time=" + current
                                                    + (changed ? " (CHANGED from " + lockSettingValue + ")" : " (unchanged)"));
                                    lockSettingValue = current;
                                }));
    }

    /**
     * Registered in the constructor; only positive display ids trigger a lease sync, so
     * default-display changes are ignored. A registration failure is logged and not thrown.
     */
    private void registerPanelStateListener() {
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (dm == null) return;
        try {
            dm.registerDisplayListener(
                    new DisplayManager.DisplayListener() {
                        @Override
                        public void onDisplayAdded(int displayId) {}

                        @Override
                        public void onDisplayChanged(int displayId) {
                            if (displayId <= 0) return;
                            main.post(() -> syncPanelLease("display-event"));
                        }

                        @Override
                        public void onDisplayRemoved(int displayId) {}
                    },
                    main);
        } catch (Throwable throwable) {
            RearLyricsTrace.record(
                    context, "panel-listener", "registration failed: " + throwable);
        }
    }

    /** Keep the LSPosed power lease in line with the desired hold; redundant requests are suppressed. */
    private void syncLspPower() {
        if (LspRearBridge.selected(context)
                || !LspRearBridge.selected(context)
                || closing
                || powerBusy
                || lspPowerBusy) return;
        String session = RearLyricsActivity.currentSession();
        if (session.isEmpty() || shell == null || !shell.isBinderAlive()) return;
        boolean desired = !cameraOwned()
                && wanted()
                && !sleeping
                && (!coverSleepEnabled || !physicalCover);
        long now = SystemClock.elapsedRealtime();
        if (desired == lastHoldDesired
                && session.equals(leaseSession)
                && now < nextHoldRefresh) return;
        // Nothing held and nothing wanted: no call needed.
        if (!desired && !lspHolding && !lastHoldDesired) return;

        lspPowerBusy = true;
        lastHoldDesired = desired;
        leaseSession = session;
        RearLspPowerControl.apply(
                main,
                shell,
                rearDisplayForShell(),
                session,
                desired,
                (ok, detail) -> {
                    lspPowerBusy = false;
                    if (!RearLyricsActivity.isCurrentSession(session)) {
                        nudge();
                        return;
                    }
                    boolean previous = lspHolding;
                    lspHolding = ok && desired;
                    lspPowerDetail = detail;
                    if (previous != lspHolding || !ok) {
                        RearLyricsTrace.record(
                                context,
                                "lsp-lease",
                                "requested=" + desired + ", success=" + ok + ", " + detail);
                    }
                    // Refresh the lease periodically; retry sooner after a failure.
                    nextHoldRefresh = SystemClock.elapsedRealtime() + (ok ? 20_000 : 10_000);
                    if (!closing && RearLyricsActivity.isCurrentSession(session)) syncLspPower();
                });
    }

    /**
     * Manual activation: clears failure, dismissal and recovery state, persists the switch,
     * re-evaluates camera ownership, then either answers the callback at once or queues it for the
     * next launch result.
     */
    void enable(RearLyricsLauncher.Callback callback) {
        main.post(
                () -> {
                    enabled = true;
                    manual = true;
                    failures = 0;
                    nextAttempt = 0;
                    rendererFailed = false;
                    hostTried = false;
                    takeover.reset();
                    takeoverReported = false;
                    coveredRecovery.reset();
                    pendingVerify = null;
                    coveredBusy = false;
                    migrateOnce = false;
                    // Manual activation clears an earlier dismissal.
                    dismissed = false;
                    RearPlanA.clearDismissed(context);
                    occupancy.setDismissed(false);
                    reuseBroken = false;
                    playback.start(playing, SystemClock.elapsedRealtime());
                    schedulePauseReturn();
                    syncCoverMonitor();
                    context.getSharedPreferences("rear_lyrics", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("auto_enabled", true)
                            .apply();
                    syncCameraMonitor();
                    int displayId = rearDisplayForShell();
                    evaluateRear(SystemClock.elapsedRealtime());
                    // While the camera owns the display the callback succeeds immediately and a
                    // beat is set for 1000 ms, with no launch started.
                    if (cameraOwned()) {
                        callback.success(displayId, "背屏歌词已启用；相机使用期间让屏，空闲后自动恢复");
                        schedule(1000);
                        return;
                    }
                    // With no lyric window active, or a close running, the callback waits in the
                    // list for complete(), and a launch starts unless one is already in flight.
                    if (closing || !active(displayId)) {
                        callbacks.add(callback);
                        if (!pending && !RearLyricsLauncher.isStarting()) {
                            begin();
                        }
                        schedule(2000);
                    } else {
                        callback.success(displayId, "背屏歌词已启用，之后播放时自动显示");
                    }
                });
    }

    /**
     * enabled and the persisted switch change synchronously so wanted() turns false at once; the
     * dismissal, monitor stops and close are posted to the main looper.
     */
    void disable() {
        enabled = false;
        context.getSharedPreferences("rear_lyrics", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("auto_enabled", false)
                .apply();
        main.post(
                () -> {
                    dismiss("user-disabled");
                    cameraMonitor.stop();
                    coverMonitor.stop();
                    physicalCover = false;
                    main.removeCallbacks(pauseTimeout);
                    playback.reset();
                    rear.markSystemOwned("disabled");
                    attemptToken++;
                    pending = false;
                    missingRearWakes = 0;
                    main.removeCallbacks(bindTimeout);
                    main.removeCallbacks(check);
                    scheduled = false;
                    complete(false, -1, "背屏歌词已关闭", null);
                    closeWindow(CloseReason.USER);
                });
    }

    /**
     * Synchronized so concurrent callers agree on requestedPlaying; the main-thread check against
     * playing drops posts made redundant by later ones.
     */
    synchronized void playback(boolean isPlaying) {
        if (requestedPlaying == isPlaying) {
            return;
        }
        requestedPlaying = isPlaying;
        main.post(
                () -> {
                    if (playing == isPlaying) {
                        return;
                    }
                    playing = isPlaying;
                    playback.playback(isPlaying, SystemClock.elapsedRealtime());
                    schedulePauseReturn();
                    syncCoverMonitor();
                    // Resuming playback clears launch backoff so the window can return on the next
                    // beat.
                    if (isPlaying) {
                        failures = 0;
                        nextAttempt = 0;
                    }
                    syncPanelLease("playback");
                    nudge();
                });
    }

    /**
     * Playback service stopped: clears presentation and recovery state, hands the display back to
     * the system, fails queued callbacks and closes, while leaving the enabled switch set.
     */
    void stopped() {
        main.post(
                () -> {
                    coverMonitor.stop();
                    physicalCover = false;
                    main.removeCallbacks(pauseTimeout);
                    playback.reset();
                    // Stopping playback is not a user dismissal.
                    if (LspRearBridge.selected(context)) playback.returnToSystem();
                    playing = false;
                    requestedPlaying = false;
                    manual = false;
                    panelLease.end();
                    takeover.reset();
                    takeoverReported = false;
                    coveredRecovery.reset();
                    pendingVerify = null;
                    coveredBusy = false;
                    migrateOnce = false;
                    rear.markSystemOwned("stopped");
                    attemptToken++;
                    pending = false;
                    main.removeCallbacks(bindTimeout);
                    main.removeCallbacks(check);
                    scheduled = false;
                    complete(false, -1, "播放服务已停止，背屏开关仍保留", null);
                    closeWindow(CloseReason.USER);
                });
    }

    /**
     * The host card went away: hostTried is set, the attempt is no longer pending, and the next
     * beat decides what to present.
     */
    void hostDisconnected(String session) {
        main.post(
                () -> {
                    hostTried = true;
                    hostConnecting = false;
                    pending = false;
                    hostOwned = false;
                    RearLyricsTrace.record(
                            context,
                            "host-disconnected",
                            "session=" + session + ", " + RearHostBridge.detail());
                    nudge();
                });
    }

    /**
     * Called without posting, so the flag is written on the caller's thread.
     */
    void hostReady() {
        hostOwned = true;
    }

    /**
     * The host session token takes precedence while one exists; otherwise the activity's current
     * session is used.
     */
    String displaySession() {
        return RearHostBridge.hasSession()
                ? RearHostBridge.session()
                : RearLyricsActivity.currentSession();
    }

    void windowChanged() {
        main.post(this::nudge);
    }

    /**
     * Replaces any pending beat with one 350 ms out; when lyrics are not wanted schedule() posts
     * nothing.
     */
    private void nudge() {
        main.removeCallbacks(check);
        scheduled = false;
        schedule(350);
    }

    private void schedule(long delayMs) {
        // No beat is posted while lyrics are not wanted, so the loop pauses until a nudge arrives
        // after intent returns.
        if (!scheduled && wanted()) {
            scheduled = true;
            main.postDelayed(check, delayMs);
        }
    }

    /** Forward a heartbeat to the host session while it is wanted. */
    public void pulseHeartbeat(long timeoutAt) {
        if (!wanted() || !LspRearBridge.selected(context) || !RearHostBridge.hasSession()) return;
        RearHostBridge.pulse(context, timeoutAt);
    }

    /**
     * One beat: syncs the camera monitor, publishes rear context, then runs the LSP host-card path
     * or the window path through camera, cover, task-list and launch checks, and reschedules
     * itself.
     */
    private void checkWindow() {
        syncCameraMonitor();
        LyricSyncLedger.get().rearContext(
                wanted() && !dismissed, cameraOwned(), sleeping || RearHostBridge.renderSuspended());
        if (!wanted()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (LspRearBridge.selected(context)) {
            // The LSP backend shows only the host card, so any activity window is first closed
            // with SWITCH; otherwise the host is pulsed or begin() is called, on a 2000 ms beat.
            if (RearLyricsActivity.hasWindow() || RearLyricsActivity.isEnabled()) {
                closeWindow(CloseReason.SWITCH);
            } else {
                if (RearHostBridge.hasSession()) {
                    RearHostBridge.pulse(context, now);
                } else if (!closing) {
                    begin();
                }
                schedule(2000);
                return;
            }
            schedule(2000);
            return;
        }
        RearFaultDiagnostics.onLockChanged(context, main, lockedNow());
        evaluateRear(now);
        // While the camera owns the display the task list keeps being probed so its return is
        // noticed.
        if (cameraOwned()) {
            // Keep probing the rear task list while the camera owns the display.
            if (!closing && !pending && !RearLyricsLauncher.isStarting()) {
                inspectFront(findRearDisplayId(context), now);
            }
            // Plan A picks the beat from RearWindowPolicy; the legacy engine uses 600 ms while
            // releasing, 3000 ms while the device is busy and 1000 ms otherwise.
            schedule(planA()
                    ? RearWindowPolicy.cameraBeatMs(planRestoring, planLook.deviceBusy)
                    : (rear.state() == RearHandoffState.State.RELEASING
                    ? 600
                    : (observation.deviceBusy ? 3000 : 1000)));
            return;
        }
        if (!pending && !RearLyricsLauncher.isStarting()) {
            if (!playing && LspRearBridge.selected(context)
                    && playback.due(now)) {
                returnAfterPause();
                return;
            }
            // A close in progress is polled every 500 ms.
            if (closing) {
                schedule(500);
                return;
            }
            recordOwnershipChange();
            syncCoverMonitor();
            syncLspPower();
            syncPanelLease("heartbeat");
            // When the cover policy forbids recovery, the beat only adjusts sleep: sleep if the
            // cover closed, wake once the cover is open and nextAttempt has passed.
            if (!RearCoverPolicy.mayRecoverWindow(
                    sleeping, powerBusy, coverSleepEnabled, physicalCover)) {
                if (coverSleepEnabled && physicalCover && !sleeping && !powerBusy) {
                    changeSleep(true);
                }
                if (sleeping && !physicalCover && !powerBusy && now >= nextAttempt) {
                    changeSleep(false);
                }
                schedule(2000);
                return;
            }
            int displayId = findRearDisplayId(context);
            // A window counts as manageable only when it shows on the found rear display and is
            // not covered.
            boolean manageableWindow =
                    displayId >= 0
                            && !covered
                            && RearLyricsActivity.isShowingOnDisplay(displayId);
            inspectFront(displayId, now);

            if (active(displayId)) {
                wakeTried = false;
                if (LspRearBridge.selected(context) && lspHolding) {
                    lockRecovery = false;
                }
            }

            // The rear display is gone; try a bounded number of wakes.
            if (displayId < 0) {
                wakeMissingRear(now);
                schedule(2000);
                return;
            }

            // The rear centre is in front while our window is attached but hidden;
            // covered recovery handles that case instead of a new launch.
            boolean foreignOwner =
                    displayId >= 0
                            && evidence != null
                            && evidence.readable
                            && "com.xiaomi.subscreencenter".equals(evidence.rearPackage())
                            && RearLyricsActivity.attachedWindowOnDisplay(displayId) != null
                            && !RearLyricsActivity.isShowingOnDisplay(displayId);

            // Exhausted takeover recovery, blocked covered recovery or a foreign owner skip the
            // launch; otherwise RearLyricsPolicy decides from intent, config, display state,
            // in-flight work and backoff.
            if (takeover.exhausted()
                    || coveredRecovery.blocked()
                    || foreignOwner
                    || !RearLyricsPolicy.shouldAttempt(
                    enabled,
                    playing,
                    manual,
                    RearLyricsState.hasConfig(),
                    manageableWindow
                            && RearLyricsLauncher.displayState(context, displayId) == 2,
                    pending || waking || RearLyricsLauncher.isStarting(),
                    now,
                    nextAttempt,
                    lockRecovery)) {
                schedule(2000);
                return;
            }
            begin();
            schedule(2000);
            return;
        }

        // A launch is in flight, so the next beat comes after 1200 ms.
        schedule(1200);
    }

    /**
     * Uses the remembered display id because discovery failed; at most 8 wakes are sent, 5000 ms
     * apart, and the eighth is logged as the last.
     */
    private void wakeMissingRear(long now) {
        int displayId = RearLyricsLauncher.rememberedRear(context);
        if (displayId <= 0
                || waking
                || now < nextMissingWake
                || shell == null
                || !shell.isBinderAlive()
                || missingRearWakes >= 8) {
            return;
        }
        missingRearWakes++;
        waking = true;
        nextMissingWake = now + 5000;
        if (missingRearWakes == 8) {
            RearLyricsTrace.record(
                    context,
                    "rear-missing",
                    "display " + displayId + " is gone; last wake attempt, waiting for it to reappear");
        }
        RearLyricsLauncher.wakeMissing(
                context,
                shell,
                displayId,
                () -> main.post(() -> {
                    waking = false;
                    nudge();
                }));
    }

    /**
     * Launch entry: presentable intent, no host bind or session, and no close in progress are
     * required, in that order, before either backend is tried.
     */
    private void begin() {
        if (!canPresent()) {
            return;
        }
        if (hostConnecting) return;
        if (RearHostBridge.hasSession()) {
            schedule(1000);
            return;
        }
        // Wait for a running close to finish before presenting again.
        if (closing) {
            schedule(500);
            return;
        }
        try {
            if (LspRearBridge.selected(context)) {
                // An activity window left from the other backend is closed with SWITCH first;
                // finishClosing then nudges and a later begin() shows the card.
                if (RearLyricsActivity.isEnabled() || RearLyricsActivity.hasWindow()) {
                    closeWindow(CloseReason.SWITCH);
                    return;
                }
                if (SystemClock.elapsedRealtime() < nextAttempt) {
                    schedule(2000);
                    return;
                }
                hostConnecting = true;
                pending = true;
                // The token lets the host result be dropped if a stop, dismissal or newer attempt
                // intervened.
                final int token = ++attemptToken;
                RearHostBridge.show(
                        context,
                        rearDisplayForShell(),
                        (ok, displayId, message) -> {
                            if (token != attemptToken) return;
                            hostConnecting = false;
                            pending = false;
                            if (ok) {
                                complete(true, displayId, message, null);
                                schedule(2000);
                            } else {
                                // A failed host card backs off 15000 ms before another show is
                                // tried.
                                nextAttempt = SystemClock.elapsedRealtime() + 15000;
                                RearLyricsTrace.record(context, "native-card-failed", message);
                                complete(false, -1, message, null);
                                schedule(2000);
                            }
                        });
                return;
            }
            // Shizuku must be running and granted; otherwise the attempt fails into the normal
            // retry backoff.
            if (!Shizuku.pingBinder() || Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
                finishFailure("等待 Shizuku 运行并授权听屿；自动启动开关已保留", null);
                return;
            }
            int displayId = rearDisplayForShell();
            if (displayId < 0) {
                finishFailure("未检测到小米背屏，等待背屏可用后重试", null);
                return;
            }
            // pending is set before binding so the connection callback knows a launch is still
            // wanted.
            pending = true;
            if (shell != null && shell.isBinderAlive()) {
                launch();
                return;
            }
            main.removeCallbacks(bindTimeout);
            main.postDelayed(bindTimeout, 12000);
            Shizuku.bindUserService(
                    new Shizuku.UserServiceArgs(
                            new ComponentName(context, ShellUserService.class))
                            .tag("folia-rear-lyrics")
                            .version(255)
                            .processNameSuffix("rear_lyrics")
                            .daemon(false),
                    connection);
        } catch (Exception error) {
            finishFailure("无法连接 Shizuku：" + error.getMessage(), error);
        }
    }

    /**
     * Asks the takeover policy whether to re-front this lock; a refusal that exhausts the budget
     * is reported once via takeoverReported.
     */
    private void recoverFromTakeover(long now) {
        if (pending || RearLyricsLauncher.isStarting() || coveredBusy) return;
        RearTakeoverPolicy.Decision decision =
                takeover.evaluate(
                        wanted(), lockedNow(), true, cameraOwned(), closing, now);
        if (decision != RearTakeoverPolicy.Decision.RECOVER) {
            if (takeover.exhausted() && !takeoverReported) {
                takeoverReported = true;
                RearLyricsTrace.record(
                        context,
                        "takeover-exhausted",
                        "no further re-front this lock; rear front=" + frontTask
                                + "; " + takeover);
            }
            return;
        }
        covered = false;
        nextAttempt = 0;
        RearLyricsTrace.record(
                context,
                "takeover-recover",
                "rear front=" + frontTask
                        + "; attempt " + takeover.attempts() + "/12"
                        + ", consecutiveFailures=" + takeover.consecutiveFailures()
                        + "/3"
                        + ", backend="
                        + (LspRearBridge.selected(context) ? "lsp" : "shizuku"));
        begin();
    }

    /**
     * Recovers a window hidden behind the rear centre: chooses between rebuild, a mechanism
     * attempt or blocked, based on whether our window still exists or shows and which launch
     * routes remain allowed.
     */
    private void recoverCovered(long now) {
        if (pending || planRestoring || coveredBusy || RearLyricsLauncher.isStarting()) {
            return;
        }
        if (!wanted() || closing) {
            coveredRecovery.reset();
            return;
        }
        int displayId = findRearDisplayId(context);
        if (displayId < 0) return;
        boolean existing = RearLyricsActivity.attachedWindowOnDisplay(displayId) != null;
        boolean showing = RearLyricsActivity.isShowingOnDisplay(displayId);
        RearLaunchRoute.Mode currentRoute = LspRearBridge.selected(context)
                ? RearLaunchRoute.Mode.REUSE : RearLaunchRoute.readMode(context);
        // A route already in use is excluded from the candidates; the LSP backend counts as REUSE
        // and never allows reuse.
        boolean allowMigrate = currentRoute != RearLaunchRoute.Mode.MIGRATE;
        boolean allowReuse =
                currentRoute != RearLaunchRoute.Mode.REUSE
                        && !LspRearBridge.selected(context);
        RearCoveredRecovery.Plan plan =
                coveredRecovery.evaluate(
                        wanted(), cameraOwned(), closing, existing, showing, true,
                        allowReuse, allowMigrate, now);
        switch (plan.decision) {
            case REBUILD:
                RearLyricsTrace.record(
                        context,
                        "covered-rebuild",
                        "the lyric window is gone (not hidden); one safe rebuild; "
                                + plan.reason);
                // A missing window cannot be re-fronted, so reuse is marked broken and the rebuild
                // goes through the takeover launch path.
                reuseBroken = true;
                recoverFromTakeover(now);
                return;
            case ATTEMPT:
                runCoveredMechanism(plan.mechanism, displayId, now);
                return;
            default:
                // Blocked: report the diagnosis once.
                if (coveredRecovery.claimReport()) {
                    RearLyricsTrace.record(
                            context,
                            "covered-blocked",
                            "不再抢前台：" + coveredRecovery.blockedReason()
                                    + "; window=" + RearLyricsActivity.windowState()
                                    + "; rear=" + RearFaultDiagnostics.stateName(
                                            RearLyricsLauncher.displayState(
                                                    context, displayId))
                                    + "; front=" + frontTask
                                    + "; probe=" + RearLyricsLauncher.lastFrontProbe()
                                    + "; " + coveredRecovery);
                }
                return;
        }
    }

    /**
     * Runs one recovery mechanism: a migrate is armed and delegated to begin(), while any other
     * mechanism moves our task to front and is verified 1400 ms later.
     */
    private void runCoveredMechanism(
            RearCoveredRecovery.Mechanism mechanism, int displayId, long now) {
        coveredBusy = true;
        RearLyricsTrace.record(
                context,
                "covered-recover",
                mechanism + "; window=" + RearLyricsActivity.windowState()
                        + "; rear=" + RearFaultDiagnostics.stateName(
                                RearLyricsLauncher.displayState(context, displayId))
                        + "; front=" + frontTask
                        + "; " + coveredRecovery);
        if (mechanism == RearCoveredRecovery.Mechanism.MAIN_STAGE_MIGRATE) {
            // Route through begin() with the migrate flag armed; the launch result settles it.
            coveredBusy = false;
            migrateOnce = true;
            pendingVerify = mechanism;
            pendingVerifyAt = now + MIGRATE_TIMEOUT_MS;
            lastMigrate = "started";
            RearLyricsTrace.record(
                    context,
                    "covered-migrate",
                    "stage a transparent task on display 0 and move it to "
                            + displayId + "; window=" + RearLyricsActivity.windowState()
                            + "; front=" + frontTask
                            + "; mode=" + RearLaunchRoute.readMode(context));
            begin();
            return;
        }
        RearLyricsActivity.WindowState window = RearLyricsActivity.windowState();
        int taskId = window == null ? -1 : window.taskId;
        RearTaskRefront.moveToFront(
                context,
                taskId,
                result ->
                        main.post(
                                () -> {
                                    // A refused move settles the attempt as permission denied
                                    // immediately, without a verify.
                                    if (result.refused()) {
                                        coveredRecovery.onResult(
                                                mechanism,
                                                RearCoveredRecovery.Result.PERMISSION_DENIED,
                                                false,
                                                result.toString(),
                                                SystemClock.elapsedRealtime());
                                        coveredBusy = false;
                                        nudge();
                                        return;
                                    }
                                    // Dispatched, not confirmed; verify after a delay.
                                    armVerify(mechanism, 1400);
                                }));
    }

    /**
     * Records which mechanism is awaiting judgement and posts verifyTick after the delay.
     */
    private void armVerify(RearCoveredRecovery.Mechanism mechanism, long delayMs) {
        pendingVerify = mechanism;
        pendingVerifyAt = SystemClock.elapsedRealtime() + delayMs;
        main.postDelayed(this::verifyTick, delayMs);
    }

    /** Judge one pending attempt from readable state; never from dispatch. */
    private void verifyTick() {
        // A tick that arrives with nothing pending or before the deadline does nothing, so an
        // earlier tick cannot settle a later attempt.
        if (pendingVerify == null
                || SystemClock.elapsedRealtime() < pendingVerifyAt) {
            return;
        }
        RearCoveredRecovery.Mechanism mechanism = pendingVerify;
        int displayId = findRearDisplayId(context);
        if (displayId < 0) {
            finishVerify(mechanism, RearCoveredRecovery.Result.WINDOW_GONE,
                    "rear display gone");
            return;
        }
        if (RearLyricsActivity.isShowingOnDisplay(displayId)) {
            finishVerify(mechanism, RearCoveredRecovery.Result.RECOVERED,
                    "window visible");
            return;
        }
        RearLyricsActivity.WindowState window = RearLyricsActivity.windowState();
        int taskId = window == null ? -1 : window.taskId;
        RearLyricsLauncher.probeFront(
                context,
                shell,
                displayId,
                taskId,
                (probe, summary) ->
                        main.post(
                                () -> {
                                    RearCoveredRecovery.Result result;
                                    String detail;
                                    // Visibility is checked again after the probe, because the
                                    // window may have come back while the probe ran.
                                    if (RearLyricsActivity.isShowingOnDisplay(
                                            findRearDisplayId(context))) {
                                        result = RearCoveredRecovery.Result.RECOVERED;
                                        detail = "window visible";
                                    } else if (probe.status
                                            == RearTaskTable.Status.UNREADABLE) {
                                        result =
                                                RearCoveredRecovery.Result
                                                        .COMMAND_UNSUPPORTED;
                                        detail = "front table unreadable: "
                                                + probe.reason;
                                    } else if (probe.status
                                            == RearTaskTable.Status.TASK_ABSENT) {
                                        result = RearCoveredRecovery.Result.TASK_NOT_FOUND;
                                        detail = "task " + taskId
                                                + " absent from a readable table";
                                    } else {
                                        // With a readable table and our task present, the front
                                        // package separates a stopped window of ours, a retake by
                                        // the rear centre and any other owner.
                                        String front = RearTaskTable.packageOf(
                                                probe.front == null
                                                        ? null : probe.front.component);
                                        if (context.getPackageName().equals(front)) {
                                            result = RearCoveredRecovery.Result.NOT_FRONTED;
                                            detail = "front is ours but the window is"
                                                    + " stopped (" + window + ")";
                                        } else if ("com.xiaomi.subscreencenter"
                                                .equals(front)) {
                                            result = RearCoveredRecovery.Result
                                                    .SYSTEM_RETAKEN;
                                            detail = "front is the rear centre again ("
                                                    + probe.front.component + ")";
                                        } else {
                                            result = RearCoveredRecovery.Result.NOT_FRONTED;
                                            detail = "front="
                                                    + (probe.front == null
                                                    ? "?" : probe.front.component);
                                        }
                                    }
                                    finishVerify(mechanism, result, detail);
                                    nudge();
                                }));
    }

    /**
     * Clears the pending attempt, reports the result to covered recovery, and either resets launch
     * state after a recovery or ends the panel lease once recovery is blocked.
     */
    private void finishVerify(RearCoveredRecovery.Mechanism mechanism,
                              RearCoveredRecovery.Result result, String detail) {
        pendingVerify = null;
        long now = SystemClock.elapsedRealtime();
        boolean recovered = result == RearCoveredRecovery.Result.RECOVERED;
        coveredRecovery.onResult(mechanism, result, recovered, detail, now);
        coveredBusy = false;
        RearLyricsTrace.record(
                context,
                "covered-outcome",
                mechanism + " -> " + result + " (" + detail + ")"
                        + "; window=" + RearLyricsActivity.windowState()
                        + "; rear=" + RearFaultDiagnostics.stateName(
                                RearLyricsLauncher.displayState(
                                        context, findRearDisplayId(context)))
                        + "; " + coveredRecovery);
        if (result == RearCoveredRecovery.Result.RECOVERED) {
            covered = false;
            lockRecovery = false;
            failures = 0;
            reuseBroken = false;
            // A recovered window defers the next launch by 2000 ms so the next beat does not
            // relaunch over it.
            nextAttempt = now + 2000;
            if (planA() && planRestoring) finishPlanARestore(true);
            complete(true, findRearDisplayId(context), "背屏歌词已恢复到前台", null);
        } else if (coveredRecovery.blocked()) {
            // No mechanisms left for this lock; stop keeping the panel lit.
            panelLease.end();
            RearLyricsTrace.record(
                    context,
                    "covered-give-up",
                    "stop re-lighting the rear panel; " + coveredRecovery.blockedReason());
        }
        nudge();
    }

    /**
     * Locked means the keyguard is showing, or the device is secure and the main display is not in
     * state 2.
     */
    private boolean lockedNow() {
        KeyguardManager keyguard =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null
                && (keyguard.isKeyguardLocked()
                || (keyguard.isDeviceSecure()
                && RearLyricsLauncher.displayState(context, 0) != 2));
    }

    /**
     * Probes the rear task list through the binder, at most once every 2000 ms and never while a
     * launch is in flight, then updates camera flags, the front description, takeover and covered
     * state from the result.
     */
    private void inspectFront(int displayId, long now) {
        if (LspRearBridge.selected(context)) return;
        if (displayId < 0
                || probing
                || pending
                || RearLyricsLauncher.isStarting()
                || now - lastProbe < 2000
                || shell == null
                || !shell.isBinderAlive()) return;
        probing = true;
        lastProbe = now;
        // Bind the read to the session it was issued for.
        final String session = RearLyricsActivity.currentSession();
        RearLyricsLauncher.inspectFront(
                shell,
                displayId,
                tasks -> main.post(() -> {
                    probing = false;
                    if (LspRearBridge.selected(context)) return;
                    RearLyricsTaskList.Evidence snapshot =
                            RearLyricsTaskList.parse(tasks, displayId);
                    evidence = snapshot;
                    if (snapshot.readable) lastRearTaskAt = SystemClock.elapsedRealtime();
                    String description = snapshot.describe();
                    if (!description.equals(frontTask)) {
                        frontTask = description;
                        RearLyricsTrace.record(context, "rear-front", description);
                    }
                    // An unreadable list keeps the previous camera flags; Plan A still
                    // re-evaluates, since its silence timer depends on readability.
                    if (!snapshot.readable) {
                        if (planA()) evaluateRear(SystemClock.elapsedRealtime());
                        schedule(1500);
                        return;
                    }
                    boolean nextRearCamera = snapshot.rearCameraTask();
                    boolean nextMainCamera = snapshot.mainCameraTask();
                    boolean ownershipChanged =
                            nextRearCamera != rearTaskCamera
                                    || nextMainCamera != mainTaskCamera;
                    rearTaskCamera = nextRearCamera;
                    mainTaskCamera = nextMainCamera;
                    String front = snapshot.rearPackage();
                    boolean fronted = context.getPackageName().equals(front);
                    long completedAt = SystemClock.elapsedRealtime();
                    // Our package in front confirms the takeover; the rear centre in front starts
                    // covered recovery.
                    if (fronted) {
                        takeover.observe(true, completedAt);
                        if (RearLyricsActivity.isShowingOnDisplay(displayId)) {
                            coveredRecovery.onVisible();
                        }
                    } else if ("com.xiaomi.subscreencenter".equals(front)) {
                        recoverCovered(completedAt);
                    }
                    if (planA()) evaluateRear(SystemClock.elapsedRealtime());
                    // A change in camera flags is handled by a fresh beat rather than by the
                    // window logic below, which used the old flags.
                    if (ownershipChanged) {
                        RearLyricsTrace.record(
                                context,
                                "rear-front-ownership",
                                "rearCameraTask=" + nextRearCamera
                                        + ", mainCameraTask=" + nextMainCamera);
                        nudge();
                        return;
                    }

                    // Our task is still in front while the camera owns the display.
                    if (!nextRearCamera && cameraOwned()
                            && context.getPackageName().equals(snapshot.rearPackage())) {
                        // When RearWindowPolicy allows finishing for the camera the window is
                        // finished at once; otherwise move-to-back is retried first.
                        if (RearWindowPolicy.mayFinishForCamera(planA())) {
                            RearLyricsTrace.record(
                                    context, "camera-yield-hard-release",
                                    "our task is still front on the rear display; finishing it");
                            RearLyricsActivity.finishIfShown();
                            return;
                        }
                        // Move to back first; finish the window after three refusals.
                        if (hardYieldTries++ < 3) {
                            RearLyricsTrace.record(
                                    context, "camera-yield-retry",
                                    "our task is still front on the rear display; retry "
                                            + hardYieldTries);
                            RearLyricsActivity.yieldToCamera();
                            return;
                        }
                        RearLyricsTrace.record(
                                context, "camera-yield-fallback",
                                "moveTaskToBack refused 3x; finishing the window so the"
                                        + " camera can draw");
                        RearLyricsActivity.finishIfShown();
                        return;
                    }

                    if (!RearLyricsActivity.isCurrentSession(session)) return;
                    RearLyricsActivity.WindowState window = RearLyricsActivity.windowState();
                    // Covered means the rear front task is readable and differs from our window's
                    // task; a change resets the launch timer when covering starts.
                    boolean next =
                            snapshot.taskId >= 0
                                    && window != null
                                    && snapshot.taskId != window.taskId;
                    if (snapshot.taskId >= 0 && covered != next) {
                        covered = next;
                        if (next) {
                            nextAttempt = 0;
                        }
                        nudge();
                    }
                }));
    }

    /**
     * Shizuku-backend launch: consumes the one-shot migrate flag, rechecks presentability, and
     * starts RearLyricsLauncher with a token so each callback applies only to the current attempt.
     */
    private void launch() {
        if (LspRearBridge.selected(context)) {
            // The LSP backend presents through the native card only.
            pending = false;
            RearLyricsTrace.record(
                    context, "legacy-lsp-blocked", "NATIVE_CARD exclusively owns LSP display");
            return;
        }
        // The migrate flag is cleared before the checks below, so it applies to this launch only
        // even when the launch is skipped.
        boolean tryMigrate = migrateOnce;
        migrateOnce = false;
        if (!canPresent()) {
            pending = false;
            return;
        }
        if (RearLyricsLauncher.isStarting()) return;
        final int token = ++attemptToken;
        RearLyricsLauncher.start(
                context,
                new RearLyricsLauncher.Callback() {
                    @Override
                    public void success(int displayId, String message) {
                        main.post(
                                () -> {
                                    if (token != attemptToken) return;
                                    pending = false;
                                    long now = SystemClock.elapsedRealtime();
                                    // Presentation was withdrawn during the launch: the restore is
                                    // closed out as failed for Plan A or confirmed for the legacy
                                    // state, and no success is reported.
                                    if (!canPresent()) {
                                        // Presentation was superseded while the launch was in flight.
                                        if (planA()) {
                                            if (planRestoring) finishPlanARestore(false);
                                        } else {
                                            rear.restoreFinished(true, now);
                                        }
                                        RearLyricsTrace.record(
                                                context,
                                                "camera-restore-superseded",
                                                planA()
                                                        ? occupancy.describe(now)
                                                        : rear.describe(now));
                                        schedule(700);
                                        return;
                                    }
                                    covered = false;
                                    lockRecovery = false;
                                    failures = 0;
                                    // Success clears covered and failure state and defers the next
                                    // attempt by 2000 ms.
                                    nextAttempt = now + 2000;
                                    // An armed migrate succeeded: settle it here.
                                    if (pendingVerify
                                            == RearCoveredRecovery.Mechanism
                                                    .MAIN_STAGE_MIGRATE) {
                                        lastMigrate = "RECOVERED("
                                                + RearLyricsLauncher.routeLabel() + ")";
                                        coveredRecovery.onResult(
                                                RearCoveredRecovery.Mechanism
                                                        .MAIN_STAGE_MIGRATE,
                                                RearCoveredRecovery.Result.RECOVERED,
                                                true,
                                                "migrated and visible",
                                                now);
                                        pendingVerify = null;
                                    }
                                    if (planA()) {
                                        if (planRestoring) finishPlanARestore(true);
                                    } else {
                                        rear.restoreFinished(true, now);
                                        rear.markActive();
                                    }
                                    // A cover closed during the launch puts the new window
                                    // straight to sleep.
                                    if (coverSleepEnabled && physicalCover) {
                                        changeSleep(true);
                                    }
                                    complete(true, displayId, message, null);
                                    schedule(2000);
                                });
                    }

                    @Override
                    public void failure(String message, Exception error) {
                        main.post(
                                () -> {
                                    if (token == attemptToken) {
                                        finishFailure(message, error);
                                    }
                                });
                    }

                    @Override
                    public void cancelled(String message) {
                        main.post(
                                () -> {
                                    if (token == attemptToken) {
                                        finishCancelled(message);
                                    }
                                });
                    }

                    @Override
                    public void covered(String message, String diagnostics) {
                        main.post(
                                () -> {
                                    if (token == attemptToken) {
                                        finishCovered(message, diagnostics);
                                    }
                                });
                    }
                },
                shell,
                rearDisplayForShell(),
                tryMigrate);
        syncLspPower();
    }

    /**
     * The launch found our window covered: marks covered and lockRecovery, opens a recovery
     * episode, fails any Plan A restore, stores the message and fails queued callbacks.
     */
    private void finishCovered(String message, String diagnostics) {
        pending = false;
        main.removeCallbacks(bindTimeout);
        covered = true;
        lockRecovery = true;
        coveredRecovery.beginEpisode();
        if (planA() && planRestoring) finishPlanARestore(false);
        context.getSharedPreferences("rear_lyrics", Context.MODE_PRIVATE)
                .edit()
                .putString("launch_message", message)
                .apply();
        RearLyricsTrace.record(
                context, "covered-detected", message + "; " + diagnostics
                        + "; " + coveredRecovery);
        complete(false, -1, message, null);
        nudge();
    }

    /**
     * Settles a failed launch: records an armed migrate as NOT_FRONTED, applies restore-specific
     * backoff when a camera restore was running, or the policy retry delay otherwise.
     */
    private void finishFailure(String message, Exception error) {
        pending = false;
        main.removeCallbacks(bindTimeout);
        long now = SystemClock.elapsedRealtime();
        // Record the outcome of an armed migrate that failed.
        if (pendingVerify
                == RearCoveredRecovery.Mechanism.MAIN_STAGE_MIGRATE) {
            lastMigrate = "FAILED(" + message + ")";
            RearLyricsTrace.record(
                    context, "covered-migrate-failed",
                    message + "; " + RearLyricsLauncher.routeLabel());
            coveredRecovery.onResult(
                    RearCoveredRecovery.Mechanism.MAIN_STAGE_MIGRATE,
                    RearCoveredRecovery.Result.NOT_FRONTED,
                    false, message, now);
            pendingVerify = null;
            migrateOnce = false;
        }
        if (planA() ? planRestoring : rear.restoring()) {
            int attempts;
            if (planA()) {
                finishPlanARestore(false);
                // A Plan A restore failure retries after 2000 ms and counts as one attempt, so the
                // log capture below needs the legacy attempt count.
                nextAttempt = now + 2000;
                attempts = 1;
            } else {
                rear.restoreFinished(false, now);
                attempts = rear.restoreAttempts();
                // Backoff comes from the hand-off state, capped at six seconds.
                nextAttempt = now + Math.min(6000, RearHandoffState.backoff(attempts));
            }
            context.getSharedPreferences("rear_lyrics", Context.MODE_PRIVATE)
                    .edit()
                    .putString("launch_message", "相机退出后恢复背屏歌词失败：" + message + "，稍后自动重试")
                    .apply();
            RearLyricsTrace.record(context, "camera-restore-failed", message);
            // From the third failed legacy restore on, the system log is captured with the failure
            // message.
            if (attempts >= 3) {
                RearCameraLog.capture(context, shell, "restore failed " + attempts + "x: " + message);
            }
        } else {
            // retryDelay receives the failure count before the increment, so the first failure
            // uses retryDelay(0).
            nextAttempt = now + RearLyricsPolicy.retryDelay(failures++);
            context.getSharedPreferences("rear_lyrics", Context.MODE_PRIVATE)
                    .edit()
                    .putString("launch_message", message)
                    .apply();
        }
        complete(false, -1, message, error);
        schedule(1500);
    }

    /**
     * A cancelled launch is not a failure: no backoff is added and the beat comes back in 600 ms.
     */
    private void finishCancelled(String message) {
        pending = false;
        if (planA() && planRestoring) finishPlanARestore(false);
        RearLyricsTrace.record(context, "camera-restore-cancelled", message);
        schedule(600);
    }

    /**
     * The list is copied and cleared before callbacks run, so a callback that re-registers does
     * not modify the list being iterated.
     */
    private void complete(boolean success, int displayId, String message, Exception error) {
        List<RearLyricsLauncher.Callback> pendingCallbacks = new ArrayList<>(callbacks);
        callbacks.clear();
        for (RearLyricsLauncher.Callback callback : pendingCallbacks) {
            if (success) {
                callback.success(displayId, message);
            } else {
                callback.failure(message, error);
            }
        }
    }

    /**
     * Active means the lyric window shows, uncovered, on a rear display in state 2; a host session
     * reports through its own active flag.
     */
    private boolean active(int displayId) {
        // A host session reports its own state.
        if (RearHostBridge.hasSession()) return RearHostBridge.active();
        return displayId >= 0
                && !covered
                && RearLyricsActivity.isShowingOnDisplay(displayId)
                && RearLyricsLauncher.displayState(context, displayId) == 2;
    }

    /**
     * Logs a lock-time snapshot whose verdict checks, in order, display presence, panel state 2,
     * our window on that display, and whether it is visible and drawn.
     */
    private void probeLock(String moment) {
        int display = findRearDisplayId(context);
        int state = display >= 0 ? RearLyricsLauncher.displayState(context, display) : -1;
        RearLyricsActivity.WindowState window = RearLyricsActivity.windowState();
        String verdict = display < 0
                ? "rear-display-absent"
                : state != 2
                ? "panel-off"
                : window == null || window.displayId != display
                ? "window-not-on-rear"
                : window.visible && window.drawn ? "window-visible" : "window-not-rendering";
        long now = SystemClock.elapsedRealtime();
        RearLyricsTrace.record(
                context,
                "lock-probe",
                moment
                        + ": " + verdict
                        + ", display=" + display
                        + ", state=" + state
                        + ", window=" + window
                        + ", front=" + frontTask
                        + ", backend=" + (LspRearBridge.selected(context) ? "lsp" : "shizuku")
                        + ", engine=" + RearPlanA.engine(context)
                        + ", sleeping=" + sleeping
                        + ", covered=" + covered
                        + ", coverSleep=" + coverSleepEnabled
                        + ", physicalCover=" + physicalCover
                        + ", panelLease=" + panelLease
                        + ", takeover=" + takeover
                        + ", lockSetting=" + lockSettingValue
                        + ", holding=" + lspHolding
                        + ", lease=" + lspPowerDetail
                        + ", "
                        + (planA() ? occupancy.describe(now) : rear.describe(now)));
    }

    /**
     * Registers a screen-off, screen-on and user-present receiver and a display listener, both
     * handled on the main looper, which nudge the beat after each event.
     */
    private void watchDisplays() {
        IntentFilter power = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        power.addAction(Intent.ACTION_SCREEN_ON);
        power.addAction(Intent.ACTION_USER_PRESENT);
        BroadcastReceiver receiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        if (LspRearBridge.selected(context)) {
                            nudge();
                            return;
                        }
                        // Screen-off with lyrics wanted and no sleep in progress arms lock
                        // recovery: launch and hold timers reset, the takeover budget is renewed
                        // and the panel lease starts.
                        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                                && wanted()
                                && !sleeping
                                && !powerBusy) {
                            lockRecovery = true;
                            nextAttempt = 0;
                            wakeTried = false;
                            nextHoldRefresh = 0;
                            takeover.reset();
                            takeoverReported = false;
                            if (LspRearBridge.selected(context)) {
                                probeLock("lsp");
                            } else {
                                panelLease.begin(SystemClock.elapsedRealtime());
                                probeLock("shizuku");
                            }
                            syncLspPower();
                            syncPanelLease("screen-off");
                            probeLockSetting("at-lock");
                        } else if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                            panelLease.end();
                            takeover.reset();
                            takeoverReported = false;
                            probeLockSetting("at-unlock");
                        }
                        lastProbe = 0;
                        RearLyricsTrace.record(
                                context, "power-event", intent.getAction());
                        nudge();
                    }
                };
        // From Android 13 the receiver is registered as not exported, since only system broadcasts
        // are expected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, power, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, power);
        }

        DisplayManager displayManager =
                (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager != null) {
            displayManager.registerDisplayListener(
                    new DisplayManager.DisplayListener() {
                        @Override
                        public void onDisplayAdded(int displayId) {
                            missingRearWakes = 0;
                            nextMissingWake = 0;
                            nextAttempt = 0;
                            lastProbe = 0;
                            RearLyricsTrace.record(
                                    context, "rear-display-added", "display=" + displayId);
                            nudge();
                        }

                        @Override
                        public void onDisplayRemoved(int displayId) {
                            if (displayId == findRearDisplayId(context)) {
                                missingRearWakes = 0;
                            }
                            nudge();
                        }

                        @Override
                        public void onDisplayChanged(int displayId) {
                            // Rear-display state changes are traced; state 1 while the hold is
                            // believed held, with no sleep, power command or camera ownership, is
                            // logged as the panel sleeping despite the hold.
                            if (displayId == findRearDisplayId(context)) {
                                int state = RearLyricsLauncher.displayState(context, displayId);
                                if (state != lastRearPower) {
                                    lastRearPower = state;
                                    // The panel went to sleep although our lease was held.
                                    if (state == 1
                                            && lspHolding
                                            && !sleeping
                                            && !powerBusy
                                            && !cameraOwned()) {
                                        RearLyricsTrace.record(
                                                context,
                                                "rear-sleep-defeated",
                                                "lease held but the panel slept; "
                                                        + lspPowerDetail);
                                    }
                                    RearLyricsTrace.record(
                                            context,
                                            "rear-power-changed",
                                            "window=" + RearLyricsActivity.windowState()
                                                    + ", holding=" + lspHolding
                                                    + ", " + lspPowerDetail);
                                }
                            }
                            // The rear panel reaching state 2 while we believe it asleep means
                            // someone woke it, so sleep state is dropped and launches wait 2500
                            // ms.
                            if (displayId == findRearDisplayId(context)
                                    && sleeping
                                    && !powerBusy
                                    && !cameraOwned()
                                    && RearLyricsLauncher.displayState(context, displayId) == 2) {
                                // The panel came on while we considered it asleep; drop the sleep state.
                                sleeping = false;
                                physicalCover = false;
                                coverMonitor.userWake();
                                RearLyricsActivity.setPowerSleeping(false);
                                nextAttempt = SystemClock.elapsedRealtime() + 2500;
                            }
                            nudge();
                        }
                    },
                    main);
        }
    }

    /**
     * Returns the first non-default, non-private display whose size matches one of two exact
     * pairs, otherwise the last display inside the size range, or -1. Example: a 600x900 display
     * becomes the fallback, while a 572x904 display is returned at once.
     */
    static int findRearDisplayId(Context context) {
        DisplayManager displayManager =
                (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager == null) {
            return -1;
        }
        int fallback = -1;
        for (Display display : displayManager.getDisplays()) {
            if (display.getDisplayId() == Display.DEFAULT_DISPLAY
                    || (display.getFlags() & Display.FLAG_PRIVATE) != 0) {
                continue;
            }
            Point size = new Point();
            display.getRealSize(size);
            int small = Math.min(size.x, size.y);
            int large = Math.max(size.x, size.y);
            if ((small == 572 && large == 904)
                    || (small == 596 && large == 976)) {
                return display.getDisplayId();
            }
            if (small >= 540 && small <= 650 && large >= 850 && large <= 1050) {
                fallback = display.getDisplayId();
            }
        }
        return fallback;
    }

    /** The rear display id, falling back to the last one remembered. */
    static int rearDisplayForShell(Context context) {
        int discovered = findRearDisplayId(context);
        if (discovered > 0) {
            RearLyricsLauncher.rememberRear(context, discovered);
            return discovered;
        }
        return RearLyricsLauncher.rememberedRear(context);
    }

    int rearDisplayForShell() {
        return rearDisplayForShell(context);
    }

    /**
     * Folds camera ownership, transition, sleep, cover and visibility into one ownership state;
     * the transition flag is closing, or a Plan A restore, or a legacy release in progress.
     */
    private RearOwnershipState.State ownership() {
        int displayId = findRearDisplayId(context);
        return RearOwnershipState.resolve(
                cameraOwned(),
                closing
                        || (planA()
                        ? planRestoring
                        : rear.state() == RearHandoffState.State.RELEASING),
                sleeping,
                covered,
                physicalCover,
                displayId >= 0
                        && RearLyricsActivity.isShowingOnDisplay(displayId));
    }

    /**
     * Logs only when the resolved ownership differs from the last one recorded.
     */
    private void recordOwnershipChange() {
        RearOwnershipState.State next = ownership();
        if (next == lastOwnership) return;
        lastOwnership = next;
        RearLyricsTrace.record(
                context,
                "ownership",
                RearOwnershipState.describe(next)
                        + "; " + rear.describe(SystemClock.elapsedRealtime()));
    }

    /**
     * Why a close was started; finishClosing uses CAMERA and SWITCH to choose the launcher close
     * flag and the hand-off outcome.
     */
    private enum CloseReason {
        USER,
        CAMERA,
        GESTURE,
        RENDERER,
        SWITCH
    }
}
