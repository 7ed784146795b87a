/*
 * Recognises a single upward swipe that starts away from the screen edges and latches after it
 * fires. down() arms tracking, move() either cancels on a horizontal drift or latches dragging,
 * and up() makes the final check. Once up() returns true, every later down() is rejected for the
 * rest of this instance's life.
 */
package io.github.gartarix.tingyu;

final class RearSwipeGesture {
    private float x;
    private float y;
    private float distance;
    private long downAt;
    private boolean tracking;
    private boolean dragging;
    private boolean fired;

    void down(float rawX, float rawY, long time, float width, float height) {
        cancel();
        if (fired || width <= 0 || height <= 0 || rawX < 12 || rawX > width - 12
                || rawY < 8 || rawY > height - 12) return;
        x = rawX;
        y = rawY;
        downAt = time;
        // The required travel is 20% of the height, clamped to the range 40 to 80. For example, a
        // height of 300 gives 60.
        distance = Math.max(40f, Math.min(80f, height * 0.2f));
        tracking = true;
    }

    boolean move(float rawX, float rawY) {
        if (!tracking) return false;
        float rightward = rawX - x;
        float upward = y - rawY;
        if (Math.abs(rightward) > 12 && Math.abs(rightward) > Math.abs(upward)) {
            cancel();
            return false;
        }
        if (upward > 10 && upward > Math.abs(rightward) * 1.5f) dragging = true;
        return dragging;
    }

    boolean up(float rawX, float rawY, long time) {
        move(rawX, rawY);
        float upward = y - rawY;
        long duration = time - downAt;
        // For example, with distance 60 and an upward travel of 70: over 400 ms the speed is 175
        // px/s, which is at least 160, so it fires. Over 500 ms the speed is 140 px/s and 70 is
        // below 96, so it does not fire.
        boolean fires = tracking && !fired && dragging && duration > 0 && duration <= 1500
                && upward >= distance && upward > Math.abs(rawX - x) * 1.5f
                && (1000f * upward / duration >= 160f || upward >= distance * 1.6f);
        cancel();
        if (fires) fired = true;
        return fires;
    }

    void cancel() {
        tracking = false;
        dragging = false;
    }
}
