/*
 * Configures the main activity's window to draw edge-to-edge behind transparent status and
 * navigation bars, shows or hides those bars on request, and tracks the insets the content must
 * avoid. apply must run once for the MainActivity to install the inset listener and
 * keyboard-animation callback on the content root; until the first inset dispatch, getInsets
 * reports zeros. Each dispatch stores the bar-plus-cutout insets in static fields shared with
 * getInsets, converts them from pixels to density-independent units, and sends them to the web
 * layer through FoliaNativePlugin and to the native shell. Keyboard height is handled separately
 * as bottom padding on the content root.
 */
package io.github.gartarix.tingyu;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;

import io.github.gartarix.tingyu.chrome.BootSurfaceTint;
import io.github.gartarix.tingyu.chrome.ComposeChromeHost;
import io.github.gartarix.tingyu.chrome.InterfaceAppearance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Owns main-window system-bar visibility and transparent-bar insets. */
final class MainSystemBars {
    /**
     * Raw pixel insets from the most recent dispatch, compared against each new dispatch so
     * unchanged values are not re-emitted.
     */
    private static Insets latestSafe = Insets.NONE;
    /**
     * Pixels per density-independent unit, taken from the content root's display metrics; stays 1
     * until the listener first runs.
     */
    private static float density = 1f;
    /**
     * Volatile so a choice written on one thread is read by applyVisibility on another; stored so
     * apply can re-apply the last choice after reconfiguring the window.
     */
    private static volatile boolean systemBarsVisible = true;

    private MainSystemBars() {}

    /**
     * Divides the stored pixel insets by density, e.g. a 96 px top inset at density 3 is reported
     * as 32.0.
     */
    static JSObject getInsets() {
        JSObject insets = new JSObject();
        insets.put("top", latestSafe.top / density);
        insets.put("bottom", latestSafe.bottom / density);
        insets.put("left", latestSafe.left / density);
        insets.put("right", latestSafe.right / density);
        return insets;
    }

    /**
     * Calls from any other activity are ignored and leave the stored flag unchanged.
     */
    static void setVisible(Activity activity, boolean visible) {
        if (!(activity instanceof MainActivity)) return;
        systemBarsVisible = visible;
        applyVisibility(activity);
    }

    /**
     * Visible bars use the default behavior; hidden bars are set to reappear briefly on a swipe
     * and then hide again. Does nothing when the activity has no window.
     */
    private static void applyVisibility(Activity activity) {
        Window window = activity.getWindow();
        if (window == null) return;
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(window, window.getDecorView());
        if (systemBarsVisible) {
            controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_DEFAULT);
            controller.show(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        }
    }

    /**
     * Returns false without touching the window for any activity other than MainActivity, and true
     * otherwise, even when the content root is missing and no listeners are installed.
     */
    static boolean apply(Activity activity) {
        if (!(activity instanceof MainActivity)) return false;
        Window window = activity.getWindow();
        View content = window.getDecorView();

        // Draw edge-to-edge behind transparent system bars.
        WindowCompat.enableEdgeToEdge(window);
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            | WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
            window.setStatusBarContrastEnforced(false);
        }
        // SHORT_EDGES extends app content into display cutouts on the short
        // edges; the WebView and native chrome insets then reserve the space.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
        // Stable layout keeps the content in place while bars toggle, and the
        // layout flags let it extend behind the status and navigation bars.
        content.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        BootSurfaceTint.applyDecor(activity, content);
        // Clears any decor padding so the only offset applied to the content is the keyboard
        // padding set on the root below.
        content.setPadding(0, 0, 0, 0);
        InterfaceAppearance.applyBars(activity);
        // Re-applies the stored visibility choice after the window flags above are reset.
        applyVisibility(activity);

