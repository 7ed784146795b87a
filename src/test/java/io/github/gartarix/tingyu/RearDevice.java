// What a phone with a rear screen has around the app, for AppStart's rear steps and RearJobsTest: the rear display,
// the Shizuku server (ShizukuStandIn), LSPosed loading the module into system_server and the rear-screen app (through
// the Xposed stand-in), the shell's `am start` of the rear window, and the rear-screen app's provider calls. Each
// other process's calls carry that process's uid (Robolectric keeps one calling uid, set around them).
package io.github.gartarix.tingyu;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManagerInternal;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import moe.shizuku.api.BinderContainer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import rikka.shizuku.Shizuku;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public final class RearDevice {
    public static final String HOST = RearHostContract.TARGET;
    static final int HOST_UID = 10123;
    /** The power policies the rear display's controller was asked for (the module's replays included). */
    public static final List<Integer> policies = new CopyOnWriteArrayList<>();
    public static int display = -1;
    public static ShizukuStandIn shizuku;
    public static RearLyricsActivity window;
    private static org.robolectric.android.controller.ActivityController<RearLyricsActivity> windowController;

    /** A fresh app process: no coordinator, host session or rear window from an earlier run. */
    public static void reset() {
        ReflectionHelpers.setStaticField(RearLyricsCoordinator.class, "instance", null);
        ReflectionHelpers.callStaticMethod(RearHostBridge.class, "clear");
        ReflectionHelpers.setStaticField(RearHostBridge.class, "service", null);
        ReflectionHelpers.setStaticField(RearHostBridge.class, "servicePriority", -1);
        ReflectionHelpers.setStaticField(RearLyricsActivity.class, "shownActivity", null);
        ReflectionHelpers.setStaticField(RearLyricsActivity.class, "lastWindowState", null);
        RearLyricsActivity.finishIfShown();
        RearNativeTrack.reset();
        policies.clear();
        window = null;
    }

    /** The system destroys the rear window once it has finished (Robolectric leaves a finished activity alive). */
    private static void settle() {
        if (window != null && window.isFinishing() && !window.isDestroyed()) windowController.pause().stop().destroy();
    }

    /** Adds the rear display to Robolectric's display manager (572×904 and 596×976 are the sizes the code knows). */
    public static int rearDisplay(int width, int height) {
        return display = ShadowDisplayManager.addDisplay("w" + width + "dp-h" + height + "dp-mdpi");
    }

    /** The Shizuku app hands its server's binder to the app's ShizukuProvider, which attaches the app. */
    public static String shizuku(Context app) {
        shizuku = new ShizukuStandIn(RearDevice.class.getClassLoader());
        Bundle binder = new Bundle();
        binder.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(shizuku));
        app.getContentResolver().call(Uri.parse("content://io.github.gartarix.tingyu.shizuku"), "sendBinder", null, binder);
        return "Shizuku server attached, ping=" + Shizuku.pingBinder() + ", permission=" + Shizuku.checkSelfPermission();
    }

    /** LSPosed reads assets/xposed_init and loads the named module into [pkg]'s process. */
    public static String xposed(Application app, String pkg) throws Throwable {
        settle();
        IXposedHookLoadPackage module;
        try (InputStream in = app.getAssets().open("xposed_init")) {
            module = (IXposedHookLoadPackage) Class.forName(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim())
                    .getDeclaredConstructor().newInstance();
        }
        ClassLoader loader = RearDevice.class.getClassLoader();
        if (HOST.equals(pkg)) {
            PackageInfo centre = new PackageInfo();
            centre.packageName = HOST;
            centre.applicationInfo = new ApplicationInfo();
            centre.applicationInfo.packageName = HOST;
            centre.applicationInfo.uid = HOST_UID;
            shadowOf(app.getPackageManager()).installPackage(centre);
            module.handleLoadPackage(new XC_LoadPackage.LoadPackageParam(HOST, HOST, loader));
            // The rear-screen app starts: its Application.onCreate hook creates the controller, which registers.
            ShadowBinder.setCallingUid(HOST_UID);
            try {
                XposedBridge.call(Application.class.getDeclaredMethod("onCreate"), app);
                for (int i = 0; i < 50 && !RearHostBridge.connected(); i++) Thread.sleep(100);
            } finally {
                ShadowBinder.setCallingUid(Process.myUid());
            }
            return "rear-screen app registered: connected=" + RearHostBridge.connected() + ", process=" + RearHostBridge.hostProcess();
        }
        module.handleLoadPackage(new XC_LoadPackage.LoadPackageParam(pkg, pkg, loader));
        // The framework classes it hooks come from android-all; system_server's own systemReady body and the display
        // controller's request handling are answered by these hooks (the module's callbacks still run around them).
        Class<?> ams = XposedHelpers.findClass("com.android.server.am.ActivityManagerService", loader);
        XposedBridge.hookAllMethods(ams, "systemReady", answer(null));
        Class<?> dpc = XposedHelpers.findClass("com.android.server.display.DisplayPowerController", loader);
        XposedBridge.hookAllMethods(dpc, "requestPowerState", answer(true));
        Object server = blank(ams);
        set(server, "mContext", systemServer(app));
        Method ready = null;
        for (Method m : ams.getDeclaredMethods()) if (m.getName().equals("systemReady")) ready = m;
        XposedBridge.call(ready, server, new Object[ready.getParameterCount()]);
        // The rear display's controller sends its first power request (screen off) through the hooked member.
        DisplayManagerInternal.DisplayPowerRequest off = new DisplayManagerInternal.DisplayPowerRequest();
        off.policy = DisplayManagerInternal.DisplayPowerRequest.POLICY_OFF;
        Object controller = blank(dpc);
        set(controller, "mDisplayId", display);
        Constructor<?> handler = XposedHelpers.findFieldIfExists(dpc, "mHandler").getType().getDeclaredConstructors()[0];
        handler.setAccessible(true);
        set(controller, "mHandler", handler.getParameterCount() == 2
                ? handler.newInstance(controller, Looper.getMainLooper()) : handler.newInstance(Looper.getMainLooper()));
        XposedBridge.call(dpc.getDeclaredMethod("requestPowerState", DisplayManagerInternal.DisplayPowerRequest.class,
                boolean.class), controller, off, false);
        return "system_server ready, rear power requests " + policies;
    }

    /** system_server's context: its receivers run as uid 1000, so its provider calls carry that uid. */
    private static Context systemServer(Context app) {
        return new ContextWrapper(app) {
            @Override public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission,
                                                     Handler handler, int flags) {
                return super.registerReceiver(new BroadcastReceiver() {
                    @Override public void onReceive(Context context, Intent intent) {
                        ShadowBinder.setCallingUid(1000);
                        try { receiver.onReceive(context, intent); } finally { ShadowBinder.setCallingUid(Process.myUid()); }
                    }
                }, filter, permission, handler, flags);
            }
        };
    }

    /** The app's transaction [code] (10 front probe, 7 hold, 8 release) on the LSP binder it connected to. */
    public static String lsp(int code) throws Exception {
        settle();
        IBinder service = LspRearBridge.get();
        if (service == null) return "not connected: " + LspRearBridge.detail();
        String answer = transact(service, code, display);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return answer.split(";")[0].replace('\n', ' ') + " (rear power requests " + policies + ")";
    }

    /** One rear command as the app sends it (display, session, task) to ShellUserService or SystemRearBinder. */
    public static String transact(IBinder service, int code, int display) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(io.github.gartarix.tingyu.lsp.RearBridgeContract.DESCRIPTOR);
            data.writeInt(display);
            data.writeString("session-1");
            data.writeInt(-1);
            service.transact(code, data, reply, 0);
            reply.setDataPosition(0);
            reply.readException();
            return reply.readInt() + ":" + reply.readString();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * The rear-screen app's call of RearHostProvider [method], with its current session and the rear display filled in.
     * "register" registers a stand-in for the system music card (a MAML view the card's controller attaches to), which
     * answers SHOW as shown on the asked display.
     */
    public static Bundle host(Context app, String method, JSONObject extras) throws Exception {
        settle();
        Bundle in = new Bundle();
        if ("register".equals(method)) {
            in.putBinder("service", new Binder() {
                { attachInterface(null, RearHostContract.DESCRIPTOR); }
                @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                    data.enforceInterface(RearHostContract.DESCRIPTOR);
                    data.readString();
                    data.readInt();
                    int shown = data.readInt();
                    reply.writeNoException();
                    reply.writeInt(code == RearHostContract.SHOW || code == RearHostContract.HIDE ? 0 : 1);
                    reply.writeInt(shown);
                    reply.writeString("card stand-in, code " + code);
                    return true;
                }
            });
            in.putInt("protocol", RearHostContract.VERSION);
            in.putInt("priority", 3);
        } else {
            // The host answers once the app's SHOW has reached the card.
            for (int i = 0; i < 150 && RearHostBridge.session().isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                Thread.sleep(4);
            }
            in.putString("session", RearHostBridge.session());
            in.putInt("display", display);
        }
        for (java.util.Iterator<String> keys = extras == null ? java.util.Collections.emptyIterator() : extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof Integer) in.putInt(key, (Integer) value);
            else if (value instanceof Boolean) in.putBoolean(key, (Boolean) value);
            else in.putString(key, String.valueOf(value));
        }
        ShadowBinder.setCallingUid(HOST_UID);
        try {
            return app.getContentResolver().call(Uri.parse("content://" + RearHostContract.AUTHORITY), method, null, in);
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
    }

    /**
     * What the shell's `am start` (recorded by ShizukuStandIn) does: starts RearLyricsActivity on the asked display
     * with the session, lets its page report ready and draws a frame; then `am start -W` returns.
     */
    public static String amStart(Context app) throws Exception {
        ShizukuStandIn.Launch found = null;
        for (int i = 0; i < 250 && found == null; i++) {
            ShadowLooper.idleMainLooper();
            found = ShizukuStandIn.Shell.launches.poll(20, TimeUnit.MILLISECONDS);
        }
        ShizukuStandIn.Launch launch = found;
        if (launch == null) return "no am start: " + RearLyricsLauncher.message(app);
        Intent intent = new Intent(app, RearLyricsActivity.class).putExtra(RearLyricsActivity.EXTRA_SESSION, launch.session);
        Bundle onRear = ActivityOptions.makeBasic().setLaunchDisplayId(launch.display).toBundle();
        windowController = Robolectric.buildActivity(RearLyricsActivity.class, intent, onRear).setup();
        window = windowController.get();
        // The renderer is installed once the window has a layout, at a frame.
        WebView page = null;
        for (int i = 0; i < 60 && page == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            page = webView(window.getWindow().getDecorView());
        }
        if (page == null) return "no rear page: " + RearLyricsActivity.windowState();
        get("/__folia_rear/ready");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        page.draw(new Canvas(Bitmap.createBitmap(Math.max(1, page.getWidth()), Math.max(1, page.getHeight()),
                Bitmap.Config.ARGB_8888)));
        launch.shown.countDown();
        String ran = ShizukuStandIn.Shell.commands.stream().filter(c -> c.contains(launch.session)).findFirst().orElse("");
        return "shell ran: " + ran + "\nrear window on display " + window.getDisplay().getDisplayId() + " loads "
                + shadowOf(page).getLastLoadedUrl();
    }

    /** A request of the rear window's page to its origin, answered by RearLyricsWebClient. */
    public static String get(String path) throws Exception {
        WebView page = webView(window.getWindow().getDecorView());
        Uri url = Uri.parse("https://rear.folia.local" + path);
        WebResourceResponse response = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return path.endsWith(".html"); }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        });
        return response.getStatusCode() + " " + new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static XC_MethodHook answer(Object result) {
        return new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                if (result != null) policies.add(XposedHelpers.getIntField(param.args[0], "policy"));
                param.setResult(result);
            }
        };
    }

    private static Object blank(Class<?> type) throws Exception {
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        XposedHelpers.findFieldIfExists(target.getClass(), name).set(target, value);
    }
}
