/*
 * Runs inside the system server as a Binder that the app calls to drive its lyric activity on a
 * rear display. onTransact checks that the caller's uid belongs to the app's own package and that
 * the session token is valid, and for most codes that the target display has rear geometry. It
 * then hands code minus one to execute, which launches, moves, wakes, powers or leases the display
 * through hidden system services reached by reflection. watchClient holds the app's lifeline
 * binder; when it dies, all power leases are cleared and a display still powered on by action 4 is
 * turned back off.
 */
package io.github.gartarix.tingyu.lsp;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.Display;
import android.view.InputEvent;
import android.view.KeyEvent;

import java.lang.reflect.Method;

final class SystemRearBinder extends Binder {
    private final Context context;
    private final RearDisplayPower power;
    /**
     * Lifeline binder returned by the app's connect handshake, or null when no app is connected;
     * actions 6 and 10 refuse to lease power without it.
     */
    private volatile IBinder client;
    /**
     * Display last powered on by action 4, or -1 after a power-off; the death handler reads it to
     * know which display to turn off.
     */
    private volatile int overriddenDisplay = -1;

    SystemRearBinder(Context context, RearDisplayPower power) {
        this.context = context;
        this.power = power;
        // Records the descriptor this Binder reports; onTransact separately enforces the same
        // string in each call's data, so the two must stay identical.
        attachInterface(null, "io.github.gartarix.tingyu.REAR_LYRICS_V2");
    }

    /**
     * Keeps one lifeline at a time: a null or already watched binder is ignored, and a new one
     * replaces the old, whose later death no longer matches client and is skipped. The death
     * callback is posted to the handler and takes this object's lock, so it cannot interleave with
     * a lease change in execute.
     */
    synchronized void watchClient(IBinder binder, Handler handler) throws RemoteException {
        if (binder == null || binder.equals(client)) return;
        client = binder;
        binder.linkToDeath(() -> handler.post(() -> {
            synchronized (SystemRearBinder.this) {
                if (!binder.equals(client)) return;
                client = null;
                // Leases are dropped before the display check, so power policy is cleared even
                // when the check below rejects the display.
                power.clear();
                int display = overriddenDisplay;
                // Only a positive id, as recorded by action 4, needs cleanup; -1 means power was
                // already released.
                if (display <= 0) return;
                try {
                    // The display must still look like a rear panel, otherwise cleanup is skipped
                    // rather than powering off some other display.
                    requireRear(display, false);
                } catch (Exception rejected) {
                    return;
                }
                // Action 5 requests power state 0 and resets overriddenDisplay to -1; failures are
                // dropped because no caller waits for this result.
                try { execute(5, display, "cleanup", -1, 0); }
                catch (Exception ignored) {}
            }
        }), 0);
    }

