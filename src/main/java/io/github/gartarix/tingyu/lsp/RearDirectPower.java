/*
 * Hooks DisplayManagerService.requestDisplayPower for displays above 0. The policy records each
 * outside call, and the requested state is replaced by the policy's effective state. The before
 * hook hands the request and the chosen state to the after hook as extras, and the after hook
 * marks the state as applied when the call returns true. If a newer request replaced this one
 * during the call, the after hook schedules a replay. A replay runs on the handler given to
 * setTimer and calls the last service instance seen for the display again. The replaying
 * ThreadLocal marks that call so the before hook does not record it as new.
 */
package io.github.gartarix.tingyu.lsp;

import android.os.Handler;
import android.os.SystemClock;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.util.HashMap;
import java.util.Map;

final class RearDirectPower {
    private final RearDirectPowerPolicy policy;
    /**
     * Holds the last service object seen per display, guarded by its own monitor. Replays use it
     * as the call target, so a display must have been called at least once before it can be
     * replayed.
     */
    private final Map<Integer, Object> services = new HashMap<>();
    /**
     * Set only around a replay call on the timer thread, so the before hook can tell that call
     * from an outside caller on the same thread.
     */
    private final ThreadLocal<RearDirectPowerPolicy.Request> replaying = new ThreadLocal<>();
    private Handler timer;
    private volatile boolean installed;
    private volatile boolean failed;
    private volatile int intercepted;
    private volatile int replayFailures;
    private volatile String lastReply = "not requested";

    RearDirectPower(RearDisplayLease lease) { policy = new RearDirectPowerPolicy(lease); }

    void install(ClassLoader loader) {
        try {
            XposedHelpers.findAndHookMethod(XposedHelpers.findClass("com.android.server.display.DisplayManagerService", loader),
                    "requestDisplayPower", int.class, int.class, new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        int display = (Integer) param.args[0];
                        // Display 0 and negative ids pass through untouched, and no extras are set
                        // for them, so the after hook also skips them.
                        if (display <= 0) return;
                        RearDirectPowerPolicy.Request request = replaying.get();
                        if (request == null) {
                            request = policy.record(display, (Integer) param.args[1]);
                            synchronized (services) { services.put(display, param.thisObject); }
                        } else if (!policy.current(request)) {
                            param.setResult(false);
                            return;
                        }
                        int requested = request.original;
                        int effective = policy.effective(request, SystemClock.elapsedRealtime());
                        // For example, an original of 1 with the lease held becomes 2 here, and
                        // that call is counted as intercepted.
                        if (effective != requested) {
                            synchronized (RearDirectPower.this) { intercepted++; }
                        }
                        param.setObjectExtra("tingyu-direct-request", request);
                        param.setObjectExtra("tingyu-direct-state", effective);
                        param.args[1] = effective;
                    } catch (Throwable error) { logOnce(error); }
                }

                @Override protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        Object raw = param.getObjectExtra("tingyu-direct-request");
                        // There is no extra when the before hook returned early or failed, so
                        // nothing is recorded for those calls.
                        if (!(raw instanceof RearDirectPowerPolicy.Request)) return;
                        RearDirectPowerPolicy.Request request = (RearDirectPowerPolicy.Request) raw;
                        int effective = (Integer) param.getObjectExtra("tingyu-direct-state");
                        // Only a normal true result counts as applied. After an exception or a
                        // false result the old applied value stays, so needsReplay keeps the
                        // request eligible for a replay.
                        if (!param.hasThrowable() && Boolean.TRUE.equals(param.getResult())) {
                            policy.applied(request, effective);
                        }
                        lastReply = "display=" + request.display
                                + ", requested=" + request.original
                                + ", effective=" + effective
                                + ", result=" + (param.hasThrowable() ? "exception" : param.getResult());
                        // Another thread may have recorded a newer request while this call ran;
                        // replaying makes sure the latest one also gets through.
                        if (!policy.current(request)) replay(request.display);
                    } catch (Throwable error) { logOnce(error); }
                }
            });
            installed = true;
        } catch (Throwable error) { logOnce(error); }
    }

    void setTimer(Handler value) { timer = value; }

    void replay(int display) {
        final Handler currentTimer = timer;
        // Does nothing until the hook is installed and a timer handler exists.
        if (!installed || currentTimer == null || display <= 0) return;
        currentTimer.post(() -> {
            RearDirectPowerPolicy.Request request = policy.latest(display);
            // Skipped when the state last applied already equals what effective() picks now, which
            // avoids repeating identical calls.
            if (request == null || !policy.needsReplay(request, SystemClock.elapsedRealtime())) return;
            Object service;
            synchronized (services) { service = services.get(display); }
            if (service == null) return;
            try {
                replaying.set(request);
                // Sends the original state, not the effective one, because the before hook works
                // out the effective state again at call time.
                XposedHelpers.callMethod(service, "requestDisplayPower", display, request.original);
            } catch (Throwable error) {
                replayFailures++;
                logOnce(error);
            } finally { replaying.remove(); }
        });
    }

    String status() {
        return "rearDirectPowerHook=" + installed
                + ", directHookError=" + failed
                + ", rearDirectIntercepts=" + intercepted
                + ", directReplayFailures=" + replayFailures
                + ", directLast=" + lastReply;
    }

    private void logOnce(Throwable error) {
        // Only the first error is logged, and the failed flag stays set for status().
        if (failed) return;
        failed = true;
        XposedBridge.log("Tingyu rear direct power: " + error);
    }
}
