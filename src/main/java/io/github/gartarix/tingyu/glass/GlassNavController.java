/*
 * Places a native frosted-glass navigation bar over the Capacitor WebView, positioned from layout
 * snapshots sent by the page. update validates a snapshot and attaches an overlay on first use or
 * when the mode changes. It then converts CSS pixels to view pixels to size and move the glass
 * surface, and rebuilds the buttons only when labels, selection or scale change. In "native" mode
 * the WebView is moved into a BlurTarget so a BlurView can sample it, while the other mode applies
 * system glass through reflection. hide drops the overlay but keeps that wrapper and the layout
 * listener, suspend pauses the effect until the next update, and destroy restores the WebView to
 * its original slot.
 */
package io.github.gartarix.tingyu.glass;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import eightbitlab.com.blurview.BlurTarget;
import eightbitlab.com.blurview.BlurView;

import java.util.function.IntConsumer;

final class GlassNavController {
  private final WebView web;
  private final IntConsumer navigate;
  private final XiaomiGlass xiaomi;
  private BlurTarget target;
  private ViewGroup.LayoutParams originalParams;
  private ViewGroup originalParent;
  private View.OnLayoutChangeListener layoutListener;
  private FrameLayout overlay;
  private FrameLayout surface;
  /**
   * Position of the WebView in its first parent, reused when the wrapper is inserted and when the
   * WebView is put back.
   */
  private int originalIndex;
  private String mode = "";
  /**
   * Last labels, selection and scale that built the buttons; empty forces a rebuild.
   */
  private String signature = "";
  private String failure = "";
  /**
   * Set by suspend so the next update turns the blur or system glass back on before showing.
   */
  private boolean suspended;
  private long updates;

  GlassNavController(WebView web, IntConsumer navigate) {
    this.web = web;
    this.navigate = navigate;
    xiaomi = new XiaomiGlass(web.getContext());
  }

