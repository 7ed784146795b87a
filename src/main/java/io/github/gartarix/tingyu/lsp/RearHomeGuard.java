/*
 * Hooks two system-server paths through Xposed so that the rear-screen home cannot start on, or be
 * moved onto, the rear display while the lyrics lease holds it. install hooks
 * ActivityStarter.executeRequest and every moveRootTaskToDisplay overload on
 * ActivityTaskManagerService and RootWindowContainer. Each hook reads its inputs from the
 * RearLeaseView and, by reflection, from framework objects, then asks RearHomeGuardPolicy for a
 * decision; on BLOCK it short-circuits the call with an abort value. The volatile counters and
 * strings are shared between the hook callbacks, which run on framework threads, and status(),
 * which joins them into one diagnostic line. Each hook body catches Throwable, so a failure inside
 * it is logged and the framework call proceeds.
 */
package io.github.gartarix.tingyu.lsp;

import android.content.ComponentName;
import android.content.Intent;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps the rear-screen home off the leased rear display while the lyrics hold it.
 *
 * 1. Start guard: hooks {@code ActivityStarter.executeRequest} and aborts starts that
 *    {@link RearHomeGuardPolicy#evaluateStart} blocks, returning START_ABORTED.
 * 2. Move guard: hooks {@code moveRootTaskToDisplay} on ActivityTaskManagerService and
 *    RootWindowContainer. If the task's top package cannot be resolved, the move passes
 *    through unchanged.
 *
 * Counters and the last decision are reported through {@link #status()}.
 */
final class RearHomeGuard {
    /**
     * Each flag lets through one detailed log line, with argument types and hooked signatures, the
     * first time its path is consulted.
     */
    private volatile boolean loggedFirstStart;
    private volatile boolean loggedFirstMove;
    /**
     * Count of declared overloads found on each owner: 0 means none were found and the matching
     * error string is set, and -1 means the declared methods could not be read.
     */
    private volatile int moveHooks;
    private volatile int rootMoveHooks;
    /**
     * Moves actually short-circuited, kept separately for the ActivityTaskManagerService and
     * RootWindowContainer hooks.
     */
    private volatile int moveBlocked;
    private volatile int rootMoveBlocked;
    /**
     * Shared by both move hooks: unresolved means the task id argument was missing or not
     * positive, absent and unreadable mirror the root-task lookup outcome, and skipped means a
     * BLOCK came from an overload whose return type cannot be faked.
     */
    private volatile int moveUnresolved;
    private volatile int moveAbsent;
    private volatile int moveUnreadable;
    private volatile int moveSkipped;
    private volatile int moveConsulted;
    private volatile int rootMoveConsulted;
    /**
     * An empty string means no error, and status() tests for exactly that.
     */
    private volatile String moveError = "";
    private volatile String rootError = "";
    private volatile String moveSignatures = "none";
    private volatile String rootMoveSignatures = "none";
    /**
     * Rewritten on every blocked start to show which class supplied START_ABORTED, or that the -1
     * fallback was used.
     */
    private volatile String abortCode = "unresolved";
    private volatile String startSignatures = "none";
    private volatile String startError = "";
    private volatile int startHooks;
    private volatile int startConsulted;
    private volatile int startBlocked;
    /**
     * startUnresolved counts starts whose request or intent could not be read; they are allowed
     * without touching lastDecision.
     */
    private volatile int startUnresolved;
    private volatile int startSkipped;
    /**
     * Only allowed starts are split into these two buckets; starts allowed because no lease was
     * held fall into neither.
     */
    private volatile int startOtherDisplay;
    private volatile int startCameraAllowed;
    /** Description of the container returned by the last root-task lookup. */
    private volatile String lastRootContainer = "not queried";
    /**
     * Overwritten by whichever hook ran last, so it may describe either a start or a move.
     */
    private volatile String lastDecision = "not consulted";
    /**
     * Written only by install, and not volatile, unlike the hook-updated fields.
     */
    private boolean installed;

    /**
     * Installs the start guard first, then one move hook per owner. Each owner sits in its own
     * try, so a missing class only sets that owner's error and leaves the other hooks in place.
     */
    void install(ClassLoader loader, RearLeaseView view) {
        installStartGuard(loader, view);
        try {
            Class<?> atms = XposedHelpers.findClass(
                    "com.android.server.wm.ActivityTaskManagerService", loader);
            // The hook count comes from getDeclaredMethods after hooking, so it reports overloads
            // found, not hooks confirmed.
            moveHooks = hookMoves(atms, view, false);
            moveSignatures = describe("moveRootTaskToDisplay", atms);
            // Lists the declared method names so the log shows what the class offers when the
            // expected name is absent.
            if (moveHooks == 0) {
                moveError = "no moveRootTaskToDisplay on ATMS; declared=" + declared(atms);
            }
        } catch (Throwable ex) {
            moveError = text(ex);
        }
        try {
            Class<?> rootWindowContainer = XposedHelpers.findClass(
                    "com.android.server.wm.RootWindowContainer", loader);
            rootMoveHooks = hookMoves(rootWindowContainer, view, true);
            rootMoveSignatures = describe("moveRootTaskToDisplay", rootWindowContainer);
            if (rootMoveHooks == 0) {
                rootError = "no moveRootTaskToDisplay on RootWindowContainer; declared="
                        + declared(rootWindowContainer);
            }
        } catch (Throwable ex) {
            rootError = text(ex);
        }
        // A -1 count from countMethods is not above zero, so unreadable classes do not count as
        // installed.
        installed = startHooks > 0 || moveHooks > 0 || rootMoveHooks > 0;
    }

    /** Hooks every moveRootTaskToDisplay on owner; returns how many such methods it declares. */
    private int hookMoves(Class<?> owner, RearLeaseView view, boolean rootOnly) {
        // Checks run from cheapest to costliest: argument sanity, lease and display, camera grace,
        // a binder lookup of the task's top package, then the policy, and only then the
        // return-type check before aborting.
        XposedBridge.hookAllMethods(owner, "moveRootTaskToDisplay", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                try {
                    // rootOnly picks which consulted and blocked counters this hook updates; the
                    // remaining move counters are shared.
                    if (rootOnly) {
                        rootMoveConsulted++;
                    } else {
                        moveConsulted++;
                    }
                    if (!loggedFirstMove) {
                        loggedFirstMove = true;
                        XposedBridge.log("Tingyu rear home guard: move path consulted on "
                                + owner.getSimpleName() + ", args=" + signature(param.args)
                                + ", hooks=" + (rootOnly ? rootMoveSignatures : moveSignatures));
                    }
                    // Arguments are read by position, task id first and target display second; a
                    // missing or non-Integer argument becomes -1.
                    int taskId = intArg(param.args, 0);
                    int displayId = intArg(param.args, 1);
                    // Non-positive ids are counted and let through without changing lastDecision.
                    if (taskId <= 0) {
                        moveUnresolved++;
                        return;
                    }
                    // Rejecting moves to other displays before the binder query keeps the common
                    // case cheap.
                    if (!view.lyricsLeaseHeld() || displayId != view.leasedDisplayId()) {
                        lastDecision = "allow move task=" + taskId + " display=" + displayId
                                + " (no lease/other display)";
                        return;
                    }
                    if (view.cameraRecentlyOnLeasedDisplay()) {
                        lastDecision = "allow move task=" + taskId + " (camera grace)";
                        return;
                    }
                    // A failed or incomplete lookup yields a result that is not found, and the
                    // move then passes through.
                    RootTaskLookup.Result top = topPackageOf(taskId);
                    if (!top.found()) {
                        if (top.status == RootTaskLookup.Status.ABSENT) {
                            moveAbsent++;
                        } else {
                            moveUnreadable++;
                        }
                        lastDecision = "allow move task=" + taskId + " ("
                                + top.status.name().toLowerCase(Locale.ROOT) + ")";
                        return;
                    }
                    // lyricsHeld is passed as true and cameraGrace as false because the checks
                    // above already established both, so the outcome rests on the top package and
                    // on leasedDisplay being positive. Example: the top package equals
                    // REAR_CENTRE_PACKAGE, displayId 2 and leased display 2 give BLOCK.
                    if (RearHomeGuardPolicy.evaluateMove(top.packageName, displayId,
                            view.leasedDisplayId(), true, false)
                            == RearHomeGuardPolicy.Decision.ALLOW) {
                        lastDecision = "allow move task=" + taskId + " top=" + top.packageName;
                        return;
                    }
                    Class<?> returnType = returnTypeOf(param);
                    // Only void or boolean overloads can be short-circuited with a result the
                    // caller understands; any other return type is counted and allowed.
                    if (returnType != void.class && returnType != boolean.class) {
                        moveSkipped++;
                        lastDecision = "cannot-abort move task=" + taskId + " return="
                                + returnType.getSimpleName();
                        return;
                    }
                    if (rootOnly) {
                        rootMoveBlocked++;
                    } else {
                        moveBlocked++;
                    }
                    lastDecision = "blocked rear-home move on " + owner.getSimpleName()
                            + " task=" + taskId + " top=" + top.packageName
                            + " display=" + displayId;
                    XposedBridge.log("Tingyu rear home guard: " + lastDecision);
                    // Setting a result before the method runs skips it: null for void, and false
                    // so a boolean caller sees the move as not done.
                    param.setResult(returnType == void.class ? null : Boolean.FALSE);
                } catch (Throwable ex) {
                    logOnce("move", ex);
                }
            }
        });
        // Counting after hooking reports how many overloads the class declares under that name.
        return countMethods(owner, "moveRootTaskToDisplay");
    }

    /**
     * A member that is not a Method is treated as void.
     */
    private static Class<?> returnTypeOf(XC_MethodHook.MethodHookParam param) {
        Member member = param.method;
        return member instanceof Method ? ((Method) member).getReturnType() : void.class;
    }

    /**
     * Example: args {5, 2} with index 1 gives 2, while a Long argument, a null or index 2 gives
     * -1.
     */
    private static int intArg(Object[] args, int index) {
        return args != null && index < args.length && args[index] instanceof Integer
                ? (Integer) args[index] : -1;
    }

    /** Finds the start request by class name, then the first argument, then known fields. */
    private static Object requestOf(XC_MethodHook.MethodHookParam param) {
        // Prefers an argument whose runtime class name ends in "Request". Failing that it takes
        // the first non-null argument, which may not be a request, and then the starter's own
        // fields in order.
        if (param.args != null) {
            for (Object argument : param.args) {
                if (argument == null) continue;
                String name = argument.getClass().getName();
                if (name.endsWith("Request") || name.endsWith("$Request")) {
                    return argument;
                }
            }
            if (param.args.length > 0 && param.args[0] != null) {
                return param.args[0];
            }
        }
        for (String fieldName : new String[]{"mRequest", "mLastStartRequestForBackgroundActivity"}) {
            try {
                Object candidate = XposedHelpers.getObjectField(param.thisObject, fieldName);
                if (candidate != null) {
                    return candidate;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /** Reads a field reflectively, or null when it is missing or unreadable. */
    private static Object field(Object object, String name) {
        // Swallowing every Throwable turns a missing field and an inaccessible field alike into
        // null.
        try {
            return XposedHelpers.getObjectField(object, name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** The display a start targets, via the options it carries, or -1. */
    private int launchDisplayOf(Object request) {
        // Reads the launch display from the request's activityOptions, preferring the wrapped
        // original options, taken from getOriginalOptions or else the mOriginalOptions field, over
        // the wrapper itself. It returns -1 when there are no options or no Integer display, and
        // the policy treats -1 as no explicit display.
        Object options = field(request, "activityOptions");
        if (options == null) return -1;
        Object original = null;
        try {
            original = XposedHelpers.callMethod(options, "getOriginalOptions");
        } catch (Throwable ignored) {
        }
        if (original == null) {
            original = field(options, "mOriginalOptions");
        }
        try {
            Object candidate = original != null ? original : options;
            Object display = XposedHelpers.callMethod(candidate, "getLaunchDisplayId");
            if (display instanceof Integer) {
                return (Integer) display;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * True only when the HOME category is present; a null category set or any exception gives
     * false.
     */
    private static boolean isHomeIntent(android.content.Intent intent) {
        try {
            Set<String> categories = intent.getCategories();
            return categories != null
                    && categories.contains(android.content.Intent.CATEGORY_HOME);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns -1 when reflection fails, so a negative count means the class could not be read
     * rather than that it had no matches.
     */
    private int countMethods(Class<?> owner, String name) {
        try {
            int count = 0;
            for (Method method : owner.getDeclaredMethods()) {
                if (method.getName().equals(name)) count++;
            }
            return count;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Example output: "moveRootTaskToDisplay(int,int,boolean):void", with overloads joined by " |
     * ". It returns "none" when nothing matches.
     */
    private static String describe(String name, Class<?> owner) {
        try {
            StringBuilder out = new StringBuilder();
            for (Method method : owner.getDeclaredMethods()) {
                if (!method.getName().equals(name)) continue;
                if (out.length() > 0) out.append(" | ");
                out.append(method.getName()).append('(');
                Class<?>[] params = method.getParameterTypes();
                for (int i = 0; i < params.length; i++) {
                    if (i > 0) out.append(',');
                    out.append(params[i].getSimpleName());
                }
                out.append("):").append(method.getReturnType().getSimpleName());
            }
            return out.length() == 0 ? "none" : out.toString();
        } catch (Throwable ignored) {
            return "unreadable";
        }
    }

    /** The framework's START_ABORTED constant, or -1 when neither holder declares it. */
    private int abortResult(ClassLoader loader) {
        // Tries the holders in order and stops at the first that declares a static START_ABORTED
        // int, recording which one it used in abortCode.
        for (String holder : new String[]{"android.app.ActivityManager",
                "com.android.server.wm.ActivityStarter"}) {
            try {
                int value = XposedHelpers.getStaticIntField(
                        XposedHelpers.findClass(holder, loader), "START_ABORTED");
                abortCode = "START_ABORTED(" + value + ")@" + holder;
                return value;
            } catch (Throwable ignored) {
            }
        }
        abortCode = "fallback(-1)";
        return -1;
    }

    /**
     * Fetches every root task info over the ActivityTaskManager binder and hands the list to
     * RootTaskLookup, recording a description of the returned container in lastRootContainer. Any
     * reflective or binder failure becomes UNREADABLE.
     */
    private RootTaskLookup.Result topPackageOf(int taskId) {
        try {
            Class<?> atmClass = Class.forName("android.app.ActivityTaskManager");
            Object binder = atmClass.getMethod("getService").invoke(null);
            Class<?> atmInterface = Class.forName("android.app.IActivityTaskManager");
            Object result = atmInterface.getMethod("getAllRootTaskInfos").invoke(binder);
            lastRootContainer = RootTaskLookup.describeContainer(result);
            return RootTaskLookup.topPackageOf(result, taskId);
        } catch (Throwable ex) {
            lastRootContainer = "query-failed:" + ex.getClass().getSimpleName();
            return RootTaskLookup.Result.UNREADABLE;
        }
    }

    /** Aborts rear-home starts in ActivityStarter.executeRequest before the activity is created. */
    private void installStartGuard(ClassLoader loader, RearLeaseView view) {
        // Each start flows through request extraction, intent extraction, gathering of component,
        // launch display, HOME category and lease state, the policy, and finally the return-type
        // check before aborting.
        try {
            Class<?> starter = XposedHelpers.findClass(
                    "com.android.server.wm.ActivityStarter", loader);
            XposedBridge.hookAllMethods(starter, "executeRequest", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        // Counted before anything can fail, so this includes starts that later
                        // prove unresolved.
                        startConsulted++;
                        Object request = requestOf(param);
                        if (request == null) {
                            startUnresolved++;
                            return;
                        }
                        // The request's intent field is cast to Intent, and a missing field yields
                        // null.
                        Intent launchIntent = (Intent) field(request, "intent");
                        if (launchIntent == null) {
                            startUnresolved++;
                            return;
                        }
                        // Logs only when this call is the very first consultation and the flag is
                        // still unset.
                        if (startConsulted == 1 && !loggedFirstStart) {
                            loggedFirstStart = true;
                            XposedBridge.log("Tingyu rear home guard: start path consulted, args="
                                    + signature(param.args)
                                    + ", request=" + request.getClass().getName()
                                    + ", hooks=" + startSignatures);
                        }
                        // An implicit intent leaves package and class null, so the policy can
                        // block it only as a HOME intent aimed at the leased display.
                        ComponentName component = launchIntent.getComponent();
                        String packageName = component == null ? null : component.getPackageName();
                        String className = component == null ? null : component.getClassName();
                        int launchDisplay = launchDisplayOf(request);
                        boolean homeIntent = isHomeIntent(launchIntent);
                        boolean held = view.lyricsLeaseHeld();
                        boolean cameraGrace = view.cameraRecentlyOnLeasedDisplay();
                        RearHomeGuardPolicy.Decision decision =
                                RearHomeGuardPolicy.evaluateStart(packageName, className,
                                        homeIntent, launchDisplay, view.leasedDisplayId(),
                                        held, cameraGrace);
                        // Camera grace is checked before the display, so a start that matches both
                        // is counted only as camera-allowed.
                        if (decision != RearHomeGuardPolicy.Decision.BLOCK) {
                            if (cameraGrace) {
                                startCameraAllowed++;
                            } else if (launchDisplay >= 0
                                    && launchDisplay != view.leasedDisplayId()) {
                                startOtherDisplay++;
                            }
                            lastDecision = "allow start pkg=" + packageName + "/"
                                    + className + ", home=" + homeIntent
                                    + ", display=" + launchDisplay + ", held=" + held
                                    + ", camera=" + cameraGrace;
                            return;
                        }
                        Class<?> returnType = returnTypeOf(param);
                        // Only int-returning overloads are aborted, because the abort is an int
                        // start result.
                        if (returnType != int.class) {
                            startSkipped++;
                            lastDecision = "cannot-abort start pkg=" + packageName
                                    + "/" + className + " return=" + returnType.getSimpleName();
                            return;
                        }
                        startBlocked++;
                        lastDecision = "blocked rear-home start pkg=" + packageName + "/"
                                + className + ", home=" + homeIntent
                                + ", display=" + launchDisplay;
                        XposedBridge.log("Tingyu rear home guard: " + lastDecision);
                        // The abort code is looked up again on every block rather than cached.
                        param.setResult(abortResult(loader));
                    } catch (Throwable ex) {
                        logOnce("start", ex);
                    }
                }
            });
            // Counted after hooking, as with the move hooks; a zero count records the declared
            // names for diagnosis.
            startHooks = countMethods(starter, "executeRequest");
            startSignatures = describe("executeRequest", starter);
            if (startHooks == 0) {
                startError = "no executeRequest on ActivityStarter; declared="
                        + declared(starter);
            }
        } catch (Throwable ex) {
            startError = text(ex);
        }
    }

    /** Lists declared method names, capped at 24. */
    private static String declared(Class<?> owner) {
        // Caps the output at 24 names, and the ellipsis is added only when a 25th method exists.
        StringBuilder out = new StringBuilder();
        try {
            int shown = 0;
            for (Method method : owner.getDeclaredMethods()) {
                if (shown >= 24) {
                    out.append("…");
                    break;
                }
                if (out.length() > 0) out.append(',');
                out.append(method.getName());
                shown++;
            }
        } catch (Throwable ignored) {
            return "unreadable";
        }
        return out.toString();
    }

    boolean installed() {
        return installed;
    }

    /**
     * Builds one comma-separated line: homeHookError is a boolean followed by the message in
     * parentheses, while move and root errors appear only when set.
     */
    String status() {
        return "rearHomeHook=" + installed
                + ", homeHookError=" + !startError.isEmpty()
                + (startError.isEmpty() ? "" : "(" + startError + ")")
                + (moveError.isEmpty() ? "" : ", homeMoveError=" + moveError)
                + (rootError.isEmpty() ? "" : ", homeRootError=" + rootError)
                + ", startHooks=" + startHooks
                + ", startSigs=[" + startSignatures + "]"
                + ", startConsulted=" + startConsulted
                + ", rearHomeStartBlocked=" + startBlocked
                + ", startUnresolved=" + startUnresolved
                + ", startOtherDisplay=" + startOtherDisplay
                + ", cameraAllowed=" + startCameraAllowed
                + ", abort=" + abortCode
                + ", startSkipped=" + startSkipped
                + ", moveHooks=" + moveHooks
                + ", moveSigs=[" + moveSignatures + "]"
                + ", moveConsulted=" + moveConsulted
                + ", rearHomeMoveBlocked=" + moveBlocked
                + ", moveAbsent=" + moveAbsent
                + ", moveUnreadable=" + moveUnreadable
                + ", moveUnresolved=" + moveUnresolved
                + ", moveSkipped=" + moveSkipped
                + ", rootMoveHooks=" + rootMoveHooks
                + ", rootMoveSigs=[" + rootMoveSignatures + "]"
                + ", rootMoveConsulted=" + rootMoveConsulted
                + ", rootMoveBlocked=" + rootMoveBlocked
                + ", rootContainer=" + lastRootContainer
                + ", lastDecision=" + lastDecision;
    }

    /**
     * Example: args {Integer, null} give "[java.lang.Integer, null]", and null args give "[]".
     */
    private static String signature(Object[] args) {
        StringBuilder out = new StringBuilder();
        if (args != null) {
            for (Object argument : args) {
                if (out.length() > 0) out.append(", ");
                out.append(argument == null ? "null" : argument.getClass().getName());
            }
        }
        return "[" + out + "]";
    }

    /**
     * Example: "IllegalStateException: bad state", or just the class name when the message is null
     * or empty.
     */
    private static String text(Throwable throwable) {
        String message = throwable.getMessage();
        return throwable.getClass().getSimpleName()
                + (message == null || message.isEmpty() ? "" : ": " + message);
    }

    /**
     * Writes a log line on every call, tagged with the stage.
     */
    private void logOnce(String stage, Throwable throwable) {
        XposedBridge.log("Tingyu rear home guard (" + stage + "): " + text(throwable));
    }
}