    /**
     * Text handed to the app in the handshake bundle, combining device build fields with the
     * current power status.
     */
    String profile() {
        return "LSP bridge v7 · " + Build.MANUFACTURER + " / " + Build.DEVICE + " · Android API " + Build.VERSION.SDK_INT + " · " + power.status() + " · ROM behavior requires device verification";
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes outside 1..11 go to Binder's default handling, which covers system transactions
        // such as interface queries.
        if (code < 1 || code > 11) return super.onTransact(code, data, reply, flags);
        data.enforceInterface("io.github.gartarix.tingyu.REAR_LYRICS_V2");
        Context caller;
        // uid / 100000 is the Android user id, so uid 1010123 maps to user 10; the package lookup
        // must use a context for that user.
        int uid = Binder.getCallingUid();
        try {
            // Any failure here, including the package being absent for that user, becomes a
            // SecurityException, which unlike later errors propagates to the caller.
            caller = (Context) Context.class.getMethod("createContextAsUser", UserHandle.class, int.class)
                    .invoke(context, UserHandle.class.getMethod("of", int.class).invoke(null, uid / 100000), 0);
            if (caller.getPackageManager().getApplicationInfo("io.github.gartarix.tingyu", 0).uid != uid) {
                throw new SecurityException("Only Tingyu may control its rear activity");
            }
        } catch (Exception rejected) {
            throw new SecurityException("Untrusted rear bridge caller", rejected);
        }
        // Arguments are read in a fixed order the client must match: display id, session token,
        // task id.
        int display = data.readInt();
        String token = data.readString();
        int task = data.readInt();
        int userId = uid / 100000;
        // Later system calls run with the system server's identity rather than the app's; the
        // finally block restores it even on failure.
        long identity = Binder.clearCallingIdentity();
        try {
            if (!RearBridgeContract.validSession(token)) throw new IllegalArgumentException("Invalid lyric session");
            // Code 9 maps to action 8, which touches no display; code 1, the launch, also accepts
            // display 0.
            if (code != 9) requireRear(display, code == 1);
            // Codes are one-based and actions zero-based: code 5 becomes action 4, power on.
            String summary = execute(code - 1, display, token, task, userId);
            // Failures are reported in the reply, not as Binder exceptions: status 0 with a
            // summary on success, status 1 with the cause otherwise.
            reply.writeNoException();
            reply.writeInt(0);
            reply.writeString(summary);
        } catch (Throwable problem) {
            // Reflection wraps failures in InvocationTargetException, so the direct cause is used
            // when present to keep the message readable.
            Throwable cause = problem.getCause() == null ? problem : problem.getCause();
            reply.writeNoException();
            reply.writeInt(1);
            reply.writeString("LSP operation unavailable: " + cause);
        } finally { Binder.restoreCallingIdentity(identity); }
        return true;
    }

    /**
     * Throws SecurityException unless displayId names an existing non-default display whose real
     * size passes RearBridgeContract.isRearSize; display 0 passes only when allowDefaultDisplay is
     * set.
     */
    private void requireRear(int displayId, boolean allowDefaultDisplay) {
        if (displayId == 0 && allowDefaultDisplay) return;
        DisplayManager displays = context.getSystemService(DisplayManager.class);
        android.view.Display display = displays == null ? null : displays.getDisplay(displayId);
        if (displayId <= 0 || display == null) throw new SecurityException("Not a rear display");
        Point size = new Point();
        display.getRealSize(size);
        if (!RearBridgeContract.isRearSize(size.x, size.y)) throw new SecurityException("Unrecognized rear display geometry");
    }

