/*
 * Keeps the one binder that the system-side LSP module hands over, plus a status text for the
 * user. LspRearProvider passes the binder to accept, which checks its interface descriptor, links
 * to its death, stores it and tells RearLyricsCoordinator. The death callback, outdated and the
 * next accept replace or clear the binder. request sends a throttled connect broadcast to the
 * system package while no live binder is held.
 */
package io.github.gartarix.tingyu;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

final class LspRearBridge {
    private static volatile IBinder binder;
    private static volatile String detail = "等待 LSP 模块连接；请启用听屿模块，作用域勾选系统框架并重启";
    /**
     * Time of the last broadcast on the elapsed-realtime clock, read and written only inside the
     * synchronized request; 0 means no broadcast has been sent yet.
     */
    private static long requestedAt;

    static boolean selected(Context context) {
        return "lsp".equals(context.getSharedPreferences("rear_lyrics", Context.MODE_PRIVATE)
                .getString("backend", "shizuku"));
    }

    static IBinder get() {
        IBinder current = binder;
        // A dead binder already reads as null here, before its death callback has cleared the
        // field.
        return current != null && current.isBinderAlive() ? current : null;
    }

    static String detail() {
        return detail;
    }

    static void outdated(int actual) {
        // Dropping the binder makes get return null, so the app behaves as if no module is
        // connected and request may broadcast again.
        binder = null;
        detail = "检测到旧 LSP 模块 v" + actual + "，更新听屿后请重启手机以加载 v7";
    }

    static synchronized void accept(Context context, IBinder service, String profile)
            throws Exception {
        if (service == null
                || !"io.github.gartarix.tingyu.REAR_LYRICS_V2"
                .equals(service.getInterfaceDescriptor())) {
            throw new SecurityException("Invalid LSP rear service");
        }
        // The callback runs on a binder thread and locks the class, the same lock that accept
        // holds, so a death and a new connection cannot interleave.
        service.linkToDeath(() -> {
            synchronized (LspRearBridge.class) {
                // Ignore deaths of binders that have already been replaced
                if (binder != service) return;
                binder = null;
                detail = "LSP 系统服务已断开，等待重新连接";
            }
            // Reached only when the dead binder was still the current one, and called outside the
            // lock.
            RearLyricsCoordinator.get(context).windowChanged();
        }, 0);
        // Stored only after linkToDeath succeeds, so a binder that is already dead makes accept
        // throw and leaves the old state in place.
        binder = service;
        detail = profile;
        RearLyricsCoordinator.get(context).lspConnected();
    }

    static synchronized void request(Context context) {
        if (get() != null) return;
        long now = SystemClock.elapsedRealtime();
        // Throttle connection requests to one every 5 seconds
        if (requestedAt != 0 && now - requestedAt < 5000) return;
        // With sends at 10000 ms, a call at 13000 ms returns early, and one at 15000 ms sends
        // again because 5000 is not below 5000.
        requestedAt = now;
        context.sendBroadcast(new Intent("io.github.gartarix.tingyu.LSP_CONNECT")
                .setPackage("android"));
    }
}
