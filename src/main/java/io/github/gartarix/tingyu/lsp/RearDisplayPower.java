/*
 * Ties the rear display lease to the system's display power paths. It hooks
 * DisplayPowerController.requestPowerState to store each display's last outside request. While the
 * lease holds and no camera was recently on top, it substitutes a copy that uses the bright
 * policy. install also sets up the window, direct power, home, front and dream helpers, which
 * share the same lease. acquire, release, clear and the expiry timer change the lease and then
 * replay the stored request on each affected display so its controller runs again with the new
 * state. A partial wake lock keeps the CPU awake for the length of the lease.
 */
package io.github.gartarix.tingyu.lsp;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.util.HashMap;
import java.util.Map;

final class RearDisplayPower {
    private final RearDisplayLease lease = new RearDisplayLease();
    private final RearWindowLease windows = new RearWindowLease(lease);
    private final RearDirectPower direct = new RearDirectPower(lease);
    private final RearDreamGuard dreams = new RearDreamGuard();
    private final RearHomeGuard homes = new RearHomeGuard();
    /** Lease state shared with the home, front and dream guards. */
    private final RearLeaseView leaseView = new RearLeaseView() {
        @Override public boolean lyricsLeaseHeld() {
            int target = lease.displayId();
            // A card lease never counts as a lyrics lease here, even while it holds the display.
            return !lease.isCard() && target > 0
                    && lease.holds(target, SystemClock.elapsedRealtime());
        }
        @Override public boolean cameraRecentlyOnLeasedDisplay() {
            int target = lease.displayId();
            return target > 0 && windows.cameraOnTopRecently(target,
                    SystemClock.elapsedRealtime());
        }
        @Override public int leasedDisplayId() { return lease.displayId(); }
    };
    private final RearFrontGuard fronts = new RearFrontGuard(leaseView, windows);
    /**
     * Last outside request per display, guarded by its own monitor. acquire refuses a display that
     * has no entry here.
     */
    private final Map<Integer, Request> requests = new HashMap<>();
    /**
     * Set while replay() calls the controller, so the hook neither records nor counts that call.
     */
    private final ThreadLocal<Boolean> replaying = new ThreadLocal<>();
    private Handler timer;
    private PowerManager.WakeLock cpuLease;
    private Class<?> requestType;
    private int brightPolicy;
    private volatile long policyOverrides;
    private volatile boolean installed;
    private volatile boolean loggedFailure;
    private volatile String lastPolicy = "not consulted";

    /**
     * Each Runnable is kept in a field so that removeCallbacks can match the same instance that
     * was posted.
     */
    private final Runnable expiry = this::expire;
    private final Runnable windowRenew = this::runWindowRenew;

    private void runWindowRenew() {
        // Card holds never renew for a window.
        if (lease.isCard()) return;
        long now = SystemClock.elapsedRealtime();
        windows.noteRenewTick(lease.displayId(), now);
        int target = lease.displayId();
        if (target <= 0) { windows.noteRenewDecision("stop:no-lease"); return; }
        try {
            // The lease is renewed only when the verdict is RENEW and the lease also accepts the
            // renewal; otherwise only the verdict is noted.
            RearWindowRenewPolicy.Verdict verdict = RearWindowRenewPolicy.decide(
                    windows.evidence(target, now), lease.holds(target, now),
                    lease.windowRenewals(), RearDisplayLease.MAX_WINDOW_RENEWALS);
            if (verdict.decision == RearWindowRenewPolicy.Decision.RENEW
                    && lease.renewForWindow(target, now)) {
                windows.noteWindowRenewed();
                // The wake lock is extended to outlast the renewed lease by 5 s as well.
                PowerManager.WakeLock cpu = cpuLease;
                // For example, right after a renewal the remaining time is 60000 ms, so the wake
                // lock runs for 65000 ms.
                if (cpu != null) cpu.acquire(lease.remaining(now) + 5_000L);
            }
            windows.noteRenewDecision(verdict.toString());
        } catch (Throwable error) { logOnce(error); }
        // Keep ticking only while the lease still has time left.
        Handler current = timer;
        if (current != null && lease.remaining(now) > 0L) {
            current.postDelayed(windowRenew, 15_000L);
        }
    }

