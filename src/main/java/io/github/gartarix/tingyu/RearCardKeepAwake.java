/*
 * Asks a binder service to keep the rear display awake for a media session, and reports whether
 * that hold is current. sync runs on the caller's thread. Under the class lock it works out the
 * desired session and display, bumps a revision counter and queues apply on one background thread,
 * so binder calls run in order away from the caller. apply drops any task that a newer request has
 * replaced, releases a hold that no longer matches, then acquires the new one through transact,
 * which stores the service's reply text in detail. active() is true only within TTL_MS of the last
 * successful acquire, so callers must keep calling sync to renew it.
 */
package io.github.gartarix.tingyu;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RearCardKeepAwake {
    /**
     * With a renewal every 4 s, activeUntil stays ahead of the clock. If renewals stop, active()
     * turns false at most 12 s after the last acquire.
     */
    private static final long RENEW_MS = 4000L;
    private static final long TTL_MS = 12000L;
    /**
     * A single thread runs apply tasks one at a time in submission order, and it is the only place
     * heldService, heldSession and heldDisplay are read or written.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * revision numbers every queued request so stale tasks can tell they are outdated; lastSent is
     * when sync last queued work and drives the renew throttle. Both are guarded by the class
     * lock.
     */
    private static long revision, lastSent;
    private static IBinder heldService;
    private static String desiredSession = "", heldSession = "";
    private static int desiredDisplay = -1, heldDisplay = -1;

    private static volatile boolean active;
    private static volatile long activeUntil;
    private static volatile String detail = "";

    static boolean requested(Context context) {
        return context.getSharedPreferences("rear-card", 0).getBoolean("keep-awake", false);
    }

    /**
     * Both conditions must hold. For example, after an acquire at 100000 ms, this turns false at
     * 112000 ms unless a renewal lands first.
     */
    static boolean active() {
        return active && SystemClock.elapsedRealtime() < activeUntil;
    }

    static String detail() {
        return detail;
    }

    static synchronized void sync(Context context, String sessionKey, int displayId, boolean displayActive) {
        // Any failed condition turns the request into a release, expressed as an empty session
        // key.
        boolean wanted = requested(context) && LspRearBridge.selected(context)
                && displayActive && displayId > 0;
        String requestedKey = wanted ? sessionKey : "";
        long now = SystemClock.elapsedRealtime();
        // Skip unchanged requests; an unchanged hold is renewed at most every RENEW_MS.
        if (requestedKey.equals(desiredSession) && (!wanted || displayId == desiredDisplay
                && now - lastSent < RENEW_MS)) {
            // Same session on display 2, synced at 1000, 3000 and 5000 ms: the 3000 call returns
            // here, the 5000 call renews. Repeated unwanted calls after a release queue nothing.
            return;
        }
        desiredSession = requestedKey;
        int display = desiredDisplay = wanted ? displayId : -1;
        lastSent = now;
        // Pre-increment, so this task's number equals revision until a later sync or release
        // replaces it.
        long currentRevision = ++revision;
        // The bridge is captured now so the worker uses the service current at this call.
        IBinder service = LspRearBridge.get();
        IO.execute(() -> apply(currentRevision, requestedKey, display, service));
    }

    /**
     * Clears the desired state and marks inactive at once, then queues a release-only task. That
     * task uses the stored heldService for the release, so passing a null service is enough.
     */
    static synchronized void release() {
        desiredSession = "";
        desiredDisplay = -1;
        active = false;
        long currentRevision = ++revision;
        IO.execute(() -> apply(currentRevision, "", -1, null));
    }

    private static void apply(long taskRevision, String sessionKey, int displayId, IBinder service) {
        synchronized (RearCardKeepAwake.class) {
            // A newer sync or release is queued behind this task and will do the work, so this one
            // does nothing.
            if (taskRevision != revision) {
                return;
            }
        }
        // A renewal with the same key, display and service skips the release and only re-acquires.
        if (!heldSession.isEmpty() && (!heldSession.equals(sessionKey) || heldDisplay != displayId
                || heldService != service)) {
            // Release the previous hold.
            transact(heldService, 8, heldSession, heldDisplay);
            heldSession = "";
            heldDisplay = -1;
            heldService = null;
            active = false;
        }
        // An empty key means release only.
        if (sessionKey.isEmpty()) {
            return;
        }
        // Acquire the new hold.
        if (transact(service, 11, sessionKey, displayId)) {
            heldService = service;
            heldSession = sessionKey;
            heldDisplay = displayId;
            // A newer request may have arrived while acquiring.
            synchronized (RearCardKeepAwake.class) {
                // If a newer request arrived during the binder call, this stays false and that
                // request's task sets it.
                active = taskRevision == revision;
                activeUntil = SystemClock.elapsedRealtime() + TTL_MS;
            }
        } else {
            active = false;
        }
    }

    /**
     * Writes the interface token, display, session key and -1, then calls synchronously with flags
     * 0. The reply must carry no exception, then an int where 0 means success, then a string that
     * becomes detail. Any failure returns false with the message in detail, and both parcels are
     * recycled in every case.
     */
    private static boolean transact(IBinder service, int transaction, String sessionKey, int displayId) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            if (service == null || !service.isBinderAlive()) {
                throw new IllegalStateException("Enable the system framework scope and reboot");
            }
            data.writeInterfaceToken("io.github.gartarix.tingyu.REAR_LYRICS_V2");
            data.writeInt(displayId);
            data.writeString(sessionKey);
            data.writeInt(-1);
            // transact returns false when the remote side does not handle this code.
            if (!service.transact(transaction, data, reply, 0)) {
                throw new IllegalStateException("Update the LSP module and reboot");
            }
            reply.readException();
            boolean ok = reply.readInt() == 0;
            detail = reply.readString();
            return ok;
        } catch (Exception e) {
            detail = e.getMessage();
            return false;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
