package io.github.gartarix.tingyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.display.DisplayManagerInternal;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The three rear routes on stand-ins: LSPosed loading the module, Shizuku's user service, the host card. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RearRoutesTest {
    private static final String DESCRIPTOR = "io.github.gartarix.tingyu.REAR_LYRICS_V2";

    @Test
    public void lsposedLoadsTheModuleIntoSystemServerWhichConnectsAndServesProbeAndLease() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        int rear = ShadowDisplayManager.addDisplay("w572dp-h904dp-mdpi");
        // LSPosed reads assets/xposed_init and instantiates the named class in each scoped process.
        String entry;
        try (InputStream in = app.getAssets().open("xposed_init")) {
            entry = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        IXposedHookLoadPackage module = (IXposedHookLoadPackage) Class.forName(entry).getDeclaredConstructor().newInstance();
        ClassLoader loader = getClass().getClassLoader();
        module.handleLoadPackage(new XC_LoadPackage.LoadPackageParam("android", "android", loader));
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
