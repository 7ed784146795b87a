/*
 * Runs inside the rear-screen host process through Xposed hooks and lets a separate app place its
 * own host view over the native music card there. install hooks Application attach and onCreate,
 * so the first Application seen creates the one Controller, registers a diagnostic PING receiver
 * and publishes the Controller binder to the app's content provider. It then hooks Activity and
 * Instrumentation lifecycle methods so that launcher resume, pause and destroy reach the
 * Controller. The app drives the Controller with Binder transactions that run as tasks on the main
 * thread. Guard hooks silence the native card root the Controller currently owns. Static fields
 * hold stage, errors and capability text for logs and ping replies.
 */
package io.github.gartarix.tingyu;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds static state shared by hook callbacks on many threads; callbacks copy controller into a
 * local before use because it is read without locking.
 */
public final class RearHostHooks {
    private static final String TAG = "TingyuRearHost";
    private static final String LAUNCHER = "com.xiaomi.subscreencenter.SubScreenLauncher";
    /**
     * The single Controller for this process, created lazily by ensureController; null until then,
     * and every hook callback does nothing while it is null.
     */
    private static Controller controller;
    /**
     * Package name used in logs, ping replies and registration; install stores "?" when given null
     * or empty.
     */
    private static String process = "?";
    /**
     * Non-null only after a successful registration, so a failed attempt is retried on the next
     * Application lifecycle callback.
     */
    private static BroadcastReceiver pingReceiver;
    /**
     * Set only after the Application hooks succeed; together with installing it makes later
     * install calls return at once.
     */
    private static boolean communicationReady;
    /**
     * True when at least two lifecycle hook points installed; Controller.priority reads it to
     * choose between 1 and 2 or 3.
     */
    private static volatile boolean uiHooksReady;
    private static boolean installing;
    /**
     * Launcher class matched by isLauncher; replaced by the loaded class's own name when that
     * class exists in this process.
     */
    private static String launcherClass = LAUNCHER;
    /**
     * Priority computed at the end of install, 2 with UI hooks and 1 without, and used here only
     * in the log line.
     */
    private static volatile int priority;
    /**
     * Failure stages start with communication, controller or ui-hooks, and Controller.retryHint
     * classifies stages by those prefixes, so new stage names must keep them.
     */
    private static volatile String stage = "not-installed";
    private static volatile String stageError = "";
    private static volatile String registerError = "";
    private static volatile String capability = "not installed";
    /**
     * True only when every required guard hook installed; attach refuses to take ownership of a
     * card while it is false.
     */
    private static volatile boolean nativeOwnershipHooks;

