/*
 * Holds the sleep timer's pure state. start sets up a deadline, track or combined timer, and tick
 * and boundary advance it using the clock and playing values the caller passes in. generation
 * rises on every start, on every cancel and when a timer moves from its deadline to waiting, so
 * callers can tell when their work has been superseded.
 */
package io.github.gartarix.tingyu.playback;

/** 纯状态内核：所有转移由调用方显式传入时钟和观察事实。 */
public final class SleepTimerState {
    public enum Mode { deadline, track, deadline_track }

    public long generation, duration, deadline;
    public Mode mode = Mode.deadline;
    public boolean active, waiting;

    public void start(Mode nextMode, long ms, long elapsed) {
        // Timed modes need between 1 minute and 24 hours. Track mode ignores ms and starts already
        // waiting.
        if (nextMode != Mode.track && (ms < 60_000L || ms > 86_400_000L)) throw new IllegalArgumentException("duration");
        generation++; mode = nextMode; duration = nextMode == Mode.track ? 0L : ms; deadline = nextMode == Mode.track ? 0L : elapsed + ms;
        active = true; waiting = nextMode == Mode.track;
    }

    public void cancel() { generation++; active = false; waiting = false; deadline = 0L; }

    /** 到点时，非纯定时模式若仍在播放则转入边界等待，否则结束定时。 */
    public boolean tick(long elapsed, boolean playing) {
        if (!active || waiting || elapsed < deadline) return false;
        if (mode == Mode.deadline || !playing) { cancel(); return true; }
        generation++; waiting = true; return false;
    }

    public boolean boundary() { if (!active || !waiting) return false; cancel(); return true; }

    public long remaining(long elapsed) { return active && !waiting ? Math.max(0L, deadline - elapsed) : 0L; }
}
