/*
 * Intercepts dream-start calls in the system dream manager service and cancels the rear-AOD dream
 * while a lyrics face holds the rear lease, keeping counters for a status line. install finds the
 * service class, builds one shared before-hook and attaches it to each declared method whose name
 * contains "dream" and starts with "start" or "request". On each call the hook resolves the dream
 * package from the arguments or service fields, reads lease and camera state from RearLeaseView,
 * and passes them to RearDreamPolicy.evaluate. A BLOCK result replaces the call's result only for
 * void or boolean returns.
 */
package io.github.gartarix.tingyu.lsp;

import android.content.ComponentName;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Try to cancel a rear-AOD dream launch only when a lyrics face currently holds its app
 * lease. Otherwise leave the dream alone. The method name, argument shape and return type
 * are discovered at runtime; a return type that cannot be cancelled is counted as a skip.
 */
final class RearDreamGuard {
    /**
     * Written only by install; true once at least one method was hooked.
     */
    private boolean installed;
    /**
     * Set by logOnce on the first caught Throwable, or when no method matched; after that, later
     * failures are not logged.
     */
    private volatile boolean failed;
    private volatile boolean loggedFirst;
    /**
     * Apart from calls cut short by an exception, each consulted call adds to exactly one of
     * blocked, skipped, unresolvable, allowedNoLease, allowedCamera or allowedOtherOrUnknown.
     */
    private volatile int consulted;
    private volatile int blocked;
    private volatile int allowedNoLease;
    private volatile int allowedCamera;
    private volatile int allowedOtherOrUnknown;
    private volatile int unresolvable;
    private volatile int skipped;
    private volatile int dreamHooks;
    private volatile String lastSkip = "none";
    private volatile String hookedNames = "none";
    private volatile String lastDecision = "not consulted";