    /**
     * Runs the steps in order: helper installers, native guards, Application hooks, then UI
     * lifecycle hooks. A failure of the Application hooks aborts and clears installing so a later
     * call may start over; a failure of the UI hooks only lowers the priority. Synchronized so two
     * concurrent calls cannot both pass the guard.
     */
    public static synchronized void install(ClassLoader loader, String packageName) {
        if (communicationReady || installing) return;
        installing = true;
        process = packageName == null || packageName.isEmpty() ? "?" : packageName;
        log("install begin process=" + process + " build=1.5.16@a52e0636");
        RearMusicAdmission.install(loader);
        RearAssistantMusic.install(loader);
        RearMamlProbe.install(loader);
        RearSystemCardBinding.install(loader);
        // The native guard result is kept in nativeOwnershipHooks instead of failing install.
        installNativeOwnershipHooks(loader);

        try {
            stage = "communication";
            // The same hook serves attach and onCreate; ensureController creates the Controller
            // once and only re-initialises it on later calls.
            final XC_MethodHook bootstrap = new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam param) {
                    ensureController(param.thisObject);
                }
            };
            int attach = safeHookAll(Application.class, "attach", bootstrap);
            int onCreate = safeHookAll(Application.class, "onCreate", bootstrap);
            // At least one of the two hooks must exist, otherwise no Controller could ever be
            // created.
            if (attach + onCreate == 0) throw new IllegalStateException("Application 生命周期方法不可用");
            communicationReady = true;
            log("communication ready attachHooks=" + attach + " onCreateHooks=" + onCreate);
        } catch (Throwable exception) {
            communicationReady = false;
            stage = "communication-failed";
            stageError = describe(exception);
            log("communication failed: " + stageError);
            // communicationReady stays false and installing is cleared, so a later install call
            // retries from the start.
            installing = false;
            return;
        }

        try {
            stage = "ui-hooks";
            Class<?> declared = XposedHelpers.findClassIfExists(LAUNCHER, loader);
            if (declared != null) launcherClass = declared.getName();
            int lifecycle = 0;
            lifecycle += hookLifecycle("performResume", true);
            lifecycle += hookLifecycle("performPause", false);
            lifecycle += hookLifecycle("performDestroy", false);
            // The declared-class hooks are a fallback used only when fewer than two perform* hooks
            // installed; for example, finding only performResume gives 1, so onResume, onPause and
            // onDestroy are added.
            if (lifecycle < 2 && declared != null) {
                lifecycle += hookDeclared(declared, "onResume", true);
                lifecycle += hookDeclared(declared, "onPause", false);
                lifecycle += hookDeclared(declared, "onDestroy", false);
            }
            // Instrumentation hooks are added in every case, so one transition may reach the
            // Controller several times, in addition to its own ActivityLifecycleCallbacks.
            lifecycle += hookInstrumentation("callActivityOnResume", true);
            lifecycle += hookInstrumentation("callActivityOnPause", false);
            lifecycle += hookInstrumentation("callActivityOnDestroy", false);
            // Two hook points count as ready; for example, performResume plus performPause gives 2
            // even without a destroy hook.
            uiHooksReady = lifecycle >= 2;
            stage = uiHooksReady ? "ready" : "ui-hooks-incomplete";
            if (!uiHooksReady) stageError = "lifecycle hooks=" + lifecycle + ", launcherClass=" + (declared != null);
        } catch (Throwable exception) {
            uiHooksReady = false;
            stage = "ui-hooks-failed";
            stageError = describe(exception);
        }

        priority = uiHooksReady ? 2 : 1;
        capability = "process=" + process + ", launcher=" + launcherClass
                + ", uiHooks=" + (uiHooksReady ? "ok" : "no")
                + ", stage=" + stage + ", build=1.5.16@a52e0636";
        // installing is cleared but communicationReady stays true, so any further install call
        // returns at once.
        installing = false;
        log("install done priority=" + priority + " " + capability
                + (stageError.isEmpty() ? "" : " error=" + stageError));
    }

    /**
     * Hooks the card renderer's root class so that, while the Controller owns a card, the root's
     * drawing, update, vsync and touch methods are skipped. It also forwards the card view's AOD
     * commands to the host view and turns music element updates into media rechecks. Any missing
     * required method throws, which leaves nativeOwnershipHooks false.
     */
    private static void installNativeOwnershipHooks(ClassLoader loader) {
        try {
            Class<?> root = XposedHelpers.findClass("com.miui.maml.ScreenElementRoot", loader);
            // Acts only on calls to the root of the card the Controller currently owns. If
            // ownership holds but the media or the root no longer match, the original runs and the
            // host view is asked to refresh instead.
            XC_MethodHook guard = new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam param) {
                    Controller active = controller;
                    RearNativeCardOwner owner = active == null ? null : active.card;
                    if (owner == null || !owner.owned() || param.thisObject != owner.root) return;
                    if (!owner.ownMedia() || !owner.sameRoot()) {
                        if (active.host != null) active.host.refresh();
                        return;
                    }
                    // Skips the original and returns a neutral value by return type: false for
                    // boolean, Long.MAX_VALUE for long, otherwise null, which for a void method
                    // simply suppresses the call.
                    Class<?> type = ((Method) param.method).getReturnType();
                    if (type == boolean.class) param.setResult(false);
                    else if (type == long.class) param.setResult(Long.MAX_VALUE);
                    else param.setResult(null);
                }
            };
            String[] methods = {"doRender", "update", "updateIfNeeded", "attachToVsync",
                    "selfResume", "requestUpdate", "onTouch"};
            // Every listed method must be found; the first missing one throws, and the remaining
            // hooks are not installed.
            for (String method : methods) {
                if (XposedBridge.hookAllMethods(root, method, guard).isEmpty()) {
                    throw new IllegalStateException("Missing native restore guard " + method);
                }
            }
            Class<?> mamlView = XposedHelpers.findClass("com.miui.maml.component.MamlView", loader);
            // Not part of the required set, since an empty hook result here is ignored; forces
            // false for the owned root only while it shows media.
            XposedBridge.hookAllMethods(root, "needDisallowInterceptTouchEvent", new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam param) {
                    Controller active = controller;
                    if (active != null && active.card != null && active.card.owned()
                            && param.thisObject == active.card.root && active.card.ownMedia()) {
                        param.setResult(false);
                    }
                }
            });
            // Runs after the original command and only for the owned container; enterAod and
            // exitAod switch the host view's AOD state, and all other commands are ignored.
            XposedBridge.hookAllMethods(mamlView, "sendCommand", new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam param) {
                    Controller active = controller;
                    if (active == null || active.card == null || active.host == null
                            || param.thisObject != active.card.container || param.args.length == 0) return;
                    if ("enterAod".equals(param.args[0])) active.host.aod(true);
                    else if ("exitAod".equals(param.args[0])) active.host.aod(false);
                }
            });
            Class<?> music = XposedHelpers.findClass(
                    "com.miui.maml.elements.MusicControlScreenElement", loader);
            // Successful state changes of the music element ask the Controller for a recheck;
            // mediaChanged merges bursts of them into one attach on the main thread.
            for (String method : new String[]{"handleStateUpdate", "onClientChange", "resetMusicPlayer"}) {
                XposedBridge.hookAllMethods(music, method, new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        Controller active = controller;
                        if (active != null && !param.hasThrowable()) active.mediaChanged(param.thisObject);
                    }
                });
            }
            nativeOwnershipHooks = true;
        } catch (Throwable throwable) {
            nativeOwnershipHooks = false;
            log("native ownership hooks unavailable: " + describe(throwable));
        }
    }

    /**
     * Returns 1 when at least one overload was hooked and 0 when none matched or hooking threw, so
     * callers can add the results into a count of usable hook points.
     */
    private static int safeHookAll(Class<?> type, String method, XC_MethodHook hook) {
        try {
            return XposedBridge.hookAllMethods(type, method, hook).isEmpty() ? 0 : 1;
        } catch (Throwable exception) {
            log("hook " + type.getSimpleName() + "." + method + " failed: " + describe(exception));
            return 0;
        }
    }

    /**
     * Shares the class lock with install, so the Controller is created only once. Later lifecycle
     * callbacks call initialize again, which skips receiver registration once it is ready and
     * skips publishing while a publish is running. Targets that are not an Application are
     * ignored.
     */
    private static synchronized void ensureController(Object target) {
        if (!(target instanceof Application)) return;
        Application application = (Application) target;
        ensurePing(application);
        if (controller != null) {
            controller.initialize("application-lifecycle");
            return;
        }
        try {
            // If construction throws, controller stays null and the next lifecycle callback tries
            // again.
            controller = new Controller(application, process);
            log("controller created process=" + process);
            controller.initialize("controller-created");
        } catch (Throwable exception) {
            stage = "controller-failed";
            stageError = describe(exception);
            log("controller create failed: " + stageError);
        }
    }

    /**
     * Registers a PING receiver on the Application that answers with result code 1 and a
     * semicolon-separated key=value status string. It registers only once. On failure pingReceiver
     * stays null so the next call retries, and stageError records the error only if no earlier
     * error is already held.
     */
    private static synchronized void ensurePing(Application application) {
        if (pingReceiver != null) return;
        try {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    if (!"io.github.gartarix.tingyu.rearhost.PING".equals(intent.getAction())) return;
                    String answer = "build=1.5.16@a52e0636"
                            + ";process=" + process
                            + ";stage=" + stage
                            + ";nativeCard=" + RearMamlProbe.inspectLatest()
                            + ";controller=" + (controller != null ? "yes" : "no")
                            + ";context=" + (controller == null ? "not-created"
                                : controller.context.getClass().getName())
                            + ";receiver=" + (controller != null && controller.receiverReady ? "ready" : "not-ready")
                            + ";receiverError=" + (controller == null ? "-" : controller.receiverError)
                            + ";register=" + (registerError.isEmpty() ? "-" : registerError)
                            + ";error=" + (stageError.isEmpty() ? "-" : stageError);
                    // The result fields reach only the sender of an ordered broadcast; an
                    // exception from setting them is ignored so the log line still runs.
                    try {
                        setResultCode(1);
                        setResultData(answer);
                    } catch (Throwable ignored) {
                    }
                    log("ping answered: " + answer);
                }
            };
            IntentFilter filter = new IntentFilter("io.github.gartarix.tingyu.rearhost.PING");
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // From API 33 the receiver is registered with an explicit exported flag so that
            // broadcasts from other apps are delivered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                application.registerReceiver(receiver, filter, null, mainHandler,
                        Context.RECEIVER_EXPORTED);
            } else {
                application.registerReceiver(receiver, filter, null, mainHandler);
            }
            pingReceiver = receiver;
            log("ping receiver registered");
        } catch (Throwable exception) {
            if (stageError.isEmpty()) stageError = "ping: " + describe(exception);
            log("ping receiver failed: " + describe(exception));
        }
    }

    /**
     * Builds a one-line summary of the simple class name, the message if any, and the top stack
     * frame; for example, an IllegalStateException with message "x" gives "IllegalStateException:
     * x @ <top frame>". Null gives "unknown".
     */
    static String describe(Throwable throwable) {
        if (throwable == null) return "unknown";
        String message = throwable.getMessage();
        StackTraceElement[] stack = throwable.getStackTrace();
        return throwable.getClass().getSimpleName()
                + (message == null ? "" : ": " + message)
                + (stack.length == 0 ? "" : " @ " + stack[0]);
    }

    /**
     * Hooks an Activity perform* method for all activities and filters for the launcher inside the
     * callback. Destroy is told apart from pause by the method name, since both pass resume=false.
     * Returns 1 or 0 like safeHookAll but does not log failures.
     */
    private static int hookLifecycle(String name, boolean resume) {
        XC_MethodHook hook = new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                // Skipped when the original threw, so a transition that failed is not reported.
                if (param.hasThrowable() || !(param.thisObject instanceof Activity)) return;
                Activity activity = (Activity) param.thisObject;
                if (!isLauncher(activity)) return;
                Controller active = controller;
                if (active == null) return;
                if (resume) active.resumed(activity);
                else if ("performDestroy".equals(name)) active.destroyed(activity);
                else active.paused(activity);
            }
        };
        try {
            return XposedBridge.hookAllMethods(Activity.class, name, hook).isEmpty() ? 0 : 1;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Same dispatch as hookLifecycle, but on the launcher's declared class, where destroy is
     * recognised by the name onDestroy.
     */
    private static int hookDeclared(Class<?> launcher, String name, boolean resume) {
        XC_MethodHook hook = new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                if (param.hasThrowable() || !(param.thisObject instanceof Activity)) return;
                Activity activity = (Activity) param.thisObject;
                if (!isLauncher(activity)) return;
                Controller active = controller;
                if (active == null) return;
                if (resume) active.resumed(activity);
                else if ("onDestroy".equals(name)) active.destroyed(activity);
                else active.paused(activity);
            }
        };
        try {
            return XposedBridge.hookAllMethods(launcher, name, hook).isEmpty() ? 0 : 1;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Instrumentation callbacks take the Activity as their first argument; calls with no arguments
     * or a non-Activity first argument are ignored.
     */
    private static int hookInstrumentation(String name, boolean resume) {
        return safeHookAll(Instrumentation.class, name, new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                if (param.hasThrowable() || param.args.length == 0
                        || !(param.args[0] instanceof Activity)) return;
                Activity activity = (Activity) param.args[0];
                if (!isLauncher(activity)) return;
                Controller active = controller;
                if (active == null) return;
                if (resume) active.resumed(activity);
                else if ("callActivityOnDestroy".equals(name)) active.destroyed(activity);
                else active.paused(activity);
            }
        });
    }

    /**
     * Requires the host package and either the resolved launcher class name or any class name
     * ending in SubScreenLauncher, so a subclass carrying that suffix also matches.
     */
    private static boolean isLauncher(Activity activity) {
        String cls = activity.getClass().getName();
        return "com.xiaomi.subscreencenter".equals(activity.getPackageName())
                && (cls.equals(launcherClass) || cls.endsWith("SubScreenLauncher"));
    }

    /**
     * A logcat failure is ignored so that the Xposed log line is still written.
     */
    private static void log(String message) {
        try { Log.i(TAG, message); } catch (Throwable ignored) {}
        XposedBridge.log(TAG + ": " + message);
    }

    /**
     * A Binder handed to the app through the content provider, which also receives host-view
     * events. Lease, card and host changes run on the main thread, directly or through posted
     * tasks. Provider calls for publish and report run on one background thread, so IPC does not
     * block the main looper.
     */
    private static final class Controller extends Binder implements RearHostView.Events {
        /**
         * Results of attach: ATTACHED means a host view sits on a verified card, PENDING means a
         * later event may succeed, and FAILED ends a show request.
         */
        private static final int PENDING = 0, ATTACHED = 1, FAILED = -1;
        private final Context context;
        private final String process;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
        /**
         * Counts show and release commands; a queued task whose number is no longer current
         * returns without acting, so a newer show, a newer release or a timeout supersedes it.
         */
        private final AtomicInteger commands = new AtomicInteger();
        /**
         * Session id of the current show request; empty means no lease, and most handlers then do
         * nothing.
         */
        private volatile String lease = "";
        /**
         * Last released session, kept so that late reports and a repeated release for it are still
         * accepted.
         */
        private volatile String lastReleased = "";
        /**
         * Token supplied by the provider; its death releases the lease if it is still the current
         * token.
         */
        private IBinder lifeline;
        /**
         * Gives 1 without UI hooks, 2 with them, and 3 once the launcher has resumed on a positive
         * display; sent with every registration.
         */
        private int priority() {
            int value = uiHooksReady ? (launcherSeen ? 3 : 2) : 1;
            return value;
        }

        /**
         * Maps the stage prefix to a hint: communication or controller stages give "safe",
         * ui-hooks stages give "restart-process", and anything else, including "ready", gives
         * "n/a".
         */
        private String retryHint() {
            String value = stage.startsWith("communication") || stage.startsWith("controller") ? "safe" :
                    stage.startsWith("ui-hooks") ? "restart-process" : "n/a";
            return value;
        }

        /**
         * Readable status text joined with " · ", sent as the profile entry of each registration.
         */
        private String profile() {
            return "背屏中心宿主 v5 · build=1.5.16@a52e0636"
                    + " · " + process
                    + " · stage=" + stage
                    + " · priority=" + priority()
                    + " · retry=" + retryHint()
                    + " · context=" + context.getClass().getName()
                    + " · nativeCard=" + RearMamlProbe.inspectLatest()
                    + " · receiver=" + receiverReady
                    + (receiverError.isEmpty() ? "" : " · receiverError=" + receiverError)
                    + (stageError.isEmpty() ? "" : " · " + stageError);
        }
        private volatile boolean receiverReady;
        private volatile String receiverError = "";
        /**
         * UID returned by the provider; it stays -1 until a registration succeeds, and until then
         * onTransact rejects every call except the interface query.
         */
        private volatile int appUid = -1;
        /**
         * Only one registration runs at a time; triggers that arrive meanwhile are dropped, not
         * queued.
         */
        private final AtomicBoolean publishing = new AtomicBoolean();
        /**
         * Weak so that a destroyed launcher Activity is not kept alive; get() may return null.
         */
        private WeakReference<Activity> launcher = new WeakReference<>(null);
        private RearHostView host;
        /**
         * Host views built in this lease, checked by RearHostPolicy.mayRebind; reset by a new
         * lease, release, user exit, failure and a ready report.
         */
        private int rebinds;
        /**
         * launches, nextLaunchAt and pausedAt feed RearHostPolicy.mayLaunch to throttle
         * requestLauncher.
         */
        private int launches;
        private int publishFailures;
        private long nextLaunchAt;
        /**
         * Uptime of the last launcher pause; 0 after a resume.
         */
        private long pausedAt;
        private boolean resumed;
        private boolean launcherSeen;
        private RearNativeCardOwner card;
        private String assistantEvidence = "";
        /**
         * Target display id; values of 0 or below mean unknown, resumed ignores them and state
         * returns STATE_UNKNOWN for them.
         */
        private int display = -1;
        /**
         * Set while a media recheck is queued, so many events before it runs cause only one
         * attach.
         */
        private final AtomicBoolean mediaRecheckPending = new AtomicBoolean();
        /**
         * Text returned to the app when attach gives PENDING or FAILED; each failing attach step
         * overwrites it.
         */
        private String lastFailure = "背屏中心 launcher 尚未出现";

        /**
         * Resolves the context used for receivers, provider calls and launches. It then wires the
         * helper classes' change callbacks into attach or host updates, sets the Binder
         * descriptor, and registers activity lifecycle callbacks as one more source of launcher
         * transitions.
         */
        Controller(Application application, String packageName) {
            context = RearHostContext.resolve(application);
            log("context ready type=" + context.getClass().getName());
            process = packageName;
            // The lease is checked again inside the posted task because it may be released before
            // that task runs.
            RearMamlProbe.changed = view -> {
                if (!lease.isEmpty()) main.post(() -> { if (!lease.isEmpty()) attach("maml-event"); });
            };
            // Only the owned container's pause changes toggle the host view's resumed state; other
            // views are ignored.
            RearMamlProbe.paused = (view, paused) -> {
                RearNativeCardOwner owner = card;
                if (owner != null && owner.container == view) {
                    RearHostView current = host;
                    if (current != null) current.resumed(!paused);
                }
            };
            RearSystemCardBinding.changed = () -> mediaChanged(null);
            RearAssistantMusic.changed = () -> mediaChanged(null);
            // With a null owner, queryLocalInterface returns null, while the descriptor still
            // names the v5 interface.
            attachInterface(null, "io.github.gartarix.tingyu.rearhost.v5");
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    if (isLauncher(activity)) {
                        log("launcher lifecycle callback resumed display=" + displayOf(activity));
                        resumed(activity);
                    }
                }
                @Override
                public void onActivityPaused(Activity activity) {
                    if (isLauncher(activity)) paused(activity);
                }
                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (isLauncher(activity)) destroyed(activity);
                }
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
                @Override
                public void onActivityStarted(Activity activity) {}
                @Override
                public void onActivityStopped(Activity activity) {}
                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            });
        }

        /**
         * The first call posts one main-thread task and later calls are dropped until it runs. The
         * flag is cleared before attach, so events that arrive during attach queue a fresh check.
         */
        void mediaChanged(Object source) {
            if (!mediaRecheckPending.compareAndSet(false, true)) return;
            main.post(() -> {
                mediaRecheckPending.set(false);
                if (!lease.isEmpty()) attach("native-binding-or-media-event");
            });
        }

        /**
         * Called on every Application lifecycle callback and by the single retry; registerReceiver
         * skips once it is ready, and publish skips while a registration is running.
         */
        void initialize(String trigger) {
            registerReceiver();
            publish(trigger);
        }

        /**
         * Registers the CONNECT receiver, first requiring senders to hold the module permission
         * and, if that throws, again with no permission. Either success sets receiverReady so
         * later calls skip. If both fail, receiverError keeps the second error and the next
         * initialize tries again.
         */
        private synchronized void registerReceiver() {
            if (receiverReady) return;
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context receiverContext, Intent data) {
                    if ("io.github.gartarix.tingyu.rearhost.CONNECT".equals(data.getAction())) {
                        log("CONNECT broadcast received");
                        publish("connect-broadcast");
                    }
                }
            };
            IntentFilter filter = new IntentFilter("io.github.gartarix.tingyu.rearhost.CONNECT");
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(receiver, filter, "io.github.gartarix.tingyu.permission.LSP_CONNECT",
                            main, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(receiver, filter, "io.github.gartarix.tingyu.permission.LSP_CONNECT",
                            main);
                }
                receiverReady = true;
                receiverError = "";
                log("receiver registered with signature permission");
            } catch (Throwable first) {
                log("receiver with permission failed: " + describe(first)
                        + "; retrying without it");
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.registerReceiver(receiver, filter, null, main,
                                Context.RECEIVER_EXPORTED);
                    } else context.registerReceiver(receiver, filter, null, main);
                    receiverReady = true;
                    receiverError = "";
                    log("receiver registered without permission; provider UID check remains the gate");
                } catch (Throwable second) {
                    log("receiver registration failed: " + describe(second));
                    receiverError = describe(second);
                }
            }
        }

        /**
         * Registers this binder with the app's provider on ioExecutor, passing protocol 5,
         * priority, stage and status text. The reply must carry a live lifeline binder and a
         * non-negative appUid, otherwise the attempt counts as a failure. A new lifeline gets a
         * death link that releases the lease on the main thread, but only while it is still the
         * current lifeline.
         */
        void publish(String trigger) {
            if (!publishing.compareAndSet(false, true)) return;
            ioExecutor.execute(() -> {
                try {
                    Bundle in = new Bundle();
                    in.putBinder("service", this);
                    in.putInt("protocol", 5);
                    in.putInt("priority", priority());
                    in.putString("stage", stage);
                    in.putString("error", stageError);
                    in.putString("process", process);
                    in.putString("build", "1.5.16@a52e0636");
                    in.putString("profile", profile());
                    log("provider register begin (" + trigger + "), receiver=" + receiverReady);
                    Bundle out = context.getContentResolver().call(
                            Uri.parse("content://io.github.gartarix.tingyu.rearhost"), "register",
                            null, in);
                    IBinder token = out == null ? null : out.getBinder("lifeline");
                    int uid = out == null ? -1 : out.getInt("appUid", -1);
                    // Both values gate later work: appUid is the only caller onTransact accepts,
                    // and the lifeline's death releases the lease.
                    if (token == null || !token.isBinderAlive() || uid < 0) {
                        throw new IllegalStateException("Provider register returned no live lifeline/appUid");
                    }
                    appUid = uid;
                    // Registering again with the same token keeps the existing death link; with a
                    // different token, the old link's comparison against lifeline turns it into a
                    // no-op.
                    if (token != null && token != lifeline) {
                        IBinder owner = token;
                        token.linkToDeath(() -> main.post(() -> {
                            if (lifeline == owner) {
                                release();
                                lifeline = null;
                            }
                        }), 0);
                        lifeline = token;
                    }
                    log("registered with app (" + trigger + "), lifeline=" + (token != null) + ", appUid=" + appUid);
                    registerError = "";
                } catch (Throwable exception) {
                    registerError = describe(exception);
                    log("register failed (" + trigger + ", stage=" + stage + "): " + registerError);
                    // publishFailures is never reset, so only the first failure in the process
                    // schedules the 1500 ms retry; for example, two failures in a row post one
                    // retry in total.
                    if (publishFailures++ == 0) main.postDelayed(() -> initialize("retry-once"), 1500);
                } finally {
                    // Cleared in finally so that a thrown provider call does not block later
                    // publishes.
                    publishing.set(false);
                }
            });
        }

        /**
         * Main-thread handler for a launcher resume; calls from other threads are reposted. A
         * display id of 0 or below is ignored entirely. Otherwise it records the launcher and
         * display, publishes once with the higher priority, drops a host view tied to another
         * Activity, and reports and re-attaches when a lease exists.
         */
        void resumed(Activity activity) {
            if (Looper.myLooper() != main.getLooper()) {
                main.post(() -> resumed(activity));
                return;
            }
            int value = displayOf(activity);
            log("launcher discovered resumed display=" + value + ", lease=" + (!lease.isEmpty()));
            log("native card evidence: " + RearMamlProbe.inspect(activity.getWindow().getDecorView()));
            if (value <= 0) {
                log("ignored launcher on display " + value);
                return;
            }
            boolean sameLauncher = launcher.get() == activity;
            launcher = new WeakReference<>(activity);
            resumed = true;
            display = value;
            pausedAt = 0L;
            if (!launcherSeen) {
                launcherSeen = true;
                log("launcher seen process=" + process + "; re-registering with priority " + priority());
                publish("launcher-seen");
            }
            if (!lease.isEmpty()) report(lease, "launcher", value, "Launcher resumed via lifecycle observation");
            // A host view whose Activity differs from the newly resumed launcher is closed, so
            // that attach builds a fresh one on this launcher.
            if (!sameLauncher && host != null && host.activity() != null && host.activity() != activity) {
                host.close();
                host = null;
            }
            // Without an owned card the host view follows the launcher's resume state directly;
            // with a card, the probe's pause callback drives it instead.
            if (host != null && host.activity() == activity && card == null) host.resumed(true);
            if (!lease.isEmpty()) attach("launcher-resumed");
        }

        /**
         * Only the recorded launcher counts; pausedAt feeds the launch throttle.
         */
        void paused(Activity activity) {
            if (Looper.myLooper() != main.getLooper()) {
                main.post(() -> paused(activity));
                return;
            }
            if (activity != launcher.get()) return;
            resumed = false;
            pausedAt = SystemClock.uptimeMillis();
            if (host != null && card == null) host.resumed(false);
        }

        /**
         * Closes the host view for the recorded launcher but keeps the lease, so a later resume
         * can attach again.
         */
        void destroyed(Activity activity) {
            if (Looper.myLooper() != main.getLooper()) {
                main.post(() -> destroyed(activity));
                return;
            }
            if (activity != launcher.get()) return;
            resumed = false;
            if (host != null) {
                host.close();
                host = null;
                report(lease, "paused", display, "launcher window destroyed; waiting for a new one");
            }
        }

        /**
         * Tries to place a host view on the native music card for the current lease and returns
         * ATTACHED, PENDING or FAILED. An open host on a card is kept while the card binding is
         * current or the probe finds the same container. Otherwise the old host is closed and the
         * old card must be restored. A card is then found, checked for a usable context and
         * rebuild budget, and a new RearHostView is attached. Each step reports its evidence to
         * the app.
         */
        private int attach(String source) {
            if (lease.isEmpty()) return FAILED;
            observeAssistant();
            Activity activity = launcher.get();
            RearNativeCardOwner verified = null;
            if (host != null && !host.closed() && card != null) {
                host.refresh();
                if (!host.closed()) {
                    // Fast path for an unchanged card: returns before the probe report is sent.
                    if (card.binding.current()) return ATTACHED;
                    verified = RearMamlProbe.ownCard(display);
                    // When the card moved, verified is kept and reused below, which saves a second
                    // probe.
                    if (verified == null || verified.container == card.container) return ATTACHED;
                }
                host.close();
                host = null;
            }
            String evidence = RearMamlProbe.inspect(
                    activity == null ? null : activity.getWindow().getDecorView());
            report(lease, "native-card-probe", display,
                    evidence + "; admission=" + RearMusicAdmission.status
                            + "; ownChecks=" + RearMusicAdmission.ownChecks
                            + ", ownLists=" + RearMusicAdmission.ownLists
                            + "; " + RearMusicAdmission.sessionEvidence(context));
            // Ownership needs the guard hooks; without them attach always gives FAILED.
            if (!nativeOwnershipHooks) {
                lastFailure = "Native card restoration hooks unavailable";
                return FAILED;
            }
            // Restore the previous card before selecting a new owner.
            if (card != null && !card.restore()) {
                // PENDING keeps the lease so that a later event can retry the restore.
                lastFailure = "Native restoration unconfirmed; no parallel fallback";
                return PENDING;
            }
            if (verified == null) verified = RearMamlProbe.ownCard(display);
            // Falls back to ownCard with false as its second argument only when the one-argument
            // form finds nothing.
            if (verified == null) verified = RearMamlProbe.ownCard(display, false);
            if (verified == null) {
                lastFailure = "系统音乐卡槽未挂载；" + RearSystemCardBinding.evidence + "；" + evidence;
                report(lease, RearSystemCardBinding.unsupportedVersion ? "blocked" : "attaching",
                        display, lastFailure);
                // unsupportedVersion turns a missing slot into FAILED and a "blocked" report;
                // otherwise PENDING waits for the slot to mount.
                return RearSystemCardBinding.unsupportedVersion ? FAILED : PENDING;
            }
            if (!RearCardContext.usable(verified.container.getContext())) {
                lastFailure = "Verified card has no usable Context or its Activity is finishing/destroyed";
                report(lease, "attaching", display, lastFailure);
                return PENDING;
            }
            report(lease, "card-context", display, "source=verified-card, type="
                    + verified.container.getContext().getClass().getName()
                    + ", activity=" + (RearCardContext.activity(verified.container.getContext()) != null)
                    + ", launcherObserved=" + (activity != null));
            // rebinds counts host builds within this lease; RearHostPolicy decides the limit.
            if (!RearHostPolicy.mayRebind(rebinds)) {
                lastFailure = "Native card rebuild budget exhausted";
                return FAILED;
            }
            // card and rebinds change before host.attach runs, so a failed attempt still uses up
            // budget.
            card = verified;
            ++rebinds;
            host = new RearHostView(lease, this, card);
            if (!host.attach()) {
                lastFailure = host.failure();
                report(lease, "blocked", display, lastFailure);
                host.close();
                host = null;
                return FAILED;
            }
            // The display is taken from the card's actual view after attach, so it may differ from
            // the requested one.
            display = verified.container.getDisplay().getDisplayId();
            report(lease, "created", display, "system-music-slot content; "
                    + RearSystemCardBinding.evidence
                    + "; selectedPackage=io.github.gartarix.tingyu"
                    + ", cardSize=" + verified.container.getWidth()
                    + "x" + verified.container.getHeight()
                    + ", parent=" + (verified.container.getParent() == null
                    ? "none" : verified.container.getParent().getClass().getName())
                    + ", " + source);
            return ATTACHED;
        }

        /**
         * Reports assistant card state only when its detail text differs from the last report;
         * clearing assistantEvidence on a new lease or release makes the next call report again. A
         * registered card also reports whether it is selected or collapsed.
         */
        private void observeAssistant() {
            RearAssistantMusic.State state = RearAssistantMusic.inspect(context);
            if (state.detail.equals(assistantEvidence)) return;
            assistantEvidence = state.detail;
            report(lease, state.registered ? "card-available" : "card-state",
                    display, state.detail);
            if (state.registered) {
                report(lease, state.selected ? "card-selected" : "card-collapsed",
                        display, state.detail);
            }
        }

        /**
         * Starts the launcher on the target display when RearHostPolicy.mayLaunch allows it, based
         * on host presence, resume state, display power state, attempt count and timing. It uses
         * the last seen launcher's class, else launcherClass. Success counts the attempt and sets
         * the next allowed time LAUNCH_GAP_MS later; failure only records lastFailure.
         */
        private void requestLauncher(String source) {
            long now = SystemClock.uptimeMillis();
            if (!RearHostPolicy.mayLaunch(host != null, false, resumed, display,
                    state(display), launches, nextLaunchAt, pausedAt, now)) return;
            Activity current = launcher.get();
            String className = current == null ? launcherClass : current.getClass().getName();
            try {
                Intent intent = new Intent().setClassName("com.xiaomi.subscreencenter", className)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // setLaunchDisplayId places the Activity on the target display instead of the
                // default one.
                Bundle options = ActivityOptions.makeBasic()
                        .setLaunchDisplayId(display)
                        .toBundle();
                context.startActivity(intent, options);
                ++launches;
                nextLaunchAt = now + RearHostPolicy.LAUNCH_GAP_MS;
                report(lease, "launch", display, "requested rear-centre launcher on display "
                        + display + ", attempt=" + launches + ", " + source);
                log("launcher requested target=" + className + " display=" + display
                        + " attempt=" + launches);
            } catch (Throwable throwable) {
                lastFailure = "启动背屏中心失败: " + throwable.getClass().getSimpleName();
                log(lastFailure);
            }
        }

        /**
         * Gives STATE_UNKNOWN for an id of 0 or below, a missing service or a missing display.
         */
        private int state(int identifier) {
            if (identifier <= 0) return Display.STATE_UNKNOWN;
            DisplayManager displays = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display value = displays == null ? null : displays.getDisplay(identifier);
            return value == null ? Display.STATE_UNKNOWN : value.getState();
        }

        /**
         * Returns -1 when the Activity has no window or its decor view is not attached to a
         * display.
         */
        private static int displayOf(Activity activity) {
            Display display = activity.getWindow() == null ? null
                    : activity.getWindow().getDecorView().getDisplay();
            return display == null ? -1 : display.getDisplayId();
        }

        /**
         * Ends the lease by closing the host view, restoring the native card, then clearing lease
         * state and launch counters. If the restore fails it returns false before clearing
         * anything else, so the lease stays held and a later release can retry. resumed is
         * recomputed from the remembered launcher.
         */
        private boolean release() {
            if (host != null) {
                host.close();
                host = null;
            }
            if (card != null && !card.restore()) return false;
            card = null;
            String released = lease;
            lease = "";
            assistantEvidence = "";
            // Keeps the released id so that a repeated release for it returns true and late
            // reports are still forwarded.
            if (!released.isEmpty()) lastReleased = released;
            rebinds = 0;
            launches = 0;
            nextLaunchAt = 0L;
            Activity current = launcher.get();
            resumed = current != null && !current.isFinishing();
            log("released " + (released.isEmpty() ? "none" : released));
            return true;
        }

        /**
         * Empty sessions never match, even when no lease is held.
         */
        @Override public boolean current(String session) {
            return !lease.isEmpty() && lease.equals(session);
        }

        /**
         * Forwards an event to the provider for the current or the last released session only.
         * "ready" resets the rebuild budget. "user-exit" or "failed" on the current lease ends the
         * lease the way release does; if the native restore fails, it returns without forwarding
         * the event and keeps the lease.
         */
        @Override public void report(
                String session, String event, int displayId, String reason) {
            // Example: after session A is released, a late "ready" from A is still forwarded, but
            // one from an older session is dropped.
            if (!lease.equals(session) && !lastReleased.equals(session)) return;
            if ("ready".equals(event)) rebinds = 0;
            log(event + " display=" + displayId + " " + reason);
            if (lease.equals(session) && ("user-exit".equals(event)
                    || "failed".equals(event))) {
                if (host != null) {
                    host.close();
                    host = null;
                }
                if (card != null && !card.restore()) {
                    log("native restoration pending; retain lease");
                    return;
                }
                card = null;
                if (!lease.isEmpty()) lastReleased = lease;
                lease = "";
                rebinds = 0;
                launches = 0;
                nextLaunchAt = 0L;
                Activity current = launcher.get();
                resumed = current != null && !current.isFinishing();
            }
            // The single IO thread sends reports in submission order, shared with publish, and
            // never blocks the caller.
            ioExecutor.execute(() -> {
                try {
                    Bundle values = new Bundle();
                    values.putString("session", session);
                    values.putString("event", event);
                    values.putInt("display", displayId);
                    values.putString("reason", reason);
                    context.getContentResolver().call(Uri.parse("content://io.github.gartarix.tingyu.rearhost"),
                            "report", null, values);
                } catch (Throwable throwable) {
                    log("host report failed event=" + event + ": " + describe(throwable));
                }
            });
        }

        /**
         * Handles calls from the app. INTERFACE_TRANSACTION returns the descriptor to any caller.
         * Every other code needs the registered appUid, the v5 interface token, a session string,
         * a suspend flag, a display id and a session that RearHostPolicy accepts. The work runs on
         * the main thread while the Binder thread waits up to 2500 ms, then replies with status (0
         * ok, 1 not), display id and message.
         */
        @Override protected boolean onTransact(
                int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("io.github.gartarix.tingyu.rearhost.v5");
                return true;
            }
            try {
                int caller = Binder.getCallingUid();
                if (appUid < 0 || caller != appUid) throw new SecurityException("Tingyu only");
                data.enforceInterface("io.github.gartarix.tingyu.rearhost.v5");
                String session = data.readString();
                boolean suspended = data.readInt() != 0;
                int requestedDisplay = data.readInt();
                if (!RearHostPolicy.validSession(session)) throw new SecurityException("Invalid display session");
                // Codes: 1 = show, 2 = release, 3 = legacy suspend, 4 = probe.
                int command = code == 1 || code == 2
                        ? commands.incrementAndGet() : commands.get();
                // Show and release take a new command number, which supersedes any queued task;
                // suspend and probe reuse the current number. The one-element arrays carry results
                // from the main-thread task back to this Binder thread after the latch.
                CountDownLatch latch = new CountDownLatch(1);
                boolean[] ok = {false};
                String[] message = {"Host command unavailable"};
                int[] resultDisplay = {-1};
                boolean suspendedValue = suspended;
                // Returns early, with ok left false, when a newer command has been issued since
                // this one.
                Runnable task = () -> {
                    try {
                        if (command != commands.get()) return;
                        if (code == 1) {
                            // Only one lease is allowed at a time; a repeated show with the same
                            // session refreshes it and resets its counters.
                            if (!lease.isEmpty() && !lease.equals(session)) {
                                message[0] = "Another host lease exists";
                                return;
                            }
                            lease = session;
                            assistantEvidence = "";
                            rebinds = 0;
                            launches = 0;
                            nextLaunchAt = 0L;
                            // A positive requested display wins; otherwise the last known display
                            // is kept, and failing that the launcher's current display is used.
                            if (requestedDisplay > 0) display = requestedDisplay;
                            if (display <= 0) {
                                Activity current = launcher.get();
                                display = current == null ? -1 : displayOf(current);
                            }
                            report(lease, "show-received", display,
                                    "SHOW accepted; power=" + state(display));
                            int state = attach("show");
                            // PENDING still counts as success for the app; only FAILED reports
                            // "blocked" and releases.
                            ok[0] = state != FAILED;
                            message[0] = state == ATTACHED
                                    ? "已在背屏中心创建听屿宿主视图，等待首帧"
                                    : state == PENDING ? lastFailure + "；等待背屏中心回到背屏"
                                    : lastFailure;
                            if (state == FAILED) {
                                report(lease, "blocked", display, lastFailure);
                                release();
                            }
                        } else if (code == 2) {
                            // Releasing the current lease depends on restoring the native card; a
                            // release of the already released session is confirmed, and any other
                            // session gives false.
                            ok[0] = lease.equals(session) ? release() : lastReleased.equals(session);
                            message[0] = ok[0] ? "宿主视图已移除，原生背屏界面已恢复" : "Host release not confirmed";
                        } else if (lease.equals(session)) {
                            if (code == 3) {
                                if (host != null) host.refresh();
                                ok[0] = true;
                                message[0] = "Native card ignores legacy camera suspend; system visibility decides";
                                report(lease, "web-stage", display,
                                        "legacy-camera-suspend-ignored:requested=" + suspendedValue);
                            } else if (code == 4) {
                                ok[0] = attach("probe") != FAILED;
                                message[0] = ok[0] ? "Host state refreshed" : lastFailure;
                            }
                        }
                        // The reply display is the host view's display, else the last known
                        // positive display, else -1.
                        if (host != null) resultDisplay[0] = host.displayId();
                        else if (display > 0) resultDisplay[0] = display;
                    } catch (Throwable throwable) {
                        // Any exception releases the lease and returns only the exception's class
                        // name.
                        release();
                        message[0] = "Host operation failed: " + throwable.getClass().getSimpleName();
                    } finally {
                        // Counted down on every path, early returns included, so the waiting
                        // Binder thread resumes as soon as the task ends.
                        latch.countDown();
                    }
                };
                // Runs inline when already on the main thread, because posting and then waiting on
                // the same thread would always hit the timeout.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    task.run();
                } else {
                    main.post(task);
                }
                // On timeout the command number is advanced, so the queued task becomes stale. A
                // follow-up post releases the lease if no other command has moved the number
                // further and the session still holds the lease. The reply reports failure with
                // display -1.
                if (!latch.await(2500, TimeUnit.MILLISECONDS)) {
                    if (commands.compareAndSet(command, command + 1)) {
                        main.post(() -> {
                            if (commands.get() == command + 1 && lease.equals(session)) release();
                        });
                    }
                    reply.writeNoException();
                    reply.writeInt(1);
                    reply.writeInt(-1);
                    reply.writeString("Host UI command timed out; release must be acknowledged");
                    return true;
                }
                reply.writeNoException();
                reply.writeInt(ok[0] ? 0 : 1);
                reply.writeInt(resultDisplay[0]);
                reply.writeString(message[0]);
                return true;
            } catch (Throwable exception) {
                // Every error, including the UID and session checks, reaches the caller as a
                // SecurityException carrying only the original class name.
                reply.writeException(new SecurityException(exception.getClass().getSimpleName()));
                return true;
            }
        }
    }
}
