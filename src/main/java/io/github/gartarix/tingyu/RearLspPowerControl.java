/*
 * Runs one binder transaction per apply call on a shared single-thread worker, so calls execute
 * one at a time in submission order. The outcome is posted back through the given Handler.
 * Display, session and, for prewarm, current-session and presentation checks run on the worker
 * before the binder is used. Any failure yields enabled=false with the exception text as the
 * diagnostic.
 */
package io.github.gartarix.tingyu;

import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;

import io.github.gartarix.tingyu.lsp.RearBridgeContract;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/* Sends rear power transactions to the LSP module binder off the calling thread. */
final class RearLspPowerControl {
    /**
     * One worker for all calls, so queued tasks never overlap.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    interface Callback { void complete(boolean enabled, String diagnostic); }

    static void apply(
            Handler main,
            IBinder binder,
            int display,
            String session,
            boolean prewarm,
            Callback callback) {
        WORKER.execute(() -> {
            boolean enabled = false;
            String diagnostic;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The display id must be positive and the session must pass the bridge's format
                // check.
                if (display <= 0 || !RearBridgeContract.validSession(session)) {
                    throw new IllegalStateException("No rear session");
                }
                if (prewarm && !RearLyricsActivity.isCurrentSession(session)) {
                    throw new IllegalStateException("Cancelled rear session");
                }
                if (prewarm && !RearLyricsCoordinator.presentationAllowed()) {
                    throw new IllegalStateException("Rear display yielded or disabled");
                }
                if (binder == null || !binder.isBinderAlive()) {
                    throw new IllegalStateException("LSP disconnected");
                }
                // The field order must match what the module reads: token, display, session, then
                // -1.
                data.writeInterfaceToken("io.github.gartarix.tingyu.REAR_LYRICS_V2");
                data.writeInt(display);
                data.writeString(session);
                data.writeInt(-1);
                /* Transaction 7 when prewarming, 8 otherwise. */
                if (!binder.transact(prewarm ? 7 : 8, data, reply, 0)) {
                    // transact returns false when the remote side does not handle the code.
                    throw new IllegalStateException("Reboot to load the updated LSP module");
                }
                // readException rethrows a remote exception into the catch, and only status 0
                // means enabled, with other statuses keeping the module's diagnostic text.
                reply.readException();
                int status = reply.readInt();
                diagnostic = reply.readString();
                if (status == 0) {
                    enabled = true;
                }
            } catch (Exception failure) {
                diagnostic = failure.toString();
            } finally {
                // Both parcels are recycled on every path, including the early throws.
                data.recycle();
                reply.recycle();
            }
            // Copied into final locals for the posted lambda.
            final boolean result = enabled;
            final String finalDiagnostic = diagnostic;
            // The callback runs on the Handler's thread, whatever the outcome.
            main.post(() -> callback.complete(result, finalDiagnostic));
        });
    }
}