  /**
   * "native" reports only the OS level (API 31 or newer), and detail prefers the last attach
   * failure over the helper's own message.
   */
  JSObject status() {
    JSObject value = new JSObject();
    value.put("native", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
    value.put("xiaomi", xiaomi.available());
    value.put("detail", failure.isEmpty() ? xiaomi.detail : failure);
    value.put("active", mode);
    value.put("updates", updates);
    return value;
  }

  JSObject update(JSObject snapshot) throws Exception {
    // A disabled snapshot or "web" mode hides without error, letting the page fall back to its own
    // bar.
    if (!snapshot.optBoolean("enabled") || "web".equals(snapshot.optString("mode"))) {
      hide();
      return status();
    }
    String next = snapshot.optString("mode");
    if (!"native".equals(next) && !"xiaomi".equals(next)) {
      throw new IllegalArgumentException("Unknown glass mode");
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      throw new IllegalStateException("Native experiment needs Android 12+");
    }
    if ("xiaomi".equals(next) && !xiaomi.available()) {
      throw new IllegalStateException(xiaomi.detail);
    }
    // CSS-to-view factor: a WebView 1080 px wide with viewportWidth 360 gives 3.0. A missing
    // viewportWidth defaults to 1, so 1080 fails the upper bound, and 0 yields infinity, which
    // fails the finite check.
    float scale =
        (float) web.getWidth() / (float) snapshot.optDouble("viewportWidth", 1d);
    if (!Float.isFinite(scale) || scale <= 0 || scale > 10) {
      throw new IllegalArgumentException("Invalid viewport");
    }
    // A mode change tears the old surface down first because the two modes need different surface
    // types; the same mode reuses it.
    if (!next.equals(mode)) {
      hide();
      attach(next, scale);
    }
    // The surface is offset by the screen-space gap between the WebView and the overlay, so it
    // lines up with page content even when their origins differ; left 16 at scale 3 adds 48 px.
    int[] webOrigin = new int[2];
    int[] overlayOrigin = new int[2];
    web.getLocationOnScreen(webOrigin);
    overlay.getLocationOnScreen(overlayOrigin);
    // Sizes are at least 1 px; a width of 328 at scale 3 becomes 984.
    int width = Math.max(1, Math.round((float) snapshot.optDouble("width") * scale));
    int height = Math.max(1, Math.round((float) snapshot.optDouble("height") * scale));
    ViewGroup.LayoutParams params = surface.getLayoutParams();
    // New params are set only on a size change, sparing a relayout on every update.
    if (params.width != width || params.height != height) {
      surface.setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }
    surface.setTranslationX(
        webOrigin[0] - overlayOrigin[0] + (float) snapshot.optDouble("left") * scale);
    surface.setTranslationY(
        webOrigin[1] - overlayOrigin[1] + (float) snapshot.optDouble("top") * scale);
    // Alpha is clamped to 0..1 and defaults to fully opaque.
    surface.setAlpha(Math.max(0, Math.min(1, (float) snapshot.optDouble("alpha", 1d))));
    if (suspended) {
      if (surface instanceof BlurView blur) {
        blur.setBlurEnabled(true);
        blur.setBlurAutoUpdate(true);
      } else {
        xiaomi.apply(surface, scale);
      }
      suspended = false;
    }
    overlay.setVisibility(View.VISIBLE);
    surface.setVisibility(View.VISIBLE);
    // labels is required: optJSONArray gives null when it is absent, so toString throws here and
    // the whole update fails.
    JSArray labels = new JSArray(snapshot.optJSONArray("labels").toString());
    // With labels ["A","B"], selected 1 and scale 3.0, this gives ["A","B"]:1:3.0.
    String nextSignature = labels + ":" + snapshot.optInt("selected", -1) + ":" + scale;
    if (!signature.equals(nextSignature)) {
      signature = nextSignature;
      GlassNavSurface.buttons(
          web.getContext(),
          surface,
          scale,
          labels,
          snapshot.optInt("selected", -1),
          navigate
      );
    }
    // Counted only after a complete update, which also clears any earlier failure text.
    updates++;
    failure = "";
    return status();
  }

  /**
   * The first call records the parent, index and params and installs the layout listener once;
   * later calls and hide leave them in place.
   */
  private void attach(String next, float scale) throws Exception {
    if (originalParent == null) {
      originalParent = (ViewGroup) web.getParent();
      originalIndex = originalParent.indexOfChild(web);
      originalParams = web.getLayoutParams();
      // Compose's AndroidView holder lays out only the WebView: the wrapper and overlay added beside it take its frame.
      layoutListener = (v, l, t, r, b, ol, ot, or, ob) -> {
        for (View child : new View[] {target, overlay}) {
          // Skips a child that is null or no longer in this parent, such as an overlay already
          // removed by hide.
          if (child == null || child.getParent() != v) continue;
          child.measure(View.MeasureSpec.makeMeasureSpec(r - l, View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(b - t, View.MeasureSpec.EXACTLY));
          child.layout(0, 0, r - l, b - t);
        }
      };
      originalParent.addOnLayoutChangeListener(layoutListener);
    }
    // The BlurTarget is created once and keeps wrapping the WebView until destroy, including while
    // the other mode is active.
    if ("native".equals(next) && target == null) {
      target = new BlurTarget(web.getContext());
      originalParent.removeView(web);
      target.addView(web, new FrameLayout.LayoutParams(-1, -1));
      // The wrapper takes the WebView's index and params, so the parent's order and layout stay
      // unchanged.
      originalParent.addView(target, originalIndex, originalParams);
    }
    overlay = new FrameLayout(web.getContext());
    // Appended last so the overlay draws above the WebView or its wrapper.
    originalParent.addView(overlay, new ViewGroup.LayoutParams(-1, -1));
    surface = "native".equals(next) ? new BlurView(web.getContext()) : new FrameLayout(web.getContext());
    GlassNavSurface.decorate(surface, scale);
    // Starts at 1×1; update sets the real size and position.
    overlay.addView(surface, new FrameLayout.LayoutParams(1, 1));
    try {
      if (surface instanceof BlurView blur) {
        // Blur radius follows the same scale, e.g. 30 at scale 3.
        blur.setupWith(target, 4, false).setBlurRadius(10 * scale);
      } else {
        xiaomi.apply(surface, scale);
      }
      // mode is set only on success, so after a failure it stays empty and the next update tries
      // to attach again.
      mode = next;
    } catch (Exception error) {
      failure = error.toString();
      hide();
      throw error;
    }
  }

  /**
   * Also clears signature and suspended, so a later attach rebuilds the buttons on a fresh
   * surface.
   */
  void hide() {
    if (surface instanceof BlurView blur) {
      blur.setBlurAutoUpdate(false);
      blur.setBlurEnabled(false);
    } else if (surface != null) {
      xiaomi.clear(surface);
    }
    if (overlay != null && overlay.getParent() instanceof ViewGroup group) {
      group.removeView(overlay);
    }
    overlay = null;
    surface = null;
    mode = "";
    signature = "";
    suspended = false;
  }

  /**
   * Keeps the overlay and surface but hides them; update makes them visible again.
   */
  void suspend() {
    if (surface instanceof BlurView blur) blur.setBlurAutoUpdate(false);
    else if (surface != null) xiaomi.clear(surface);
    if (overlay != null) overlay.setVisibility(View.INVISIBLE);
    suspended = true;
  }

  void destroy() {
    hide();
    if (target != null && web.getParent() == target) {
      target.removeView(web);
      originalParent.removeView(target);
      // The index is capped at the child count so re-adding cannot go out of range if the parent
      // has fewer children now.
      originalParent.addView(web, Math.min(originalIndex, originalParent.getChildCount()), originalParams);
    }
    if (originalParent != null && layoutListener != null) {
      originalParent.removeOnLayoutChangeListener(layoutListener);
    }
    layoutListener = null;
    originalParent = null;
    target = null;
    overlay = null;
    surface = null;
    mode = "";
    signature = "";
  }
}
