/*
 * Drives SleepTimerState by passing explicit clock values to start, tick and remaining, so no real
 * time passes. It covers a plain deadline, a deadline that then waits for the track boundary, and
 * a timer that only waits for the track.
 */
package io.github.gartarix.tingyu.playback;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SleepTimerStateTest {

    @Test
    public void deadlineEndsTheTimerAndTrackModesWaitForTheBoundary() {
        SleepTimerState state = new SleepTimerState();
        // Durations under 60_000 are refused, and 60_000 itself is accepted.
        assertThrows(IllegalArgumentException.class, () -> state.start(SleepTimerState.Mode.deadline, 59_999, 0));
        state.start(SleepTimerState.Mode.deadline, 60_000, 1_000);
        // Started at 1_000 for 60_000, the deadline is 61_000, so at 31_000 there are 30_000 left.
        // For the same reason tick stays false at 60_999 and fires at exactly 61_000.
        assertEquals(30_000, state.remaining(31_000));
        assertFalse(state.tick(60_999, true));
        assertTrue(state.tick(61_000, true));
        assertFalse(state.active);

        state.start(SleepTimerState.Mode.deadline_track, 60_000, 0);
        long generation = state.generation;
        // With playback on at the deadline, a track mode does not end. It turns to waiting, bumps
        // generation and reports 0 left until boundary() ends it.
        assertFalse(state.tick(60_000, true));
        assertTrue(state.waiting);
        assertTrue(state.generation > generation);
        assertEquals(0, state.remaining(60_000));
        assertTrue(state.boundary());
        assertFalse(state.active);

        // Time up while nothing plays ends a track mode at once; track mode alone waits from start.
        state.start(SleepTimerState.Mode.deadline_track, 60_000, 0);
        assertTrue(state.tick(60_000, false));
        state.start(SleepTimerState.Mode.track, 0, 0);
        assertTrue(state.waiting);
        assertTrue(state.boundary());
        assertFalse(state.active);
    }
}