    void install(ClassLoader classLoader, RearLeaseView rearLease) {
        try {
            Class<?> dreamManager = XposedHelpers.findClass(
                    "com.android.server.dreams.DreamManagerService", classLoader);
            XC_MethodHook hook = new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        // Logs the runtime argument types once, so the shape of the hooked
                        // signature shows in the log.
                        if (!loggedFirst) {
                            loggedFirst = true;
                            XposedBridge.log("Tingyu rear dream guard: consulted, args="
                                    + signature(param.args));
                        }
                        consulted++;
                        String pkg = dreamPackageFrom(param);
                        boolean leaseHeld = rearLease.lyricsLeaseHeld();
                        boolean cameraOnLeasedDisplay = rearLease.cameraRecentlyOnLeasedDisplay();
                        RearDreamPolicy.Decision decision =
                                RearDreamPolicy.evaluate(pkg, leaseHeld, cameraOnLeasedDisplay);

                        if (decision == RearDreamPolicy.Decision.BLOCK) {
                            // The return type decides whether the call can be cancelled by
                            // supplying a result before the method runs.
                            Class<?> returnType = returnTypeOf(param);
                            if (returnType == void.class || returnType == boolean.class) {
                                // Prefer an explicit "not started": void returns nothing,
                                // boolean reports false.
                                blocked++;
                                lastDecision = "blocked rear-aod dream (pkg=" + pkg + ")";
                                // Setting a result in a before-hook stops the original method from
                                // running, so the dream is not started.
                                param.setResult(returnType == void.class ? null : Boolean.FALSE);
                            } else {
                                // Any other return type cannot be faked safely, so keep the
                                // normal dream path and record the skip.
                                skipped++;
                                lastSkip = "return=" + returnType.getSimpleName();
                                lastDecision = "cannot-cancel dream (pkg=" + pkg + ", "
                                        + lastSkip + ")";
                            }
                            return;
                        }
                        // Classification checks package, then lease, then camera; for example, a
                        // null package counts as unresolvable whatever the lease state.
                        if (pkg == null) unresolvable++;
                        else if (!leaseHeld) allowedNoLease++;
                        else if (cameraOnLeasedDisplay) allowedCamera++;
                        else allowedOtherOrUnknown++;
                        lastDecision = "allowed (pkg=" + (pkg == null ? "unknown" : pkg)
                                + ", lease=" + leaseHeld + ")";
                    } catch (Throwable failure) {
                        // Any failure is swallowed so the dream call proceeds unchanged; only the
                        // first one is logged.
                        logOnce(failure);
                    }
                }
            };

            // Hook every declared dream-related start/request method so that all overloads
            // are covered.
            StringBuilder names = new StringBuilder();
            // The substring test is case-insensitive but the prefix test is not: "startDozeDream"
            // and "requestStartDream" match, "stopDream" does not.
            for (Method method : dreamManager.getDeclaredMethods()) {
                String name = method.getName();
                String lower = name.toLowerCase(Locale.ROOT);
                if (!lower.contains("dream")) continue;
                // Only requests to start a dream are preempted; stop and state methods are
                // left alone.
                if (!name.startsWith("start") && !name.startsWith("request")) continue;
                try {
                    XposedBridge.hookMethod(method, hook);
                    if (names.length() > 0) names.append(',');
                    names.append(name);
                    // Counts only successful hooks, so it can be lower than the number of matching
                    // names.
                    dreamHooks++;
                } catch (Throwable ignored) {
                    // A method that cannot be hooked is skipped.
                }
            }
            hookedNames = names.length() == 0 ? "none" : names.toString();
            // With nothing hooked, the guard marks itself failed and logs the declared method
            // names for diagnosis.
            if (dreamHooks == 0) {
                failed = true;
                lastSkip = "no method matched startDream/startDozeDream/requestStartDream; declared="
                        + declared(dreamManager);
                installed = false;
                XposedBridge.log("Tingyu rear dream guard: " + lastSkip);
                return;
            }
            installed = true;
        } catch (Throwable failure) {
            logOnce(failure);
        }
    }

    /**
     * A hooked member that is not a Method, such as a constructor, is treated as returning void.
     */
    private static Class<?> returnTypeOf(XC_MethodHook.MethodHookParam param) {
        Member method = param.method;
        if (method instanceof Method) {
            return ((Method) method).getReturnType();
        }
        return void.class;
    }

    /**
     * Returns a comma-separated list of declared method names, capped at 24 and followed by an
     * ellipsis, or "unreadable" if reflection throws.
     */
    private static String declared(Class<?> clazz) {
        StringBuilder result = new StringBuilder();
        try {
            int count = 0;
            for (Method method : clazz.getDeclaredMethods()) {
                // Bounded diagnostic: list at most 24 method names.
                if (count >= 24) {
                    result.append("\u2026");
                    break;
                }
                if (result.length() > 0) result.append(',');
                result.append(method.getName());
                count++;
            }
            return result.toString();
        } catch (Throwable failure) {
            return "unreadable";
        }
    }

    /**
     * Counts declared overloads with an exact name match; a reflection failure yields 0.
     */
    private static int countMethods(Class<?> clazz, String name) {
        try {
            int count = 0;
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.getName().equals(name)) count++;
            }
            return count;
        } catch (Throwable failure) {
            return 0;
        }
    }

    /**
     * Arguments are searched in order and the first resolvable package wins; the service fields
     * are consulted only when no argument yields one.
     */
    private String dreamPackageFrom(XC_MethodHook.MethodHookParam param) {
        for (Object argument : param.args) {
            String pkg = packageOf(argument);
            if (pkg != null) return pkg;
        }
        // Fall back to the DreamManagerService private fields describing the current dream.
        for (String fieldName :
                new String[] {"mCurrentDreamComponent", "mCurrentDreamName", "mDozeComponent"}) {
            try {
                // getObjectField throws on a missing field, which is caught so the next name is
                // tried.
                String pkg = packageOf(XposedHelpers.getObjectField(param.thisObject, fieldName));
                if (pkg != null) return pkg;
            } catch (Throwable ignored) {
                // A missing field is skipped.
            }
        }
        return null;
    }

    /**
     * A String goes through packageNameOf; other objects use toShortString, e.g. "{com.a.b/.Cls}"
     * gives '{' at 0 and '/' at 8, so the result is "com.a.b".
     */
    private String packageOf(Object value) {
        if (value instanceof ComponentName) return ((ComponentName) value).getPackageName();
        if (value instanceof String) return RearDreamPolicy.packageNameOf((String) value);
        if (value != null) {
            try {
                Object result = XposedHelpers.callMethod(value, "toShortString");
                if (result instanceof String) return RearDreamPolicy.packageNameOf((String) result);
            } catch (Throwable ignored) {
                // Objects without a usable toShortString are ignored.
            }
        }
        return null;
    }

    /**
     * Builds a bracketed list of argument class names, writing "null" for null entries and "[]"
     * when args is null.
     */
    private static String signature(Object[] args) {
        StringBuilder result = new StringBuilder();
        if (args != null) {
            for (Object argument : args) {
                if (result.length() > 0) result.append(", ");
                result.append(argument == null ? "null" : argument.getClass().getName());
            }
        }
        return "[" + result + "]";
    }

    boolean installed() { return installed; }

    /**
     * Each field is read separately, so counters and last-decision text may come from different
     * calls.
     */
    String status() {
        return "rearDreamHook=" + installed + ", dreamHookError=" + failed
                + ", dreamHooks=" + dreamHooks
                + ", dreamHooked=[" + hookedNames + "]"
                + ", dreamConsulted=" + consulted
                + ", rearAodBlocked=" + blocked
                + ", allowedNoLease=" + allowedNoLease
                + ", allowedCamera=" + allowedCamera
                + ", allowedOther=" + allowedOtherOrUnknown
                + ", unresolvable=" + unresolvable
                + ", skipped=" + skipped
                + ", lastSkip=" + lastSkip
                + ", lastDecision=" + lastDecision;
    }

    /**
     * The check-then-set on failed limits logging to the first failure seen.
     */
    private void logOnce(Throwable failure) {
        if (!failed) {
            failed = true;
            XposedBridge.log("Tingyu rear dream guard: " + failure);
        }
    }
}
