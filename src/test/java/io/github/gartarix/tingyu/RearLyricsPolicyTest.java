/*
 * Checks the two static rules of RearLyricsPolicy: whether a launch of the rear lyrics surface is
 * attempted for a given set of flags and two times, and how the retry wait grows with the attempt
 * count.
 */
package io.github.gartarix.tingyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RearLyricsPolicyTest {
    @Test
    public void launchesOnlyAnUnmappedLiveSurfaceOnceTheBackoffHasPassed() {
        // The seventh argument must reach the eighth, so 5000 against 5000 passes while 4999
        // against 5000 is refused.
        assertTrue(RearLyricsPolicy.shouldAttempt(true, true, false, true, false, false, 5_000, 5_000));
        // Either reason to keep the surface suffices; with neither there is no launch.
        assertTrue(RearLyricsPolicy.shouldAttempt(true, false, true, true, false, false, 5_000, 0));
        assertFalse(RearLyricsPolicy.shouldAttempt(true, false, false, true, false, false, 5_000, 0));
        // With the first flag false nothing launches, even when a reason to keep the surface
        // holds.
        assertFalse(RearLyricsPolicy.shouldAttempt(false, true, false, true, false, false, 5_000, 0));
        assertFalse(RearLyricsPolicy.shouldAttempt(true, true, false, true, false, false, 4_999, 5_000));
        // A true sixth flag on its own blocks the launch; every other argument matches a passing
        // case.
        assertFalse(RearLyricsPolicy.shouldAttempt(true, true, false, true, false, true, 5_000, 0));
        // A mapped surface is launched again only when the root scan asks for it.
        assertFalse(RearLyricsPolicy.shouldAttempt(true, true, false, true, true, false, 5_000, 0));
        assertTrue(RearLyricsPolicy.shouldAttempt(true, true, false, true, true, false, 5_000, 0, true));
    }

    @Test
    public void retryBackoffDoublesFromTwoSecondsAndStopsAtAMinute() {
        // A negative count gives the 2000 base rather than a smaller wait.
        assertEquals(2_000L, RearLyricsPolicy.retryDelay(-3));
        // The count acts as an exponent from zero: 2000 × 2³ = 16000.
        assertEquals(16_000L, RearLyricsPolicy.retryDelay(3));
        // A count of 40 doubles far past a minute, yet the result is held at the 60000 cap.
        assertEquals(60_000L, RearLyricsPolicy.retryDelay(40));
    }
}
