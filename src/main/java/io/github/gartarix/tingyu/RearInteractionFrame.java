/*
 * Lets child views receive touches until RearSwipeGesture recognizes a swipe on a move, then takes
 * the rest of that stream and calls exit once when the gesture accepts the lift. Positions and
 * sizes reach the gesture in dp, and multi-touch, cancel or a false canInteract cancel it. After
 * exit every event is consumed.
 */
package io.github.gartarix.tingyu;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/* Intercepts touches once the swipe gesture claims them and exits when the swipe completes. */
final class RearInteractionFrame extends FrameLayout {
    interface Actions {
        boolean canInteract();
        void exit();
    }

    private final RearSwipeGesture gesture = new RearSwipeGesture();
    private final Actions actions;
    private boolean intercepting;
    /**
     * Latches after exit so later touches are swallowed and exit never repeats.
     */
    private boolean exited;

    RearInteractionFrame(Context context, Actions actions) {
        super(context);
        this.actions = actions;
    }

    private float dp(float value) {
        /* Converts pixels to density-independent pixels. */
        return value / getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (exited) return true;
        if (!actions.canInteract()) {
            gesture.cancel();
            return false;
        }
        int action = event.getActionMasked();
        // Each down restarts the gesture with the frame size in dp while children still get the
        // event.
        if (action == MotionEvent.ACTION_DOWN) {
            intercepting = false;
            gesture.down(dp(event.getX()), dp(event.getY()), event.getEventTime(),
                    dp(getWidth()), dp(getHeight()));
            return false;
        }
        if (event.getPointerCount() > 1 || action == MotionEvent.ACTION_CANCEL) {
            gesture.cancel();
            return false;
        }
        // Returning true takes the stream: children receive ACTION_CANCEL and later events go to
        // onTouchEvent.
        if (action == MotionEvent.ACTION_MOVE && gesture.move(dp(event.getX()), dp(event.getY()))) {
            intercepting = true;
            return true;
        }
        if (action == MotionEvent.ACTION_UP) gesture.cancel();
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (exited) return true;
        // Without interception this is the frame's own default handling, reached when no child
        // took the touch.
        if (!intercepting) return super.onTouchEvent(event);
        int action = event.getActionMasked();
        if (!actions.canInteract() || event.getPointerCount() > 1 || action == MotionEvent.ACTION_CANCEL) {
            gesture.cancel();
        } else if (action == MotionEvent.ACTION_MOVE) {
            gesture.move(dp(event.getX()), dp(event.getY()));
        } else if (action == MotionEvent.ACTION_UP
                && gesture.up(dp(event.getX()), dp(event.getY()), event.getEventTime())) {
            exited = true;
            actions.exit();
        }
        // Interception ends with the stream whether or not exit fired.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            intercepting = false;
        }
        return true;
    }
}
