/*
 * Installs before-hooks on every declared moveTaskToFront of ActivityTaskManagerService and
 * RootWindowContainer and on TaskDisplayArea.resumeHomeActivity. For each call it reads the task
 * id, caller, task package and display by reflection and passes them to
 * RearFrontGuardPolicy.block. A call is skipped only when the policy blocks it and the hooked
 * method returns void or boolean. install must run once, with a class loader that can see the
 * com.android.server.wm classes, before status reports any hooks. Counters, signatures and errors
 * are volatile fields that the hooks write and status reads; lastDecision is shared by all three
 * hooks, so it shows whichever decided last.
 */
package io.github.gartarix.tingyu.lsp;

import android.content.ComponentName;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

/**
 * Keeps the rear-centre app from being moved to the front, and the rear launcher from being
 * resumed, on the display leased for lyrics.
 *
 *  A) moveTaskToFront, on both ActivityTaskManagerService and RootWindowContainer (all overloads
 *     present are hooked).
 *
 *  B) TaskDisplayArea.resumeHomeActivity, blocked only when the target is the leased display and
 *     that display's window tree already holds one of our own windows.
 *
 * The hooks only ever block, by returning {@code null} for void and {@code false} for boolean
 * methods. Each one counts everything it consulted even when it decides to allow, so the status
 * line stays diagnosable. Anything a hook throws is caught, logged once, and never rethrown.
 */
final class RearFrontGuard {
    /**
     * Supplies the lease state read on every call: whether the lease is held, whether the camera
     * was recent on the leased display, and the leased display id.
     */
    private final RearLeaseView lease;
    /**
     * Probed only by the home hook, and only once all the cheaper ownWindow conditions hold.
     */
    private final RearWindowLease windows;

    // moveTaskToFront state
    private volatile int moveHooks;
    /**
     * Number of declared moveTaskToFront methods on RootWindowContainer; moveHooks holds the same
     * count for ActivityTaskManagerService.
     */
    private volatile int rootMoveHooks;
    /**
     * Stays "none" until install records the real overload signatures.
     */
    private volatile String moveSigs = "none";
    private volatile String rootMoveSigs = "none";
    private volatile String moveError = "";
    private volatile String rootMoveError = "";
    /**
     * Counts every call on either class, including calls that later turn out unresolved or fail.
     */
    private volatile long moveConsulted;
    private volatile long moveBlocked;
    /**
     * Counts calls whose task package could not be found; those calls are still passed to the
     * policy.
     */
    private volatile long moveNoTask;
    /**
     * Counts calls whose task id could not be read; those return before the policy is asked.
     */
    private volatile long moveUnresolved;
    private volatile String lastDecision = "not consulted";
    /**
     * A single flag for both classes, so only the very first moveTaskToFront call overall is
     * logged.
     */
    private volatile boolean loggedFirst;
    /**
     * Empty until the first move-hook failure; logMove uses that emptiness to keep and log only
     * the first one.
     */
    private volatile String moveFailure = "";

    // resumeHomeActivity state
    private volatile int homeHooks;
    private volatile String homeSigs = "none";
    private volatile String homeError = "";
    private volatile long homeConsulted;
    private volatile long homeBlocked;
    /**
     * Counts home resumes on the leased display that were allowed while the lease was held,
     * whatever the reason, for example a recent camera.
     */
    private volatile long homeNoWindow;
    private volatile String homeFailure = "";

    RearFrontGuard(RearLeaseView lease, RearWindowLease windows) {
        this.lease = lease;
        this.windows = windows;
    }

    /**
     * Each installer catches its own failures, so a missing class or method does not stop the
     * remaining hooks from being installed.
     */
    void install(ClassLoader cl) {
        installMove(cl, "com.android.server.wm.ActivityTaskManagerService", false);
        installMove(cl, "com.android.server.wm.RootWindowContainer", true);
        installHome(cl);
    }

