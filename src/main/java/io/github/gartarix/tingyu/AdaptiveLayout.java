package io.github.gartarix.tingyu;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

/** The saved adaptive-layout switch; applying it lays the WebView out again for the current window. */
final class AdaptiveLayout {
    private static final String PREFS = "adaptive_layout";
    private static final String KEY_ENABLED = "enabled";

    private AdaptiveLayout() {}

    static boolean isEnabled(Activity activity) {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }

    static void setEnabled(Activity activity, boolean enabled) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    /** False when there is no window to lay out in. */
    static boolean apply(Activity activity, WebView webView, boolean restore) {
        if (webView == null || activity.isFinishing() || activity.getWindow() == null) return false;
        webView.requestLayout();
        return true;
    }
}