    /**
     * A stored request holds the controller, the copied request object, the proximity flag and the
     * controller's own handler, on which replays run.
     */
    private static final class Request {
        final Object controller;
        final Object original;
        final boolean waitForProximity;
        final Handler handler;

        Request(Object controller, Object original, boolean waitForProximity, Handler handler) {
            this.controller = controller;
            this.original = original;
            this.waitForProximity = waitForProximity;
            this.handler = handler;
        }
    }

    void install(ClassLoader loader) {
        windows.install(loader);
        direct.install(loader);
        homes.install(loader, leaseView);
        fronts.install(loader);
        dreams.install(loader, leaseView);
        try {
            Class<?> request = XposedHelpers.findClass(
                    "android.hardware.display.DisplayManagerInternal$DisplayPowerRequest", loader);
            requestType = request;
            // The bright policy value is read from the system class at install time rather than
            // fixed in this code.
            brightPolicy = XposedHelpers.getStaticIntField(request, "POLICY_BRIGHT");
            Class<?> controller = XposedHelpers.findClass(
                    "com.android.server.display.DisplayPowerController", loader);
            XposedHelpers.findAndHookMethod(controller, "requestPowerState", requestType, boolean.class,
                    new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        int display = XposedHelpers.getIntField(param.thisObject, "mDisplayId");
                        if (display <= 0) return;
                        boolean internal = Boolean.TRUE.equals(replaying.get());
                        if (!internal) synchronized (requests) {
                            // A copy is stored, so replays send a request object separate from the
                            // caller's argument and from the bright copy made below.
                            requests.put(display, new Request(
                                    param.thisObject, copy(param.args[0]), (Boolean) param.args[1],
                                    (Handler) XposedHelpers.getObjectField(param.thisObject, "mHandler")));
                        }
                        int policy = XposedHelpers.getIntField(param.args[0], "policy");
                        // Force the bright policy while the lease holds, unless a camera
                        // was recently on top of this display.
                        boolean owns = lease.holds(display, SystemClock.elapsedRealtime())
                                && !windows.cameraOnTopRecently(display, SystemClock.elapsedRealtime());
                        // Status fields and the override count cover only the leased display, and
                        // replays are not counted.
                        if (display == lease.displayId()) {
                            if (owns && !Boolean.TRUE.equals(replaying.get())) policyOverrides++;
                            lastPolicy = "policy=" + policy + (owns ? "->bright" : " (passed through)")
                                    + ", leased=" + lease.displayId();
                        }
                        if (!owns) return;
                        // The bright policy goes into a fresh copy, so the caller's request object
                        // is left unchanged.
                        Object modified = copy(param.args[0]);
                        XposedHelpers.setIntField(modified, "policy", brightPolicy);
                        param.args[0] = modified;
                    } catch (Throwable error) {
                        logOnce(error);
                    }
                }
            });
            installed = true;
        } catch (Throwable error) {
            logOnce(error);
        }
    }

    void setTimer(Context context, Handler handler) {
        timer = handler;
        direct.setTimer(handler);
        PowerManager power = context.getSystemService(PowerManager.class);
        if (power != null) {
            cpuLease = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tingyu:RearDisplayLease");
            // Without reference counting, each acquire only resets the timeout, and one release
            // frees the lock.
            cpuLease.setReferenceCounted(false);
        }
    }

    String status() {
        return "rearPowerHook=" + installed
                + ", hookError=" + loggedFailure
                + ", " + windows.status()
                + ", " + direct.status()
                + ", " + homes.status()
                + ", " + fronts.status()
                + ", " + dreams.status()
                + ", " + lease.describe()
                + ", leaseRemainingMs=" + lease.remaining(SystemClock.elapsedRealtime());
    }

    synchronized void acquireCard(int display, String session) {
        acquire(display, session, true);
    }

    synchronized void acquire(int display, String session) {
        acquire(display, session, false);
    }

    private void acquire(int display, String session, boolean card) {
        synchronized (requests) {
            // A lease needs the hook installed without errors, the timer and wake lock set, and at
            // least one request already seen for this display.
            if (!installed || loggedFailure || timer == null || cpuLease == null || !requests.containsKey(display)) {
                throw new IllegalStateException("Rear power controller unavailable; reboot after updating the module");
            }
        }
        long timeout = card ? RearDisplayLease.CARD_TIMEOUT_MS : RearDisplayLease.TIMEOUT_MS;
        // The wake lock outlasts the lease by 5 s: 65000 ms for a lyrics lease and 17000 ms for a
        // card.
        cpuLease.acquire(timeout + 5_000L);
        // Cancels any release that is still pending, so it cannot drop the wake lock taken just
        // above.
        timer.removeCallbacks(releaseCpuWhenIdle);
        int previous = card
                ? lease.acquireCard(display, session, SystemClock.elapsedRealtime())
                : lease.acquire(display, session, SystemClock.elapsedRealtime());
        // When the lease moves to another display, the old display is replayed so it loses the
        // bright override.
        if (previous > 0 && previous != display) { replay(previous); windows.refresh(previous); direct.replay(previous); }
        // The leased display is replayed at once, so the override applies without waiting for the
        // system's next request.
        replay(display); windows.refresh(display); direct.replay(display);
        Handler currentTimer = timer;
        if (currentTimer != null) {
            currentTimer.removeCallbacks(expiry);
            currentTimer.postDelayed(expiry, timeout);
            currentTimer.removeCallbacks(windowRenew);
            // Only the lyrics lease schedules window renewals.
            if (!card) currentTimer.postDelayed(windowRenew, 15_000L);
        }
    }

    /**
     * Does nothing unless both the display and the session match the current lease.
     */
    synchronized void release(int display, String session) {
        if (lease.release(display, session)) {
            if (timer != null) timer.removeCallbacks(windowRenew);
            replay(display); windows.refresh(display); direct.replay(display); releaseCpu();
        }
    }

    synchronized void clear() {
        int previous = lease.clear();
        if (timer != null) {
            timer.removeCallbacks(expiry);
            timer.removeCallbacks(windowRenew);
        }
        if (previous > 0) { replay(previous); windows.refresh(previous); direct.replay(previous); }
        releaseCpu();
    }

    private synchronized void expire() {
        long now = SystemClock.elapsedRealtime();
        // A renewed lease is not expired yet. For example, a lease acquired at 0 and renewed at
        // 15000 runs until 75000, so the check at 60000 reposts itself for the remaining 15000 ms.
        int previous = lease.expire(now);
        if (previous > 0) {
            // The pending window-renew tick must be cancelled explicitly on expiry.
            if (timer != null) timer.removeCallbacks(windowRenew);
            replay(previous); windows.refresh(previous); direct.replay(previous); releaseCpu();
            windows.noteRenewDecision("stop:expired");
        }
        long remaining = lease.remaining(now);
        if (remaining > 0 && timer != null) timer.postDelayed(expiry, remaining);
    }

    private void releaseCpu() {
        if (timer != null) {
            timer.removeCallbacks(releaseCpuWhenIdle);
            // Release the wake lock a second later, and only if no lease is active by then.
            timer.postDelayed(releaseCpuWhenIdle, 1_000L);
        } else releaseCpuWhenIdle.run();
    }

    private final Runnable releaseCpuWhenIdle = () -> {
        synchronized (this) {
            // Runs under the same lock as acquire, so a lease taken in the meantime keeps the wake
            // lock.
            if (lease.remaining(SystemClock.elapsedRealtime()) == 0L && cpuLease != null && cpuLease.isHeld()) cpuLease.release();
        }
    };

    /**
     * Calls the request type's constructor with the given object to make the copy.
     */
    private Object copy(Object value) { return XposedHelpers.newInstance(requestType, value); }

    /**
     * The replay runs on the controller's own handler. It is dropped if that display's stored
     * controller changed before the post ran.
     */
    private void replay(int display) {
        Request snapshot;
        synchronized (requests) { snapshot = requests.get(display); }
        if (snapshot == null) return;
        snapshot.handler.post(() -> {
            Request current;
            synchronized (requests) { current = requests.get(display); }
            if (current == null || current.controller != snapshot.controller) return;
            try {
                replaying.set(true);
                XposedHelpers.callMethod(current.controller, "requestPowerState",
                        copy(current.original), current.waitForProximity);
            } catch (Throwable error) { logOnce(error); } finally { replaying.remove(); }
        });
    }

    private void logOnce(Throwable error) {
        if (!loggedFailure) { loggedFailure = true; XposedBridge.log("Tingyu rear power: " + error); }
    }
}