    /**
     * Dispatches on the zero-based action; actions 4 and 5 fall through to the power request at
     * the end. Hidden interfaces are reached by reflection, so a missing method surfaces as an
     * exception that onTransact reports as status 1.
     */
    private String execute(int action, int displayId, String token, int taskId, int userId) throws Exception {
        if (action == 9) {
            Object atService = Class.forName("android.app.ActivityTaskManager").getMethod("getService").invoke(null);
            java.util.List<?> roots = (java.util.List<?>) Class.forName("android.app.IActivityTaskManager")
                    .getMethod("getAllRootTaskInfosOnDisplay", int.class)
                    .invoke(atService, displayId);
            return RearTaskMetadata.probe(roots, displayId, taskId, userId);
        }
        if (action == 8) return "unavailable: LSP mode does not collect system logs";
        // The client check and the lease change run under this object's lock so they cannot
        // interleave with the death handler clearing all leases.
        if (action == 6 || action == 7 || action == 10) {
            synchronized (this) {
                if (action == 6 || action == 10) {
                    // A lease is granted only while the lifeline is alive, so its later death is
                    // sure to clear it.
                    if (client == null || !client.isBinderAlive()) {
                        throw new IllegalStateException("Player process disconnected");
                    }
                    if (action == 10) power.acquireCard(displayId, token);
                    else power.acquire(displayId, token);
                } else power.release(displayId, token);
            }
            return (action == 10
                    ? "Verified native card bright policy leased for 12s; "
                    : action == 6 ? "Rear bright policy leased for 60s; " : "Matching rear bright policy released; ")
                    + power.status();
        }
        if (action == 0) {
            // The activity receives the already validated session token; NEW_TASK is required
            // because the start comes from a non-activity context.
            Intent intent = new Intent()
                    .setComponent(new ComponentName("io.github.gartarix.tingyu",
                            "io.github.gartarix.tingyu.RearLyricsActivity"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("folia_rear_session", token);
            ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(displayId);
            // Starts as the user derived from the caller's uid, on the display chosen through the
            // launch options.
            Object user = UserHandle.class.getMethod("of", int.class).invoke(null, userId);
            Context.class.getMethod(
                    "startActivityAsUser",
                    Intent.class,
                    Bundle.class,
                    UserHandle.class
            ).invoke(context, intent, options.toBundle(), user);
            return "LSP rear launch requested; visibility must be confirmed by app";
        }
        if (action == 1 || action == 3) {
            Object atService = Class.forName("android.app.ActivityTaskManager").getMethod("getService").invoke(null);
            Class<?> atInterface = Class.forName("android.app.IActivityTaskManager");
            // Action 3 only reads, returning RearTaskMetadata.front's summary of the display's
            // root tasks.
            if (action == 3) {
                java.util.List<?> roots = (java.util.List<?>) atInterface
                        .getMethod("getAllRootTaskInfosOnDisplay", int.class)
                        .invoke(atService, displayId);
                return RearTaskMetadata.front(roots);
            }
            java.util.List<?> roots = (java.util.List<?>) atInterface.getMethod("getAllRootTaskInfos").invoke(atService);
            // RearTaskMetadata.ownedRoot resolves the root task for the given task id and user
            // from all root tasks, and that whole root is moved to the rear display.
            int root = RearTaskMetadata.ownedRoot(roots, taskId, userId);
            atInterface.getMethod("moveRootTaskToDisplay", int.class, int.class).invoke(atService, root, displayId);
            return "LSP moved own rear task, root=" + root + ", task=" + taskId;
        }
        if (action == 2) {
            Object inputManager = Class.forName("android.hardware.input.InputManagerGlobal")
                    .getMethod("getInstance").invoke(null);
            Class<?> service = Class.forName("android.hardware.input.InputManagerGlobal");
            Method inject = service.getMethod("injectInputEvent", InputEvent.class, int.class);
            Method assign = InputEvent.class.getMethod("setDisplayId", int.class);
            // Both events use one timestamp for down and event time; injection mode 0 is passed,
            // and each event must report true or the wake fails.
            long now = SystemClock.uptimeMillis();
            // Press and release the wakeup key on the rear display.
            for (int keyAction : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent event = new KeyEvent(now, now, keyAction, KeyEvent.KEYCODE_WAKEUP, 0);
                assign.invoke(event, displayId);
                if (!Boolean.TRUE.equals(inject.invoke(inputManager, event, 0))) {
                    throw new IllegalStateException("Rear input rejected");
                }
            }
            return "LSP rear wake requested";
        }
        // Only actions 4 and 5 reach here; the display service binder is wrapped to call
        // requestDisplayPower with 1 to power on and 0 to power off.
        Object displayManager = Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, "display");
        Object manager = Class.forName("android.hardware.display.IDisplayManager$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, displayManager);
        Object accepted = Class.forName("android.hardware.display.IDisplayManager")
                .getMethod("requestDisplayPower", int.class, int.class)
                .invoke(manager, displayId, action == 4 ? 1 : 0);
        // Power-off is never treated as rejected. A refused power-on throws only while the display
        // still reports STATE_OFF.
        if (!Boolean.TRUE.equals(accepted) && action != 5
                && context.getSystemService(DisplayManager.class).getDisplay(displayId).getState()
                == Display.STATE_OFF) {
            throw new IllegalStateException("Rear power override rejected");
        }
        // Recording the display only on power-on lets the lifeline's death turn it back off;
        // power-off clears the record.
        overriddenDisplay = action == 4 ? displayId : -1;
        return "LSP rear power policy updated";
    }
}
