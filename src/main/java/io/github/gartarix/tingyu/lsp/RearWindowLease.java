/*
 * Lets a leased secondary display stay awake by hooking the window manager's sleep checks. install
 * captures the ActivityTaskManagerService instance and hooks DisplayContent.shouldSleep, plus
 * isScreenSleeping where it exists. When a leased display with an id above zero would sleep, the
 * hook checks its top activity. A camera package on top records a timestamp and lets sleep
 * proceed. Otherwise the window tree is probed, RearWindowRenewPolicy decides whether to renew the
 * lease, and RearDisplayLease.holdsWindow decides whether to flip the result to false. Hooked
 * DisplayContent objects are cached by id so evidence and refresh can reach them outside the hook,
 * and the counters and last-decision strings only feed status.
 */
package io.github.gartarix.tingyu.lsp;

import android.os.Handler;
import android.os.SystemClock;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class RearWindowLease {
    /**
     * cameraOnTopRecently counts a camera seen within this many milliseconds as still on top. For
     * example, seen at 5,000 and asked at 15,000 gives true, but asked at 15,001 gives false.
     */
    static final long CAMERA_GRACE_MS = 10_000L;

    private final RearDisplayLease lease;
    /**
     * Filled by the sleep hook and by resolveDisplay, keyed by display id; no entry is ever
     * removed here.
     */
    private final Map<Integer, Object> displays = new ConcurrentHashMap<>();
    /**
     * Set while the hook calls back into DisplayContent, so a nested shouldSleep or
     * isScreenSleeping on the same thread returns at once instead of recursing.
     */
    private final ThreadLocal<Boolean> inspecting = new ThreadLocal<>();
    private volatile Object atmService;
    /**
     * Diagnostic counters and strings from here on are read only by status.
     */
    private volatile long cameraPreemptions;
    private volatile long consulted;
    private volatile long keptAwake;
    private volatile long systemSleepRequests;
    private volatile long renewTicks;
    private volatile long windowRenewals;
    private volatile String lastRenewTick = "never";
    private volatile long probePresent;
    private volatile long probeAbsent;
    private volatile long probeUnknown;
    private volatile String lastProbe = "not probed";
    private volatile String lastRenew = "not consulted";
    /**
     * Becomes true only after the shouldSleep hook is in place; refresh does nothing until then.
     */
    private boolean installed;
    private volatile String atmError = "";
    private volatile String windowError = "";
    private volatile String lastDecision = "not consulted";
    private volatile String lastTop = "";
    /**
     * Per display id, the elapsedRealtime at which a camera package was last seen on top.
     */
    private final Map<Integer, Long> cameraOnTopAt = new ConcurrentHashMap<>();

    RearWindowLease(RearDisplayLease displayLease) {
        lease = displayLease;
    }

    /**
     * The two hooks are attempted independently, so a failed systemReady hook only records
     * atmError; atmService can still be picked up lazily from a DisplayContent's mAtmService.
     */
    void install(ClassLoader classLoader) {
        try {
            XposedBridge.hookAllMethods(
                    XposedHelpers.findClass("com.android.server.wm.ActivityTaskManagerService", classLoader),
                    "systemReady",
                    new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            atmService = param.thisObject;
                        }
                    }
            );
        } catch (Throwable throwable) {
            atmError = text(throwable);
        }
        try {
            final Class<?> displayClass = XposedHelpers.findClass("com.android.server.wm.DisplayContent", classLoader);
            XC_MethodHook decide = new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // Skip when the original method threw, or when this thread is already inside
                    // the hook.
                    if (param.hasThrowable() || Boolean.TRUE.equals(inspecting.get())) {
                        return;
                    }
                    try {
                        int id = XposedHelpers.getIntField(param.thisObject, "mDisplayId");
                        // Display 0 is the default display, so only secondary displays are
                        // handled.
                        if (id <= 0) {
                            return;
                        }
                        // Cached before the result check, so displays that are awake also become
                        // resolvable for evidence and refresh.
                        displays.put(id, param.thisObject);
                        if (atmService == null) {
                            atmService = field(param.thisObject, "mAtmService");
                        }
                        // Only a "would sleep" (true) result can be overridden; false passes
                        // through untouched.
                        if (!Boolean.TRUE.equals(param.getResult())) {
                            return;
                        }
                        consulted++;
                        long nowMs = SystemClock.elapsedRealtime();
                        // Without a live lease the system's decision stands.
                        if (!lease.holds(id, nowMs)) {
                            systemSleepRequests++;
                            lastDecision = "no-lease";
                            return;
                        }
                        // Set just before the calls that can re-enter the hook; the finally block
                        // clears it on every path.
                        inspecting.set(true);
                        Object top = XposedHelpers.callMethod(param.thisObject, "topRunningActivity");
                        Object component = top == null ? null : XposedHelpers.getObjectField(top, "mActivityComponent");
                        String topPackage = readString(component, "getPackageName");
                        String topClass = readString(component, "getClassName");
                        lastTop = topPackage + "/" + topClass;
                        // A camera on top wins: its time is recorded and sleep proceeds without
                        // probing or renewing.
                        boolean cameraOnTop = RearBridgeContract.isCameraPackage(topPackage);
                        if (cameraOnTop) {
                            cameraOnTopAt.put(id, SystemClock.elapsedRealtime());
                            cameraPreemptions++;
                            lastDecision = "camera-on-top";
                            systemSleepRequests++;
                            return;
                        }
                        String ownPackage = "io.github.gartarix.tingyu";
                        boolean ownTop = ownPackage.equals(topPackage);
                        // The camera flag is passed as false because that case has already
                        // returned; the cap of 240 is compared with the lease's own renewal count.
                        WindowTreeProbe.Outcome outcome = probe(param.thisObject);
                        RearWindowRenewPolicy.Verdict renewVerdict = RearWindowRenewPolicy.decide(
                                new RearWindowRenewPolicy.Evidence(outcome.presence, ownTop, false, outcome.reason),
                                lease.holds(id, SystemClock.elapsedRealtime()),
                                lease.windowRenewals(),
                                240
                        );
                        // A renewal is counted only when the policy says RENEW and the lease
                        // accepts it; otherwise the verdict text is kept, e.g. "STOP(renewal-cap)"
                        // once the lease has 240 renewals.
                        if (renewVerdict.decision == RearWindowRenewPolicy.Decision.RENEW
                                && lease.renewForWindow(id, SystemClock.elapsedRealtime())) {
                            windowRenewals++;
                            lastRenew = "renewed:" + renewVerdict.reason;
                        } else {
                            lastRenew = renewVerdict.toString();
                        }
                        // Whether the display is kept awake is decided by the lease, separately
                        // from the renew verdict above.
                        boolean keepAwake = lease.holdsWindow(
                                id,
                                topPackage,
                                topClass,
                                outcome.presence,
                                ownTop,
                                SystemClock.elapsedRealtime()
                        );
                        if (keepAwake) {
                            keptAwake++;
                            lastDecision = "kept:" + outcome.presence + (ownTop ? "/ownTop" : "");
                            // Report the display as awake so the system does not put it to sleep.
                            param.setResult(false);
                        } else {
                            systemSleepRequests++;
                            lastDecision = "sleep:" + outcome.presence + "/" + lastTop;
                        }
                    } catch (Throwable throwable) {
                        // Errors are swallowed, so the original result of the hooked method
                        // stands.
                        logOnce(throwable);
                    } finally {
                        inspecting.remove();
                    }
                }
            };
            XposedHelpers.findAndHookMethod(displayClass, "shouldSleep", decide);
            try {
                // isScreenSleeping is optional; if it is missing, the shouldSleep hook alone
                // counts as installed.
                XposedHelpers.findAndHookMethod(displayClass, "isScreenSleeping", decide);
            } catch (NoSuchMethodError ignored) {
            }
            installed = true;
        } catch (Throwable throwable) {
            windowError = text(throwable);
        }
    }

    /**
     * Returns "" for a null target, a non-String value or any failure, so lastTop reads "/" when
     * there is no top activity.
     */
    private static String readString(Object target, String method) {
        if (target == null) return "";
        try {
            Object value = XposedHelpers.callMethod(target, method);
            return value instanceof String ? (String) value : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * A null display yields UNKNOWN without walking the tree; every call bumps exactly one of the
     * three probe counters and updates lastProbe.
     */
    WindowTreeProbe.Outcome probe(Object displayContent) {
        if (displayContent == null) {
            probeUnknown++;
            lastProbe = "no-display";
            return new WindowTreeProbe.Outcome(WindowTreeProbe.Presence.UNKNOWN, "no-display", 0, 0);
        }
        WindowTreeProbe.Outcome outcome = WindowTreeProbe.probe(
                XposedWindowNode.of(displayContent),
                "io.github.gartarix.tingyu"
        );
        switch (outcome.presence) {
            case PRESENT:
                probePresent++;
                break;
            case ABSENT:
                probeAbsent++;
                break;
            default:
                probeUnknown++;
                break;
        }
        lastProbe = outcome.toString();
        return outcome;
    }

    /**
     * Builds policy evidence outside the hook: it resolves the display, probes it, checks whether
     * the top package is this app, and adds the camera grace check for the given time.
     */
    RearWindowRenewPolicy.Evidence evidence(int displayId, long nowMs) {
        Object displayContent = resolveDisplay(displayId);
        WindowTreeProbe.Outcome outcome = probe(displayContent);
        boolean ownTop = false;
        if (displayContent != null) {
            try {
                Object top = XposedHelpers.callMethod(displayContent, "topRunningActivity");
                Object component = top == null ? null : XposedHelpers.getObjectField(top, "mActivityComponent");
                ownTop = "io.github.gartarix.tingyu".equals(readString(component, "getPackageName"));
            } catch (Throwable ignored) {
                ownTop = false;
            }
        }
        return new RearWindowRenewPolicy.Evidence(
                outcome.presence, ownTop, cameraOnTopRecently(displayId, nowMs), outcome.reason
        );
    }

    /**
     * The cache is tried first; otherwise it searches the captured service's RootWindowContainer
     * children by mDisplayId and caches a hit. It returns null when the service is not captured,
     * the id is not positive, the children are not a List, or reflection fails.
     */
    private Object resolveDisplay(int displayId) {
        Object remembered = displays.get(displayId);
        if (remembered != null) {
            return remembered;
        }
        Object atm = atmService;
        if (atm == null || displayId <= 0) {
            return null;
        }
        try {
            Object rootWindowContainer = XposedHelpers.getObjectField(atm, "mRootWindowContainer");
            Object children = rootWindowContainer == null
                    ? null
                    : XposedHelpers.getObjectField(rootWindowContainer, "mChildren");
            if (!(children instanceof List)) {
                return null;
            }
            for (Object child : (List<?>) children) {
                if (child == null) {
                    continue;
                }
                // The int field comes back boxed, hence the Integer check before comparing.
                Object id = XposedHelpers.getObjectField(child, "mDisplayId");
                if (id instanceof Integer && (Integer) id == displayId) {
                    displays.put(displayId, child);
                    return child;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    boolean cameraOnTopRecently(int displayId, long nowMs) {
        Long at = cameraOnTopAt.get(displayId);
        // With no recorded time, the result is false.
        return at != null && nowMs - at <= CAMERA_GRACE_MS;
    }

    boolean knows(int displayId) {
        return displays.containsKey(displayId);
    }

    /**
     * Works only for cached displays after install. It makes the system re-run its sleep
     * evaluation, which calls the hooked methods again with the current lease state.
     */
    void refresh(int displayId) {
        Object displayContent = displays.get(displayId);
        if (displayId <= 0 || displayContent == null || !installed) {
            return;
        }
        try {
            Object atm = XposedHelpers.getObjectField(displayContent, "mAtmService");
            Handler handler = (Handler) XposedHelpers.getObjectField(atm, "mH");
            Object lock = XposedHelpers.getObjectField(atm, "mGlobalLock");
            // The update runs later on the service's handler thread, holding mGlobalLock as the
            // Locked method requires, not synchronously in the caller.
            handler.post(() -> {
                try {
                    synchronized (lock) {
                        XposedHelpers.callMethod(atm, "updateSleepIfNeededLocked");
                    }
                } catch (Throwable throwable) {
                    logOnce(throwable);
                }
            });
        } catch (Throwable throwable) {
            logOnce(throwable);
        }
    }

    /**
     * Lets outside callers that renew the lease themselves update the same diagnostics the hook
     * uses.
     */
    void noteWindowRenewed() {
        windowRenewals++;
    }

    void noteRenewDecision(String verdict) {
        lastRenew = verdict;
    }

    /**
     * Records that a renew tick ran, and whether the service was captured and the display cached
     * at that moment.
     */
    void noteRenewTick(int displayId, long nowMs) {
        renewTicks++;
        lastRenewTick = "display=" + displayId
                + (atmService != null ? ", atm=ok" : ", atm=null")
                + ", cached=" + displays.containsKey(displayId);
    }

    /**
     * One line of key=value pairs; each error flag is true when its text is non-empty, and the
     * text follows in parentheses.
     */
    String status() {
        return "rearWindowHook=" + installed
                + ", windowHookError=" + !windowError.isEmpty()
                + (windowError.isEmpty() ? "" : "(" + windowError + ")")
                + ", atmHookError=" + !atmError.isEmpty()
                + (atmError.isEmpty() ? "" : "(" + atmError + ")")
                + ", atmCaptured=" + (atmService != null)
                + ", renewTicks=" + renewTicks
                + ", lastRenewTick=" + lastRenewTick
                + ", cameraPreemptions=" + cameraPreemptions
                + ", sleepConsulted=" + consulted
                + ", keptOwnWindow=" + keptAwake
                + ", systemSleep=" + systemSleepRequests
                + ", windowRenewals=" + windowRenewals
                + ", probePresent=" + probePresent
                + ", probeAbsent=" + probeAbsent
                + ", probeUnknown=" + probeUnknown
                + ", lastProbe=" + lastProbe
                + ", lastRenew=" + lastRenew
                + ", lastDecision=" + lastDecision
                + ", lastTop=" + lastTop;
    }

    /**
     * Returns null for a null owner or any reflection failure.
     */
    private static Object field(Object owner, String name) {
        if (owner == null) {
            return null;
        }
        try {
            return XposedHelpers.getObjectField(owner, name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Gives the simple class name plus ": message" when a message exists, e.g. "NoSuchFieldError:
     * mDisplayId".
     */
    private static String text(Throwable throwable) {
        String message = throwable.getMessage();
        return throwable.getClass().getSimpleName() + (message == null || message.isEmpty() ? "" : ": " + message);
    }

    /**
     * Logs only while windowError is empty, that is, when the window hook was installed without
     * error.
     */
    private void logOnce(Throwable throwable) {
        if (windowError.isEmpty()) {
            XposedBridge.log("Tingyu rear window: " + text(throwable));
        }
    }
}
