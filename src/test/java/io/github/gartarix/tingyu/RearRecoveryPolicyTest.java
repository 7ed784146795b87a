/*
 * Drives two stateful recovery policies through timed call sequences and checks each decision they
 * return. RearCoveredRecovery is asked for a plan through evaluate, is told the outcome of the
 * chosen mechanism through onResult, and its later plans depend on that history.
 * RearTakeoverPolicy keeps its own failure count across evaluate calls with rising times. Each
 * test builds fresh instances, so no state passes between tests.
 */
package io.github.gartarix.tingyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.github.gartarix.tingyu.RearCoveredRecovery.Decision;
import io.github.gartarix.tingyu.RearCoveredRecovery.Mechanism;
import io.github.gartarix.tingyu.RearCoveredRecovery.Plan;
import io.github.gartarix.tingyu.RearCoveredRecovery.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RearRecoveryPolicyTest {
    /**
     * Fixes the flags of the covered case, with the window present (fourth flag) and the app
     * system front (sixth flag). Only the two mechanism permissions and the clock vary.
     */
    private static Plan covered(RearCoveredRecovery r, boolean allowRefront, boolean allowMigrate, long now) {
        return r.evaluate(true, false, false, true, false, true, allowRefront, allowMigrate, now);
    }

    @Test
    public void coveredWindowTriesRefrontThenMigrateWithACooldownThenBlocks() {
        RearCoveredRecovery r = new RearCoveredRecovery();
        Plan first = covered(r, true, true, 10_000);
        assertEquals(Mechanism.IN_APP_MOVE_TO_FRONT, first.mechanism);
        // After this unfronted result, a plan at 14999 is still in cooldown, while one at 15000
        // moves on to migration instead of retrying refront.
        r.onResult(first.mechanism, Result.NOT_FRONTED, true, "", 11_400);
        assertEquals("cooldown", covered(r, true, true, 14_999).reason);
        assertEquals(Mechanism.MAIN_STAGE_MIGRATE, covered(r, true, true, 15_000).mechanism);
        // No onResult follows the migration, yet by 25000 the plan is NONE and the recovery counts
        // as blocked.
        assertEquals(Decision.NONE, covered(r, true, true, 25_000).decision);
        assertTrue(r.blocked());
        // The block is reported once: the first claim takes it and the second returns false.
        assertTrue(r.claimReport());
        assertFalse(r.claimReport());
        // A window that is gone is rebuilt whatever the block.
        assertEquals(Decision.REBUILD, r.evaluate(true, false, false, false, false, true, true, true, 30_000).decision);
    }

    @Test
    public void forbiddenMechanismsAreSkippedAndRefusalsBlock() {
        RearCoveredRecovery reuseRoute = new RearCoveredRecovery();
        // With refront forbidden, the first plan goes straight to migration.
        assertEquals(Mechanism.MAIN_STAGE_MIGRATE, covered(reuseRoute, false, true, 0).mechanism);
        RearCoveredRecovery none = new RearCoveredRecovery();
        assertEquals("all-mechanisms-refused", covered(none, false, false, 0).reason);
        RearCoveredRecovery denied = new RearCoveredRecovery();
        Plan plan = covered(denied, true, true, 0);
        denied.onResult(plan.mechanism, Result.PERMISSION_DENIED, true, "", 100);
        // A permission refusal blocks at once and is still in force 59900 ms later; the reason
        // carries a blocked: prefix.
        assertEquals("blocked:permission-denied", covered(denied, true, true, 60_000).reason);
        // Not being the system front app is no failure and sets no block.
        RearCoveredRecovery behind = new RearCoveredRecovery();
        assertEquals("not-system-front", behind.evaluate(true, false, false, true, false, false, true, true, 0).reason);
        assertFalse(behind.blocked());
    }

    @Test
    public void takeoverRecoversAtOnceThenEvery20sUntilThreeFailures() {
        RearTakeoverPolicy p = new RearTakeoverPolicy();
        // A true fifth flag gives no recovery. With it false, the first call recovers at time 0.
        assertEquals(RearTakeoverPolicy.Decision.NONE, p.evaluate(true, true, true, false, true, 0));
        assertEquals(RearTakeoverPolicy.Decision.RECOVER, p.evaluate(true, true, true, false, false, 0));
        // Recoveries come at 0, 20000 and 40000, and 19999 is too soon. At 60000 three failures
        // have been counted, so nothing follows and the policy is exhausted.
        assertEquals(RearTakeoverPolicy.Decision.NONE, p.evaluate(true, true, true, false, false, 19_999));
        assertEquals(RearTakeoverPolicy.Decision.RECOVER, p.evaluate(true, true, true, false, false, 20_000));
        assertEquals(RearTakeoverPolicy.Decision.RECOVER, p.evaluate(true, true, true, false, false, 40_000));
        assertEquals(RearTakeoverPolicy.Decision.NONE, p.evaluate(true, true, true, false, false, 60_000));
        assertTrue(p.exhausted());
    }

    @Test
    public void aStableOwnFrontClearsTakeoverFailures() {
        RearTakeoverPolicy p = new RearTakeoverPolicy();
        p.evaluate(true, true, true, false, false, 0);
        // A recovery at 0 and a second covered call at 8000 leave one failure counted.
        p.evaluate(true, true, true, false, false, 8_000);
        assertEquals(1, p.consecutiveFailures());
        // Two calls 8000 ms apart with the third flag false bring the count back to zero.
        p.evaluate(true, true, false, false, false, 10_000);
        p.evaluate(true, true, false, false, false, 18_000);
        assertEquals(0, p.consecutiveFailures());
    }
}
