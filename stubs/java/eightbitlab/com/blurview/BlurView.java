// Stand-in for BlurView 3.x's BlurView (eightbitlab.com.blurview, served by no registry): a FrameLayout that draws,
// under its own background and children, the part of a BlurTarget's content behind it, blurred with the platform's
// RenderEffect (API 31+, hardware canvases; elsewhere it draws as a plain FrameLayout). The content is recorded at
// 1/scaleFactor size and blurred by radius/scaleFactor, then drawn scaled back up.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout implements BlurViewFacade {
    private final int[] targetOrigin = new int[2];
    private final int[] ownOrigin = new int[2];
    private final ViewTreeObserver.OnPreDrawListener redraw = () -> {
        if (!isDirty()) invalidate();
        return true;
    };
    private BlurTarget target;
    private float scaleFactor = 1f;
    private float radius = 16f;
    private boolean enabled = true;
    private boolean autoUpdate = true;
    private RenderNode node;

    public BlurView(Context context) { super(context); }

    public BlurViewFacade setupWith(BlurTarget target, float scaleFactor, boolean applyNoise) {
        listen(false);
        this.target = target;
        this.scaleFactor = Math.max(1f, scaleFactor);
        listen(true);
        invalidate();
        return this;
    }

    @Override public BlurViewFacade setBlurRadius(float radius) {
        this.radius = radius;
        invalidate();
        return this;
    }

    @Override public BlurViewFacade setBlurEnabled(boolean enabled) {
        this.enabled = enabled;
        listen(enabled && autoUpdate);
        invalidate();
        return this;
    }

    @Override public BlurViewFacade setBlurAutoUpdate(boolean enabled) {
        autoUpdate = enabled;
        listen(enabled && this.enabled);
        return this;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        listen(true);
    }

    @Override protected void onDetachedFromWindow() {
        listen(false);
        super.onDetachedFromWindow();
    }

    private void listen(boolean on) {
        if (target == null) return;
        ViewTreeObserver observer = target.getViewTreeObserver();
        observer.removeOnPreDrawListener(redraw);
        if (on && enabled && autoUpdate && isAttachedToWindow()) observer.addOnPreDrawListener(redraw);
    }

    @Override public void draw(Canvas canvas) {
        if (enabled && target != null && radius > 0 && Build.VERSION.SDK_INT >= 31 && canvas.isHardwareAccelerated()
                && getWidth() > 0 && getHeight() > 0) {
            if (node == null) node = new RenderNode("BlurView");
            float scale = 1f / scaleFactor;
            node.setPosition(0, 0, (int) Math.ceil(getWidth() * scale), (int) Math.ceil(getHeight() * scale));
            target.getLocationInWindow(targetOrigin);
            getLocationInWindow(ownOrigin);
            RecordingCanvas recording = node.beginRecording();
            recording.scale(scale, scale);
            recording.translate(targetOrigin[0] - ownOrigin[0], targetOrigin[1] - ownOrigin[1]);
            target.draw(recording);
            node.endRecording();
            node.setRenderEffect(RenderEffect.createBlurEffect(radius * scale, radius * scale, Shader.TileMode.CLAMP));
            int saved = canvas.save();
            canvas.scale(scaleFactor, scaleFactor);
            canvas.drawRenderNode(node);
            canvas.restoreToCount(saved);
        }
        super.draw(canvas);
    }
}
