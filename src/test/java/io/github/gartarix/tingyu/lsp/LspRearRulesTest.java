/*
 * Exercises the rear-display lease, the power policy built over it, the binder that serves
 * rear-display calls, and the lookup of the app's own rear task. The policy and the lease share
 * state: the policy is built around the lease object, so acquiring or releasing the lease changes
 * what effective and needsReplay return for requests the policy already handed out. record turns a
 * display and a requested state into a Request, and effective turns that into the state to apply
 * at a given time. Binder cases go through a helper that writes a parcel, transacts, and reads
 * back a code and message.
 */
package io.github.gartarix.tingyu.lsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDisplayManager;

import java.util.List;

/**
 * Robolectric with a plain Application gives these tests a working Parcel, ShadowBinder and
 * ShadowDisplayManager on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LspRearRulesTest {
    @Test
    public void leaseKeepsOnlyItsRearDisplayBrightUntilReleasedByItsOwnSession() {
        RearDisplayLease lease = new RearDisplayLease();
        RearDirectPowerPolicy policy = new RearDirectPowerPolicy(lease);
        // Display 0 can't be leased at all.
        assertThrows(IllegalArgumentException.class, () -> lease.acquire(0, "s1", 0));
        // With nothing held yet, acquire answers -1, the same value displayId reports after
        // release.
        assertEquals(-1, lease.acquire(2, "s1", 1_000));
        // OFF (1) on the leased display becomes ON (2); other displays and states pass through.
        assertEquals(2, policy.effective(policy.record(2, 1), 1_000));
        // Display 3 isn't the leased one, so its OFF passes through unchanged.
        assertEquals(1, policy.effective(policy.record(3, 1), 1_000));
        // Only OFF is raised; state 3 on the leased display stays 3.
        assertEquals(3, policy.effective(policy.record(2, 3), 1_000));
        // record gives no Request for display 0, so nothing can be applied there.
        assertNull(policy.record(0, 1));
        // At 61_000, 60 s after the acquire at 1_000, the lease no longer raises OFF.
        assertEquals(1, policy.effective(policy.record(2, 1), 61_000));
        // Release needs the session that acquired the lease; any other session name leaves it
        // held.
        assertFalse(lease.release(2, "stale-session"));
        assertTrue(lease.release(2, "s1"));
        assertEquals(-1, lease.displayId());
    }

    @Test
    public void cardLeaseIsShortRewritesDozeAndIsNeverRenewed() {
        RearDisplayLease lease = new RearDisplayLease();
        RearDirectPowerPolicy policy = new RearDirectPowerPolicy(lease);
        // The card lease is taken at time 0 and is checked below at 11_999 and 12_000 ms.
        lease.acquireCard(2, "card", 0);
        // At 11_999 state 4 on display 2 is still rewritten to 2; at 12_000 it passes through as
        // 4, so the card lease lasts just under 12 s.
        assertEquals(2, policy.effective(policy.record(2, 4), 11_999));
        assertEquals(4, policy.effective(policy.record(2, 4), 12_000));
        // renewForWindow refuses a card lease, so it can't be stretched past its short span.
        assertFalse(lease.renewForWindow(2, 1_000));
        // The first package is held even with its window ABSENT; the second is not held even with
        // a PRESENT window and the flag set.
        assertTrue(lease.holdsWindow(2, "com.xiaomi.subscreencenter", "", WindowTreeProbe.Presence.ABSENT, false, 1_000));
        assertFalse(lease.holdsWindow(2, "com.android.camera", "", WindowTreeProbe.Presence.PRESENT, true, 1_000));
    }

    @Test
    public void replacedRequestIsStaleAndAppliedStateNeedsNoReplay() {
        RearDisplayLease lease = new RearDisplayLease();
        RearDirectPowerPolicy policy = new RearDirectPowerPolicy(lease);
        // Each record call makes a new Request; recording again for the same display makes the
        // earlier one stale.
        RearDirectPowerPolicy.Request old = policy.record(2, 1);
        RearDirectPowerPolicy.Request latest = policy.record(2, 1);
        assertFalse(policy.current(old));
        // After applying latest with state 1, its effective state is also 1, so no replay is
        // needed.
        policy.applied(latest, 1);
        assertFalse(policy.needsReplay(latest, 0));
        // The lease turns latest's OFF into ON, which differs from the applied 1, so latest now
        // needs a replay.
        lease.acquire(2, "s1", 0);
        assertTrue(policy.needsReplay(latest, 0));
        // A stale Request never asks for a replay, even when the lease changed what it would
        // apply.
        assertFalse(policy.needsReplay(old, 0));
    }

    @Test
    public void binderServesOnlyTheAppUidAndRearGeometry() {
        SystemRearBinder binder = new SystemRearBinder(RuntimeEnvironment.getApplication(), new RearDisplayPower());
        // A 572x904 dp display passes the rear checks, so the call fails only on the disconnected
        // player.
        int rear = ShadowDisplayManager.addDisplay("w572dp-h904dp-mdpi");
        assertTrue(call(binder, 7, rear).endsWith("Player process disconnected"));
        // Display 0 is refused as not rear, before any geometry check.
        assertTrue(call(binder, 7, 0).endsWith("Not a rear display"));
        int phone = ShadowDisplayManager.addDisplay("w1080dp-h2400dp-mdpi");
        assertTrue(call(binder, 7, phone).endsWith("Unrecognized rear display geometry"));
        // Changing the calling uid after the earlier calls makes code 9 throw; readException in
        // call rethrows the SecurityException the binder wrote.
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        assertThrows(SecurityException.class, () -> call(binder, 9, rear));
    }

    /**
     * Public mutable rows that RearTaskMetadata reads; visible starts true, so a row counts as
     * shown unless a test clears it.
     */
    public static final class Row {
        public int userId;
        public int taskId;
        public int[] childTaskIds;
        public boolean visible = true;
        public ComponentName baseActivity;
        public ComponentName topActivity;

        Row(int userId, int taskId, int[] children, ComponentName activity) {
            this.userId = userId;
            this.taskId = taskId;
            childTaskIds = children;
            // Base and top activity are the same component, so either field names the app's own
            // activity.
            baseActivity = topActivity = activity;
        }
    }

    @Test
    public void taskMetadataFindsTheAppsOwnRearTaskOnlyForTheCurrentUser() throws Exception {
        ComponentName own = new ComponentName(RearBridgeContract.PACKAGE, RearBridgeContract.ACTIVITY);
        List<Row> rows = List.of(new Row(0, 7, new int[]{12}, own));
        // Task 12 is a child of root 7, whose activity is the app's own, so user 0 gets root 7.
        assertEquals(7, RearTaskMetadata.ownedRoot(rows, 12, 0));
        assertTrue(RearTaskMetadata.probe(rows, 2, 12, 0).startsWith("status=OK\nfront=12 "));
        // The same rows asked for user 10 throw instead of returning a root.
        assertThrows(SecurityException.class, () -> RearTaskMetadata.ownedRoot(rows, 12, 10));
    }

    /**
     * The parcel is written in the order the binder reads it: interface token, display id, session
     * string, then a trailing 0. The result is returned as "code:message".
     */
    private static String call(SystemRearBinder binder, int code, int display) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(RearBridgeContract.DESCRIPTOR);
            data.writeInt(display);
            data.writeString("session-1");
            data.writeInt(0);
            binder.transact(code, data, reply, 0);
            // transact leaves the reply position after the written data, so it is rewound before
            // reading.
            reply.setDataPosition(0);
            reply.readException();
            return reply.readInt() + ":" + reply.readString();
        } catch (android.os.RemoteException e) {
            // RemoteException is wrapped as unchecked so lambdas passed to assertThrows need no
            // throws clause.
            throw new IllegalStateException(e);
        } finally {
            // Both parcels are recycled in finally, even when readException throws.
            data.recycle();
            reply.recycle();
        }
    }
}