        View root = activity.findViewById(android.R.id.content);
        if (root != null) {
            ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
                int systemMask = WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout();
                // Ignoring visibility keeps the bar sizes in the safe area while the bars are
                // hidden, so the reserved space does not jump when setVisible toggles them.
                Insets safe = insets.getInsetsIgnoringVisibility(systemMask);
                float nextDensity = view.getResources().getDisplayMetrics().density;
                // A density change alone also re-emits, because the same pixel insets then map to
                // different reported values.
                if (!safe.equals(latestSafe) || MainSystemBars.density != nextDensity) {
                    latestSafe = safe;
                    MainSystemBars.density = nextDensity;
                    FoliaNativePlugin.emitMainWindowInsets(getInsets());
                }
                // The native shell may not exist yet; its insets are then skipped for this pass
                // and only delivered on a later dispatch.
                ComposeChromeHost host = ((MainActivity) activity).getNativeShell();
                if (host != null) {
                    host.setSafeInsets(safe.top / nextDensity,
                        safe.bottom / nextDensity);
                }

                // Keyboard is reported separately from the navigation-bar safe
                // insets and lifts the content through bottom padding.
                int ime = insets.isVisible(WindowInsetsCompat.Type.ime())
                    ? insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                    : 0;
                // Converted to density-independent units like the safe insets, e.g. 840 px at
                // density 2.625 gives 320.
                if (host != null) host.setImeInset(ime / nextDensity);
                // Skips setPadding when the keyboard height is unchanged, so repeated dispatches
                // do not request layout again.
                if (view.getPaddingBottom() != ime) {
                    view.setPadding(0, 0, 0, ime);
                }

                // Consume the handled insets so descendants do not apply a
                // second copy.
                return new WindowInsetsCompat.Builder(insets)
                    .setInsets(systemMask | WindowInsetsCompat.Type.ime(), Insets.NONE)
                    .build();
            });

            // Tracks running IME animations so the native shell knows when the
            // keyboard is moving.
            Set<WindowInsetsAnimationCompat> activeImeAnimations = new HashSet<>();
            // The set holds every IME animation that has been prepared but not ended, so the
            // running flag stays true until the last overlapping animation finishes.
            ViewCompat.setWindowInsetsAnimationCallback(
                root,
                new WindowInsetsAnimationCompat.Callback(
                    WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
                    @Override
                    public void onPrepare(WindowInsetsAnimationCompat animation) {
                        // Animations without the IME type are not tracked and do not change the
                        // running flag.
                        if ((animation.getTypeMask()
                            & WindowInsetsCompat.Type.ime()) != 0) {
                            activeImeAnimations.add(animation);
                            ComposeChromeHost host =
                                ((MainActivity) activity).getNativeShell();
                            if (host != null) host.setImeAnimationRunning(true);
                        }
                    }

                    @Override
                    public WindowInsetsCompat onProgress(
                        WindowInsetsCompat insets,
                        List<WindowInsetsAnimationCompat> runningAnimations) {
                        // Zeroes the same inset types the listener consumes, so descendants also
                        // see no bar, cutout or keyboard insets on each animation frame.
                        return new WindowInsetsCompat.Builder(insets)
                            .setInsets(
                                WindowInsetsCompat.Type.systemBars()
                                    | WindowInsetsCompat.Type.displayCutout()
                                    | WindowInsetsCompat.Type.ime(),
                                Insets.NONE)
                            .build();
                    }

                    @Override
                    public void onEnd(WindowInsetsAnimationCompat animation) {
                        // remove returns false for animations that were never added here, so
                        // non-IME animations leave the flag untouched.
                        if (activeImeAnimations.remove(animation)) {
                            ComposeChromeHost host =
                                ((MainActivity) activity).getNativeShell();
                            if (host != null) {
                                host.setImeAnimationRunning(!activeImeAnimations.isEmpty());
                            }
                        }
                    }
                });
            // Requests a dispatch now so the listener records the insets without waiting for the
            // next layout change.
            ViewCompat.requestApplyInsets(root);
        }
        return true;
    }
}
