package io.github.gartarix.tingyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.hardware.display.DisplayManagerInternal;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;

import com.getcapacitor.JSObject;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.github.gartarix.tingyu.coloros.ColorOsLyricBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import moe.shizuku.api.BinderContainer;

import rikka.shizuku.Shizuku;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The three rear routes on stand-ins: LSPosed loading the module, Shizuku's user service, the host card. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RearRoutesTest {
    private static final String DESCRIPTOR = "io.github.gartarix.tingyu.REAR_LYRICS_V2";

    @Before
    public void freshProcess() {
        // Each route starts as in a new app process: no coordinator, host session or rear window from another test.
        ReflectionHelpers.setStaticField(RearLyricsCoordinator.class, "instance", null);
        ReflectionHelpers.callStaticMethod(RearHostBridge.class, "clear");
        ReflectionHelpers.setStaticField(RearHostBridge.class, "service", null);
        ReflectionHelpers.setStaticField(RearHostBridge.class, "servicePriority", -1);
        ReflectionHelpers.setStaticField(RearLyricsActivity.class, "shownActivity", null);
        ReflectionHelpers.setStaticField(RearLyricsActivity.class, "lastWindowState", null);
        RearLyricsActivity.finishIfShown();
    }

    @Test
    public void lsposedLoadsTheModuleIntoSystemServerWhichConnectsAndServesProbeAndLease() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        int rear = ShadowDisplayManager.addDisplay("w572dp-h904dp-mdpi");
        // LSPosed reads assets/xposed_init and instantiates the named class in each scoped process.
        ClassLoader loader = getClass().getClassLoader();
        module(app).handleLoadPackage(new XC_LoadPackage.LoadPackageParam("android", "android", loader));
        // The framework classes it hooks come from android-all; system_server's own systemReady body and the display
        // controller's request handling are answered by these hooks (the module's callbacks still run around them).
        Class<?> ams = XposedHelpers.findClass("com.android.server.am.ActivityManagerService", loader);
        XposedBridge.hookAllMethods(ams, "systemReady", answer(null, null));
        Class<?> dpc = XposedHelpers.findClass("com.android.server.display.DisplayPowerController", loader);
        List<Integer> policies = new ArrayList<>();
        XposedBridge.hookAllMethods(dpc, "requestPowerState", answer(policies, true));
        Object server = blank(ams);
        set(server, "mContext", app);
        ShadowBinder.setCallingUid(1000);
        Method ready = null;
        for (Method m : ams.getDeclaredMethods()) if (m.getName().equals("systemReady")) ready = m;
        XposedBridge.call(ready, server, new Object[ready.getParameterCount()]);
        // The rear display controller sends its first real power request through the hooked member.
        Object controller = blank(dpc);
        set(controller, "mDisplayId", rear);
        java.lang.reflect.Constructor<?> handler = XposedHelpers.findFieldIfExists(dpc, "mHandler").getType().getDeclaredConstructors()[0];
        handler.setAccessible(true);
        set(controller, "mHandler", handler.getParameterCount() == 2
                ? handler.newInstance(controller, Looper.getMainLooper()) : handler.newInstance(Looper.getMainLooper()));
        XposedBridge.call(dpc.getDeclaredMethod("requestPowerState", DisplayManagerInternal.DisplayPowerRequest.class,
                boolean.class), controller, new DisplayManagerInternal.DisplayPowerRequest(), false);

        // The app asks for the handshake; system_server's receiver calls LspRearProvider "connect" as uid 1000.
        LspRearBridge.request(app);
        idle("TingyuRearBridge");
        IBinder service = LspRearBridge.get();
        assertNotNull(LspRearBridge.detail(), service);
        assertTrue(LspRearBridge.detail().startsWith("LSP bridge v7"));

        ShadowBinder.setCallingUid(Process.myUid());
        // Robolectric's activity task manager lists no root task on the rear display.
        String probe = transact(service, 10, rear);
        assertTrue(probe, probe.startsWith("0:status=TASK_ABSENT\nfront=-1 unknown"));
        String lease = transact(service, 7, rear);
        assertTrue(lease, lease.startsWith("0:Rear bright policy leased for 60s"));
        ShadowLooper.idleMainLooper();
        // The replayed request reaches the controller with the bright policy forced.
        assertEquals(DisplayManagerInternal.DisplayPowerRequest.POLICY_BRIGHT, (int) policies.get(policies.size() - 1));
        assertTrue(transact(service, 8, rear).startsWith("0:Matching rear bright policy released"));

        ShadowBinder.setCallingUid(Process.myUid() + 7);
        assertThrows(SecurityException.class, () -> transact(service, 7, rear));
    }

    @Test
    public void hostCardRegistersThenProviderAnswersShowReportAodAndActionFromAppState() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        int rear = ShadowDisplayManager.addDisplay("w596dp-h976dp-mdpi");
        app.getSharedPreferences("rear_lyrics", 0).edit().putString("backend", "lsp").commit();
        app.getSharedPreferences("rear-card", 0).edit().putBoolean("aod", false).commit();
        PackageInfo centre = new PackageInfo();
        centre.packageName = "com.xiaomi.subscreencenter";
        centre.applicationInfo = new ApplicationInfo();
        centre.applicationInfo.packageName = centre.packageName;
        centre.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(centre);
        // LSPosed loads the module into the rear-screen app; its Application.onCreate hook creates the controller,
        // which registers with RearHostProvider (uid-checked against the installed rear-screen app).
        module(app).handleLoadPackage(new XC_LoadPackage.LoadPackageParam(centre.packageName, centre.packageName,
                getClass().getClassLoader()));
        ShadowBinder.setCallingUid(10123);
        XposedBridge.call(Application.class.getDeclaredMethod("onCreate"), app);
        for (int i = 0; i < 50 && !RearHostBridge.connected(); i++) Thread.sleep(100);
        assertEquals(centre.packageName, RearHostBridge.hostProcess());
        // The controller's SHOW needs the system music card (MAML) to attach to; this binder stands in for it,
        // registering at a higher priority, and answers SHOW as shown on the asked display.
        CountDownLatch shown = new CountDownLatch(1);
        Binder host = new Binder() {
            { attachInterface(null, RearHostContract.DESCRIPTOR); }
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(RearHostContract.DESCRIPTOR);
                data.readString();
                data.readInt();
                int display = data.readInt();
                reply.writeNoException();
                reply.writeInt(code == RearHostContract.SHOW ? 0 : 1);
                reply.writeInt(display);
                reply.writeString("code " + code);
                if (code == RearHostContract.SHOW) shown.countDown();
                return true;
            }
        };
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse("content://" + RearHostContract.AUTHORITY);
        Bundle in = new Bundle();
        in.putBinder("service", host);
        in.putInt("protocol", RearHostContract.VERSION);
        in.putInt("priority", 3);
        Bundle out = resolver.call(uri, "register", null, in);
        assertEquals(Process.myUid(), out.getInt("appUid"));
        assertTrue(RearHostBridge.connected());

        // Rear lyrics enabled with the LSP backend: the coordinator asks the registered host to show the card.
        String[] result = new String[1];
        RearLyricsCoordinator.get(app).enable(callback(result));
        ShadowLooper.idleMainLooper();
        assertTrue(shown.await(5, TimeUnit.SECONDS));
        String session = RearHostBridge.session();
        Bundle ready = session(session);
        ready.putString("event", "ready");
        ready.putInt("display", rear);
        resolver.call(uri, "report", null, ready);
        ShadowLooper.idleMainLooper();
        assertEquals("ok " + rear, result[0]);
        assertTrue(RearHostBridge.active());

        assertFalse(resolver.call(uri, "aod", null, session(session)).getBoolean("enabled"));
        Bundle next = session(session);
        next.putString("action", "next");
        assertThrows(SecurityException.class, () -> resolver.call(uri, "action", null, next));
        RearNativeTrack.bindNative("output-1", "song-1", new JSObject().put("title", "Song"));
        resolver.call(uri, "action", null, next);
        assertThrows(SecurityException.class, () -> resolver.call(uri, "aod", null, session("0f0f0f0f-stale")));
    }

    @Test
    public void shizukuUserServiceStartsTheRearWindowWhichServesTrackStateAndLyrics() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int rear = ShadowDisplayManager.addDisplay("w572dp-h904dp-mdpi");
        RearNativeTrack.bindNative("output-1", "song-1", new JSObject().put("title", "Song"));
        ColorOsLyricBridge.setPending("{\"lyric\":\"[00:00.00]First line\\n[00:05.00]Second line\"}", false, "song-1");
        ShizukuStandIn server = new ShizukuStandIn(getClass().getClassLoader());
        // The Shizuku app hands its binder to the app's ShizukuProvider, which attaches the app to the server.
        Bundle binder = new Bundle();
        binder.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(server));
        app.getContentResolver().call(Uri.parse("content://io.github.gartarix.tingyu.shizuku"), "sendBinder", null, binder);
        assertTrue(Shizuku.pingBinder());
        String[] result = new String[1];
        RearLyricsCoordinator.get(app).enable(callback(result));
        ShizukuStandIn.Launch launch = null;
        for (int i = 0; i < 250 && launch == null; i++) {
            ShadowLooper.idleMainLooper();
            launch = ShizukuStandIn.Shell.launches.poll(20, TimeUnit.MILLISECONDS);
        }
        assertNotNull(RearLyricsLauncher.message(app), launch);
        assertEquals(rear, launch.display);
        assertTrue(ShizukuStandIn.Shell.commands.toString(), ShizukuStandIn.Shell.commands.contains(
                "/system/bin/am start --user current --display " + rear + " -n io.github.gartarix.tingyu/.RearLyricsActivity"
                        + " -f 0x10000000 --es folia_rear_session " + launch.session));

        // What the shell's am start does: the activity on the rear display, with the session.
        Bundle onRear = ActivityOptions.makeBasic().setLaunchDisplayId(launch.display).toBundle();
        RearLyricsActivity activity = Robolectric.buildActivity(RearLyricsActivity.class, new Intent(app,
                RearLyricsActivity.class).putExtra(RearLyricsActivity.EXTRA_SESSION, launch.session), onRear).setup().get();
        ShadowLooper.idleMainLooper();
        WebView page = webView(activity.getWindow().getDecorView());
        assertNotNull(page);
        assertEquals("https://rear.folia.local/rear-lyrics.html", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertTrue(get(client, page, "/rear-lyrics.html").contains("/__folia_rear/"));
        JSONObject track = new JSONObject(get(client, page, "/__folia_rear/state?revision=-1")).getJSONObject("track");
        assertEquals("song-1", track.getString("songKey"));
        JSONObject lyrics = new JSONObject(get(client, page, "/__folia_rear/lyrics?key=song-1&epoch=" + Uri.encode(track.getString("epoch"))));
        assertEquals("First line", lyrics.getJSONArray("lines").getJSONObject(0).getString("fullText"));
        get(client, page, "/__folia_rear/ready");
        ShadowLooper.idleMainLooper();
        // Robolectric's WebView provider keeps the view's frame at 0x0 (WebView.setFrame goes to it); give it the
        // frame of its layout params and draw one frame, as the real one would.
        ReflectionHelpers.setField(page, "mRight", page.getLayoutParams().width);
        ReflectionHelpers.setField(page, "mBottom", page.getLayoutParams().height);
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
        launch.shown.countDown();
        for (int i = 0; i < 250 && result[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("ok " + rear, result[0]);

        // The user service refuses to power off the phone's own display and runs nothing for it.
        int ran = ShizukuStandIn.Shell.commands.size();
        assertThrows(RemoteException.class, () -> transact(server.userService, 5, 0));
        assertEquals(ran, ShizukuStandIn.Shell.commands.size());
    }

    private static RearLyricsLauncher.Callback callback(String[] result) {
        return new RearLyricsLauncher.Callback() {
            @Override public void success(int display, String message) { result[0] = "ok " + display; }
            @Override public void failure(String message, Exception error) { result[0] = message; }
        };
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

    private static String get(WebViewClient client, WebView view, String path) throws Exception {
        Uri url = Uri.parse("https://rear.folia.local" + path);
        WebResourceResponse response = client.shouldInterceptRequest(view, new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return path.endsWith(".html"); }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        });
        assertEquals(path, 200, response.getStatusCode());
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Bundle session(String session) {
        Bundle extras = new Bundle();
        extras.putString("session", session);
        return extras;
    }

    static IXposedHookLoadPackage module(Application app) throws Exception {
        try (InputStream in = app.getAssets().open("xposed_init")) {
            String entry = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            return (IXposedHookLoadPackage) Class.forName(entry).getDeclaredConstructor().newInstance();
        }
    }

    static XC_MethodHook answer(List<Integer> policies, Object result) {
        return new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                if (policies != null) policies.add(XposedHelpers.getIntField(param.args[0], "policy"));
                param.setResult(result);
            }
        };
    }

    static String transact(IBinder binder, int code, int display) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(display);
            data.writeString("session-1");
            data.writeInt(-1);
            binder.transact(code, data, reply, 0);
            reply.setDataPosition(0);
            reply.readException();
            return reply.readInt() + ":" + reply.readString();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    static void idle(String thread) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(thread)) shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
    }

    static Object blank(Class<?> type) throws Exception {
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
    }

    static void set(Object target, String name, Object value) throws Exception {
        XposedHelpers.findFieldIfExists(target.getClass(), name).set(target, value);
    }
}