    /**
     * rootWindow only chooses which set of count, signature and error fields receives the result.
     */
    private void installMove(ClassLoader cl, String className, final boolean rootWindow) {
        try {
            final Class<?> type = XposedHelpers.findClass(className, cl);
            XposedBridge.hookAllMethods(type, "moveTaskToFront", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        moveConsulted++;
                        if (!loggedFirst) {
                            loggedFirst = true;
                            XposedBridge.log("Tingyu rear front guard: moveTaskToFront consulted on "
                                    + type.getSimpleName() + ", args=" + signature(param.args));
                        }
                        // A value of zero or below means the argument shape was not recognised,
                        // and the call is allowed without consulting the policy.
                        int taskId = taskIdOf(param.args);
                        String caller = callerOf(param.args);
                        if (taskId <= 0) {
                            moveUnresolved++;
                            lastDecision = "move unresolved args=" + signature(param.args);
                            return;
                        }
                        // May be null; the policy then falls back to the caller package.
                        String top = taskPackage(param, taskId);
                        if (top == null) moveNoTask++;
                        boolean leaseHeld = lease.lyricsLeaseHeld();
                        boolean cameraRecent = lease.cameraRecentlyOnLeasedDisplay();
                        // This is -1 when the task cannot be found, and the policy then does not
                        // treat the task as being on another display.
                        int touchedDisplay = taskDisplay(param, taskId);
                        boolean suppression = RearFrontGuardPolicy.block(
                                RearFrontGuardPolicy.Path.MOVE_TASK,
                                leaseHeld,
                                cameraRecent,
                                lease.leasedDisplayId(),
                                touchedDisplay,
                                caller,
                                top,
                                false);
                        if (suppression) {
                            Class<?> returnType = returnTypeOf(param);
                            // Only void and boolean results can be replaced. An overload with any
                            // other return type runs normally and is recorded as cannot-abort,
                            // without counting as blocked.
                            if (returnType != void.class && returnType != boolean.class) {
                                lastDecision = "cannot-abort move task=" + taskId
                                        + " return=" + returnType.getSimpleName();
                                return;
                            }
                            moveBlocked++;
                            lastDecision = "blocked rear-centre front task=" + taskId
                                    + " caller=" + caller + " top=" + top
                                    + " display=" + touchedDisplay;
                            XposedBridge.log("Tingyu rear front guard: " + lastDecision);
                            // Setting a result in the before-hook stops the original method from
                            // running.
                            param.setResult(returnType == void.class ? null : false);
                        } else if (leaseHeld) {
                            lastDecision = "allow move task=" + taskId + " caller=" + caller
                                    + " top=" + top + " display=" + touchedDisplay;
                        }
                    } catch (Throwable t) {
                        logMove(t);
                    }
                }
            });
            // Counted after hooking. A count of zero means nothing was hooked, and the error then
            // lists the declared method names to help diagnose it.
            int hooked = countMethods(type, "moveTaskToFront");
            String sigs = describe("moveTaskToFront", type);
            if (rootWindow) {
                rootMoveHooks = hooked;
                rootMoveSigs = sigs;
            } else {
                moveHooks = hooked;
                moveSigs = sigs;
            }
            if (hooked == 0) {
                String err = "no moveTaskToFront on " + type.getSimpleName()
                        + "; declared=" + declared(type);
                if (rootWindow) rootMoveError = err;
                else moveError = err;
            }
        } catch (Throwable t) {
            // Reached when, for example, the class cannot be found; the hook counts then keep
            // their earlier values.
            String err = text(t);
            if (rootWindow) rootMoveError = err;
            else moveError = err;
        }
    }

    private void installHome(ClassLoader cl) {
        try {
            Class<?> tda = XposedHelpers.findClass("com.android.server.wm.TaskDisplayArea", cl);
            XposedBridge.hookAllMethods(tda, "resumeHomeActivity", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        homeConsulted++;
                        // The display is read from the TaskDisplayArea's display content. It is -1
                        // when it cannot be resolved, and such a resume is never blocked.
                        Object dc = displayContentOf(param.thisObject);
                        int display = displayIdOf(dc);
                        boolean leaseHeld = lease.lyricsLeaseHeld();
                        boolean cameraRecent = lease.cameraRecentlyOnLeasedDisplay();
                        // Our own window must already be present on the leased display's tree.
                        boolean ownWindow = leaseHeld
                                && !cameraRecent
                                && display > 0 && display == lease.leasedDisplayId()
                                && windows.probe(dc).presence == WindowTreeProbe.Presence.PRESENT;
                        boolean suppression = RearFrontGuardPolicy.block(
                                RearFrontGuardPolicy.Path.RESUME_HOME,
                                leaseHeld,
                                cameraRecent,
                                lease.leasedDisplayId(),
                                display,
                                null,
                                null,
                                ownWindow);
                        if (suppression) {
                            Class<?> returnType = returnTypeOf(param);
                            if (returnType != void.class && returnType != boolean.class) {
                                lastDecision = "cannot-abort home resume display=" + display
                                        + " return=" + returnType.getSimpleName();
                                return;
                            }
                            homeBlocked++;
                            lastDecision = "blocked rear home resume display=" + display
                                    + " ownWindow=" + ownWindow;
                            XposedBridge.log("Tingyu rear front guard: " + lastDecision);
                            param.setResult(returnType == void.class ? null : false);
                        } else if (leaseHeld && display == lease.leasedDisplayId()) {
                            homeNoWindow++;
                        }
                    } catch (Throwable t) {
                        logHome(t);
                    }
                }
            });
            homeHooks = countMethods(tda, "resumeHomeActivity");
            homeSigs = describe("resumeHomeActivity", tda);
            if (homeHooks == 0) {
                homeError = "no resumeHomeActivity on TaskDisplayArea; declared=" + declared(tda);
            }
        } catch (Throwable t) {
            homeError = text(t);
        }
    }

    /** The taskId's position depends on the overload's arity: index 2 for four or five and more
     *  args, index 1 for two args. Any other shape is unresolved. */
    private static int taskIdOf(Object[] args) {
        // For example, five arguments with Integer 42 at index 2 give 42, and three arguments give
        // -1 whatever they hold.
        if (args == null) return -1;
        if (args.length >= 5 && args[2] instanceof Integer) return (Integer) args[2];
        if (args.length == 4 && args[2] instanceof Integer) return (Integer) args[2];
        if (args.length == 2 && args[1] instanceof Integer) return (Integer) args[1];
        return -1;
    }

    /** The first String among args 1 and 2, taken as the calling package. */
    private static String callerOf(Object[] args) {
        if (args == null) return null;
        // Only indexes 1 and 2 are checked, so for a two-argument call only index 1 is tried.
        for (int i = 1; i < Math.min(args.length, 3); i++) {
            if (args[i] instanceof String) return (String) args[i];
        }
        return null;
    }

    /** The task's package: its realActivity, else the package of its top activity. */
    private String taskPackage(XC_MethodHook.MethodHookParam param, int taskId) {
        Object task = taskOf(param, taskId);
        if (task == null) return null;
        // realActivity is preferred. Otherwise the package comes from getTopActivity(), then the
        // topActivity field, then that activity's mActivityComponent.
        Object realActivity = field(task, "realActivity");
        if (realActivity instanceof ComponentName) return ((ComponentName) realActivity).getPackageName();
        Object top = null;
        try { top = XposedHelpers.callMethod(task, "getTopActivity"); } catch (Throwable ignored) { }
        if (top == null) top = field(task, "topActivity");
        Object comp = top == null ? null : field(top, "mActivityComponent");
        if (comp instanceof ComponentName) return ((ComponentName) comp).getPackageName();
        return null;
    }

    /** Which display the task being moved to the front currently lives on. */
    private int taskDisplay(XC_MethodHook.MethodHookParam param, int taskId) {
        Object task = taskOf(param, taskId);
        return task == null ? -1 : displayIdOf(task);
    }

    private Object taskOf(XC_MethodHook.MethodHookParam param, int taskId) {
        Object receiver = param.thisObject;
        Object rwc = field(receiver, "mRootWindowContainer");
        // field returns null when mRootWindowContainer is absent, so the receiver itself is used
        // as the container.
        if (rwc == null) rwc = receiver; // the hook is on RootWindowContainer itself
        if (rwc == null) return null;
        try {
            // The one-argument anyTaskForId is tried first. If it throws, the two-argument form is
            // tried with 0, and if that also fails the result is null.
            return XposedHelpers.callMethod(rwc, "anyTaskForId", taskId);
        } catch (Throwable first) {
            try {
                return XposedHelpers.callMethod(rwc, "anyTaskForId", taskId, 0);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    /** The TaskDisplayArea's display, read from mDisplayContent or else mDisplay. */
    private static Object displayContentOf(Object tda) {
        Object dc = field(tda, "mDisplayContent");
        if (dc != null) return dc;
        return field(tda, "mDisplay");
    }

    /**
     * Also used for Task objects. The fallbacks run in order: own mDisplayId, then the mDisplayId
     * of a different mDisplayContent, then getDisplayId(), and finally -1.
     */
    private static int displayIdOf(Object displayContent) {
        if (displayContent == null) return -1;
        Object id = field(displayContent, "mDisplayId");
        if (id instanceof Integer) return (Integer) id;
        // Otherwise fall back to the id of a distinct owning DisplayContent.
        Object dc = field(displayContent, "mDisplayContent");
        if (dc != null && dc != displayContent) {
            Object inner = field(dc, "mDisplayId");
            if (inner instanceof Integer) return (Integer) inner;
        }
        try {
            Object r = XposedHelpers.callMethod(displayContent, "getDisplayId");
            if (r instanceof Integer) return (Integer) r;
        } catch (Throwable ignored) { }
        return -1;
    }

    /**
     * Any reflection failure becomes null, so callers cannot tell a missing field apart from a
     * field that holds null.
     */
    private static Object field(Object o, String name) {
        if (o == null) return null;
        try {
            return XposedHelpers.getObjectField(o, name);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Class<?> returnTypeOf(XC_MethodHook.MethodHookParam param) {
        Member member = param.method;
        // A constructor member falls back to void, which still lets the hook skip it.
        return member instanceof Method ? ((Method) member).getReturnType() : void.class;
    }

    private static int countMethods(Class<?> type, String name) {
        try {
            int n = 0;
            // Counts declared methods only, which gives zero when the method is only inherited.
            for (Method m : type.getDeclaredMethods()) if (m.getName().equals(name)) n++;
            return n;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Produces, for example, "moveTaskToFront(int,String):void | moveTaskToFront(int):boolean", or
     * "none" when there are no matches.
     */
    private static String describe(String methodName, Class<?> type) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Method m : type.getDeclaredMethods()) {
                if (!m.getName().equals(methodName)) continue;
                if (sb.length() > 0) sb.append(" | ");
                sb.append(m.getName()).append('(');
                Class<?>[] p = m.getParameterTypes();
                for (int i = 0; i < p.length; i++) {
                    if (i > 0) sb.append(',');
                    sb.append(p[i].getSimpleName());
                }
                sb.append("):").append(m.getReturnType().getSimpleName());
            }
        } catch (Throwable t) {
            return "unreadable";
        }
        return sb.length() == 0 ? "none" : sb.toString();
    }

    private static String declared(Class<?> type) {
        StringBuilder sb = new StringBuilder();
        try {
            int n = 0;
            for (Method m : type.getDeclaredMethods()) {
                // Lists at most the first 24 names and marks the rest with "…".
                if (n++ >= 24) { sb.append("…"); break; }
                if (sb.length() > 0) sb.append(',');
                sb.append(m.getName());
            }
        } catch (Throwable t) {
            return "unreadable";
        }
        return sb.toString();
    }

    private static String text(Throwable t) {
        String msg = t.getMessage();
        // The simple class name, followed by ": " and the message only when the message is
        // non-empty.
        return t.getClass().getSimpleName() + (msg == null || msg.isEmpty() ? "" : ": " + msg);
    }

    private static String signature(Object[] args) {
        StringBuilder sb = new StringBuilder();
        if (args != null) {
            for (Object a : args) {
                if (sb.length() > 0) sb.append(", ");
                // Uses the runtime classes of the arguments, not the parameter types, and writes
                // "null" for null arguments.
                sb.append(a == null ? "null" : a.getClass().getName());
            }
        }
        return "[" + sb + "]";
    }

    private void logMove(Throwable t) {
        // Later failures are dropped silently, and the first failure stays in the status line for
        // good.
        if (moveFailure.isEmpty()) {
            moveFailure = text(t);
            XposedBridge.log("Tingyu rear front guard (move): " + moveFailure);
        }
    }

    private void logHome(Throwable t) {
        if (homeFailure.isEmpty()) {
            homeFailure = text(t);
            XposedBridge.log("Tingyu rear front guard (home): " + homeFailure);
        }
    }

    boolean installed() {
        // True if any one hook target has a non-zero count, even when the others failed.
        return moveHooks > 0 || rootMoveHooks > 0 || homeHooks > 0;
    }

    String status() {
        // Error entries appear only when non-empty; the counts, signatures and last decision
        // always appear.
        return "rearFrontHook=" + installed()
                + ", frontMoveHooks=" + moveHooks
                + ", frontMoveSigs=[" + moveSigs + "]"
                + (moveError.isEmpty() ? "" : ", frontMoveError=" + moveError)
                + ", frontRootHooks=" + rootMoveHooks
                + ", frontRootSigs=[" + rootMoveSigs + "]"
                + (rootMoveError.isEmpty() ? "" : ", frontRootError=" + rootMoveError)
                + ", frontMoveConsulted=" + moveConsulted
                + ", frontMoveBlocked=" + moveBlocked
                + ", frontMoveNoTask=" + moveNoTask
                + ", frontMoveUnresolved=" + moveUnresolved
                + ", frontHomeHooks=" + homeHooks
                + ", frontHomeSigs=[" + homeSigs + "]"
                + (homeError.isEmpty() ? "" : ", frontHomeError=" + homeError)
                + ", frontHomeConsulted=" + homeConsulted
                + ", frontHomeBlocked=" + homeBlocked
                + ", frontHomeNoWindow=" + homeNoWindow
                + ", frontLast=" + lastDecision;
    }
}
