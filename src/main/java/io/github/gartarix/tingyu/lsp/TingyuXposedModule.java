/*
 * Hooks two processes: in the rear-screen host package it installs RearHostHooks, and in the
 * system server it installs the power hooks and, once ActivityManagerService reports systemReady,
 * starts the rear bridge. The bridge waits on a dedicated handler thread for a permission-guarded
 * connect broadcast, then offers a SystemRearBinder to the app's content provider and watches the
 * lifeline binder it returns. One RearDisplayPower instance is shared by the power hooks, its
 * timer and the binder.
 */
package io.github.gartarix.tingyu.lsp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.github.gartarix.tingyu.RearHostHooks;

public final class TingyuXposedModule implements IXposedHookLoadPackage {
    private static final RearDisplayPower power = new RearDisplayPower();
    /**
     * Set after the first successful install so repeated systemReady calls register no second
     * receiver; a failed install leaves it false so a later call can retry.
     */
    private static boolean installed;

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        // Logged for every package and process the module is loaded into, both to logcat and to
        // the hooking framework's log.
        String where = "handleLoadPackage pkg=" + lpparam.packageName
                + " process=" + lpparam.processName
                + " build=1.5.16@a52e0636";
        Log.i("TingyuRearHost", where);
        XposedBridge.log("TingyuRearHost: " + where);
        if ("com.xiaomi.subscreencenter".equals(lpparam.packageName)) {
            RearHostHooks.install(lpparam.classLoader, lpparam.processName);
            return;
        }
        // Apart from the host package, only the system server, whose package and process are both
        // named android, is hooked.
        if (!"android".equals(lpparam.packageName) || !"android".equals(lpparam.processName)) return;
        power.install(lpparam.classLoader);
        try {
            Class<?> manager = XposedHelpers.findClass(
                    "com.android.server.am.ActivityManagerService", lpparam.classLoader);
            // Every overload of systemReady is hooked; the bridge needs the service's mContext and
            // is installed only after the method returns without throwing.
            XposedBridge.hookAllMethods(manager, "systemReady", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    if (param.hasThrowable() || installed) return;
                    try {
                        Context context = (Context) XposedHelpers.getObjectField(param.thisObject, "mContext");
                        install(context);
                        installed = true;
                    } catch (Throwable rejected) {
                        XposedBridge.log(rejected);
                    }
                }
            });
        } catch (Throwable rejected) { XposedBridge.log(rejected); }
    }

    private static void install(Context context) {
        // Handshake broadcasts, lifeline death callbacks and the power timer all run on this one
        // thread.
        HandlerThread thread = new HandlerThread("TingyuRearBridge");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        power.setTimer(context, handler);
        SystemRearBinder service = new SystemRearBinder(context, power);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context receivedContext, Intent intent) {
                if (!"io.github.gartarix.tingyu.LSP_CONNECT".equals(intent.getAction())) return;
                try {
                    Bundle input = new Bundle();
                    input.putBinder("service", service);
                    input.putInt("protocol", 7);
                    input.putString("profile", service.profile());
                    // The app's provider receives the service binder with protocol 7 and the
                    // profile text; a null reply leaves no lifeline watched.
                    Bundle reply = context.getContentResolver().call(
                            Uri.parse("content://io.github.gartarix.tingyu.lsp"), "connect",
                            null, input);
                    if (reply != null) service.watchClient(
                            reply.getBinder("lifeline"), handler);
                } catch (Throwable rejected) {
                    XposedBridge.log("Tingyu rear handshake: " + rejected);
                }
            }
        };
        IntentFilter filter = new IntentFilter("io.github.gartarix.tingyu.LSP_CONNECT");
        // The broadcast comes from another app, so the receiver is exported and the permission
        // limits who can send it; the flag argument exists from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter,
                "io.github.gartarix.tingyu.permission.LSP_CONNECT", handler, Context.RECEIVER_EXPORTED);
        else context.registerReceiver(receiver, filter,
                "io.github.gartarix.tingyu.permission.LSP_CONNECT", handler);
    }
}
