/*
 * Keeps one process-wide pending flag that sets the window decor background. While the flag is
 * armed, applyDecor paints the launch-surface color for the activity's light setting and style.
 * settle clears the flag and repaints the decor transparent.
 */
package io.github.gartarix.tingyu.chrome;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

// 启动期间由 arm() 置位；置位时 decor 背景使用启动表面颜色，settle() 后恢复透明。
public final class BootSurfaceTint {
    /**
     * Volatile, so a flag change made on one thread is seen by applyDecor on another.
     */
    private static volatile boolean pending;

    private BootSurfaceTint() {}

    public static void arm() {
        pending = true;
    }

    public static void applyDecor(Activity activity, View decor) {
        if (decor == null) return;
        final int color = !pending || activity == null
            ? Color.TRANSPARENT
            : LaunchSurface.INSTANCE.color(
                InterfaceAppearance.light(activity),
                InterfaceAppearance.style(activity)
            );
        decor.setBackgroundColor(color);
    }

    public static void settle(Activity activity) {
        // Cleared before the null checks, so later applyDecor calls paint transparent even when
        // this activity has no window.
        pending = false;
        if (activity == null || activity.getWindow() == null) return;
        applyDecor(activity, activity.getWindow().getDecorView());
    }
}
