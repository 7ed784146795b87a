/*
 * Sizes the rear WebView so it stays within the physical display, and records what part of it is
 * visible for the page to read. fit places the WebView inside the activity content using
 * RearLyricsViewportGeometry. capture or captureCard writes the native snapshot served at the
 * viewport endpoint. reportBrowser stores the page's own measurements for diagnostics. Both
 * snapshots are plain volatile strings, replaced whole on each write.
 */
package io.github.gartarix.tingyu;

import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Display;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;

/** Relates the physical rear display to the WebView's global screen origin. */
final class RearLyricsViewportMetrics {
    /**
     * Written from the viewport-report request and read when building diagnostics, so volatile
     * makes each new string visible to the reading thread.
     */
    private static volatile String browserSnapshot = "";
    private static volatile String nativeSnapshot = "{}";

    static void reset() {
        nativeSnapshot = "{}";
        browserSnapshot = "";
    }

    static String snapshot() {
        return nativeSnapshot;
    }

    static String diagnostics() {
        return "Native viewport: " + nativeSnapshot + "\nBrowser viewport: " + browserSnapshot;
    }

    /** Records the card's own bounds without consulting the display. */
    static void captureCard(WebView webView) {
        // A view that has not been laid out yet is skipped, which leaves the previous snapshot in
        // place.
        if (webView.getWidth() <= 0 || webView.getHeight() <= 0) return;
        try {
            final Rect visible = new Rect();
            // The visible fields always span the whole card, while the clip fields carry the
            // view's local visible rect, or zeros when none is visible.
            final boolean visibleRect = webView.getLocalVisibleRect(visible);
            nativeSnapshot = new JSONObject()
                    .put("kind", "native-card")
                    .put("width", webView.getWidth())
                    .put("height", webView.getHeight())
                    .put("visibleLeft", 0)
                    .put("visibleTop", 0)
                    .put("visibleWidth", webView.getWidth())
                    .put("visibleHeight", webView.getHeight())
                    .put("clipLeft", visibleRect ? visible.left : 0)
                    .put("clipTop", visibleRect ? visible.top : 0)
                    .put("clipWidth", visibleRect ? visible.width() : 0)
                    .put("clipHeight", visibleRect ? visible.height() : 0)
                    .toString();
        } catch (Exception ignored) {
        }
    }

    static void fit(FrameLayout activityContent, WebView webView) {
        final Display display = activityContent.getDisplay();
        if (display == null || activityContent.getWidth() <= 0
                || activityContent.getHeight() <= 0) return;
        final Point realSize = new Point();
        display.getRealSize(realSize);
        final int[] global = new int[2];
        activityContent.getLocationOnScreen(global);
        // For a 1000x800 container at screen (-100, 50) on a 900x700 display, the result is left
        // 100, top 0, width 900, height 650.
        final int[] geometry = RearLyricsViewportGeometry.fit(activityContent.getWidth(),
                activityContent.getHeight(), global[0], global[1], realSize.x, realSize.y);
        final FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) webView.getLayoutParams();
        // Returning when nothing changed avoids setLayoutParams, which would request another
        // layout pass.
        if (params.width == geometry[2] && params.height == geometry[3]
                && params.leftMargin == geometry[0] && params.topMargin == geometry[1]) return;
        params.width = geometry[2];
        params.height = geometry[3];
        params.leftMargin = geometry[0];
        params.topMargin = geometry[1];
        webView.setLayoutParams(params);
    }

    static void capture(WebView webView) {
        final Display display = webView.getDisplay();
        if (display == null || webView.getWidth() <= 0 || webView.getHeight() <= 0) return;
        final Point realSize = new Point();
        display.getRealSize(realSize);
        final int[] global = new int[2];
        webView.getLocationOnScreen(global);
        final Rect visible = new Rect();
        // The display rectangle is shifted into the view's local coordinates before intersecting.
        // If nothing is visible or nothing overlaps, the old snapshot is kept.
        if (!webView.getLocalVisibleRect(visible)
                || !visible.intersect(-global[0], -global[1],
                realSize.x - global[0], realSize.y - global[1])) return;
        try {
            nativeSnapshot = new JSONObject()
                    .put("width", webView.getWidth())
                    .put("height", webView.getHeight())
                    .put("visibleLeft", visible.left)
                    .put("visibleTop", visible.top)
                    .put("visibleWidth", visible.width())
                    .put("visibleHeight", visible.height())
                    .put("displayWidth", realSize.x)
                    .put("displayHeight", realSize.y)
                    .put("density", webView.getResources().getDisplayMetrics().density)
                    .toString();
        } catch (Exception ignored) {
        }
    }

    /**
     * Each of the listed query values is kept only if it parses as a finite number from 0 to 100
     * 000. Missing or bad ones are silently dropped, and the new string replaces the old one
     * entirely.
     */
    static void reportBrowser(Uri uri) {
        final StringBuilder out = new StringBuilder();
        for (final String key : new String[] { "layoutWidth", "layoutHeight", "visualWidth",
                "visualHeight", "dpr", "left", "top", "width", "height" }) {
            try {
                final double value = Double.parseDouble(uri.getQueryParameter(key));
                if (Double.isFinite(value) && value >= 0 && value <= 100_000)
                    out.append(key).append('=').append(value).append(' ');
            } catch (Exception ignored) {
            }
        }
        browserSnapshot = out.toString();
    }
}
