/*
 * Hooks the MIUI MAML view class to collect instances shown on non-default displays, then reports
 * on them and picks one that can host this app's music card. install must run first: it resolves
 * the MamlView class and adds lifecycle hooks. Those hooks feed observe, which records each view
 * in a weak map and fires the changed callback, while the pause-related hooks forward state to
 * paused. inspect can also walk a view tree to find more instances, then builds a diagnostic
 * snapshot. ownCard scans the same map for a slot whose music_control element holds this app's
 * session and passes the policy checks.
 */
package io.github.gartarix.tingyu;

import android.media.session.MediaController;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class RearMamlProbe {
    /**
     * Optional listener set by callers; invoked after a MAML view is initialized, attached or
     * resumed, and when an observed view first gets a non-empty layout.
     */
    static Consumer<View> changed;
    /**
     * Optional listener for lifecycle events: the flag is true for onPause and
     * onDetachedFromWindow and false for onResume.
     */
    static BiConsumer<View, Boolean> paused;
    private static final String MAML = "com.miui.maml.component.MamlView";
    /**
     * Views seen so far; weak keys let discarded views be collected, and the Boolean value is only
     * a placeholder.
     */
    private static final WeakHashMap<View, Boolean> candidates = new WeakHashMap<>();
    /**
     * Resolved MamlView class; stays null if install failed, which turns off the class test during
     * the inspect tree walk.
     */
    private static Class<?> maml;
    /**
     * observed counts views registered by observe; scans limits tree walks to the first eight
     * inspect calls.
     */
    private static int observed, scans;
    private static String status = "MAML probe not installed";
    /**
     * Last diagnostic built by inspect; volatile so inspectLatest on another thread reads a
     * complete value.
     */
    private static volatile String snapshot = "MAML runtime not inspected";
    private RearMamlProbe() {}

    /**
     * The two extra findClass calls only confirm the classes exist; if any lookup fails, no hook
     * is added and status records the exception type.
     */
    static void install(ClassLoader loader) {
        try {
            maml = XposedHelpers.findClass(MAML, loader);
            XposedHelpers.findClass("com.miui.maml.ScreenElementRoot", loader);
            XposedHelpers.findClass("com.miui.maml.elements.MusicControlScreenElement", loader);
            int hooks = 0;
            for (String method : new String[]{"initMamlview", "onAttachedToWindow", "onResume"}) {
                // hookAllMethods returns the set of hooked overloads, so hooks totals overloads
                // across the three names, e.g. 1 + 1 + 1 = 3 when each name has one.
                hooks += XposedBridge.hookAllMethods(maml, method, new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        // Calls that threw are skipped so a view whose setup failed is not
                        // recorded.
                        if (param.hasThrowable() || !(param.thisObject instanceof View view)) return;
                        observe(view);
                        if (changed != null) changed.accept(view);
                    }
                }).size();
            }
            for (String method : new String[]{"onPause", "onResume", "onDetachedFromWindow"}) {
                XposedBridge.hookAllMethods(maml, method, new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        // onResume is hooked by both loops; here the flag is false only for it, so
                        // paused receives true for the other two events.
                        if (param.thisObject instanceof View view && paused != null)
                            paused.accept(view, !"onResume".equals(method));
                    }
                });
            }
            status = "MAML classes loaded; lifecycleHooks=" + hooks + "; runtime music instance not verified";
        } catch (Throwable error) {
            status = "MAML capability unavailable: " + error.getClass().getSimpleName();
        }
        XposedBridge.log("Tingyu MAML probe: " + status);
    }

    /**
     * Registers a view at most once, and only while it is on a display whose id is above 0, the
     * default display. The layout listener fires changed only on the change from an empty bound to
     * a non-empty one, e.g. from 0x0 to 400x300, not on later resizes.
     */
    private static void observe(View view) {
        if (view.getDisplay() == null || view.getDisplay().getDisplayId() <= 0 || candidates.containsKey(view)) return;
        observed++;
        view.addOnLayoutChangeListener((target, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right > left && bottom > top && (oldRight <= oldLeft || oldBottom <= oldTop) && changed != null)
                changed.accept(target);
        });
        candidates.put(view, Boolean.TRUE);
    }

    /**
     * Breadth-first walk from ui over at most 512 views; the list serves as the queue and is read
     * by index rather than emptied.
     */
    static String inspect(View ui) {
        if (ui != null && scans++ < 8) {
            ArrayList<View> queue = new ArrayList<>();
            queue.add(ui);
            // The index bound and the size check on children both stop at 512, so views beyond
            // that many queued entries are never examined.
            for (int index = 0; index < queue.size() && index < 512; index++) {
                View view = queue.get(index);
                if (maml != null && maml.isInstance(view)) observe(view);
                if (view instanceof ViewGroup group)
                    for (int child = 0; child < group.getChildCount() && queue.size() < 512; child++)
                        queue.add(group.getChildAt(child));
            }
        }
        // Counts only views still attached to a non-default display; latest is overwritten per
        // view, so it describes the last view examined.
        int attached = 0, music = 0, own = 0, otherMedia = 0, unknown = 0;
        String latest = "no MAML music_control instance observed";
        // Iterates over a copy of the keys so the weak map is not walked directly while entries
        // may be added or cleared.
        for (View view : new ArrayList<>(candidates.keySet())) {
            if (!view.isAttachedToWindow() || view.getDisplay() == null || view.getDisplay().getDisplayId() <= 0) continue;
            attached++;
            try {
                // A view whose mRoot is still null counts as attached but not as music.
                Object root = XposedHelpers.getObjectField(view, "mRoot");
                if (root == null) { latest = "MAML root not initialized"; continue; }
                Object element = XposedHelpers.callMethod(root, "findElement", "music_control");
                if (element == null) { latest = "MAML exists but music_control absent"; continue; }
                if (!element.getClass().getName().equals("com.miui.maml.elements.MusicControlScreenElement")) {
                    latest = "music_control has unexpected type"; continue;
                }
                music++;
                Object controller = XposedHelpers.getObjectField(element, "mMusicController");
                // With no controller or no media session, packageName stays null and the view
                // counts as unknown.
                Object media = controller == null ? null : XposedHelpers.callMethod(controller, "getMediaController");
                String packageName = media instanceof MediaController session
                        ? session.getPackageName() : null;
                if (RearNativeCardPolicy.ownMedia(packageName)) own++;
                else if (packageName == null) unknown++;
                else otherMedia++;
                // missingRestore lists the zero-argument root methods that RearNativeCardOwner
                // calls to pause and resume the card; an empty string means all are present.
                String missing = missingRestore(root);
                latest = RearNativeCardPolicy.blocker(true, packageName, missing.isEmpty())
                        + "; display=" + view.getDisplay().getDisplayId()
                        + ", size=" + view.getWidth() + "x" + view.getHeight()
                        + ", shown=" + view.isShown();
                if (!missing.isEmpty()) latest += "; missing=" + missing;
                // Stops at the first card with this app's media so that latest describes it; views
                // after it are not counted.
                if (own > 0) break;
            } catch (Throwable error) {
                // A reflection failure only replaces latest; the loop continues with the next
                // view.
                latest = "MAML inspection failed: " + error.getClass().getSimpleName();
            }
        }
        snapshot = status + "; observed=" + observed + ", attached=" + attached
                + ", music=" + music + ", own=" + own + ", other=" + otherMedia
                + ", unknown=" + unknown + "; " + latest
                + "; systemSlot=" + RearSystemCardBinding.evidence;
        return snapshot;
    }

    /**
     * Defaults to the visible check, the stricter mount rule.
     */
    static RearNativeCardOwner ownCard(int targetDisplayId) { return ownCard(targetDisplayId, true); }

    /**
     * Returns the first observed FrameLayout slot on a non-default display that holds a
     * MusicControlScreenElement with every restore method, resolves to a system card binding, and
     * has a selected controller passing mayMount or mayPrepare. Any exception skips that view, and
     * null means none qualified.
     */
    static RearNativeCardOwner ownCard(int targetDisplayId, boolean requireVisible) {
        for (View view : new ArrayList<>(candidates.keySet())) {
            try {
                if (!(view instanceof FrameLayout slot) || !view.isAttachedToWindow()
                        || (requireVisible && !view.isShown()) || view.getDisplay() == null
                        || view.getDisplay().getDisplayId() <= 0) continue;
                Object root = XposedHelpers.getObjectField(view, "mRoot");
                Object element = root == null ? null
                        : XposedHelpers.callMethod(root, "findElement", "music_control");
                if (element == null || !element.getClass().getName().equals(
                        "com.miui.maml.elements.MusicControlScreenElement")
                        || !missingRestore(root).isEmpty()) continue;
                RearSystemCardBinding binding = RearSystemCardBinding.resolve(slot, requireVisible);
                if (binding == null) continue;
                RearNativeCardOwner owner =
                        new RearNativeCardOwner(slot, root, element, binding);
                MediaController selected = owner.selected();
                if (selected == null) continue;
                String mediaPackage;
                boolean attached, shown;
                int displayId, width, height;
                if (requireVisible) {
                    mediaPackage = selected.getPackageName();
                    attached = view.isAttachedToWindow();
                    shown = view.isShown();
                    displayId = view.getDisplay().getDisplayId();
                    width = view.getWidth();
                    height = view.getHeight();
                } else {
                    mediaPackage = selected.getPackageName();
                    attached = view.isAttachedToWindow();
                    shown = true;
                    displayId = view.getDisplay().getDisplayId();
                    width = view.getWidth();
                    height = view.getHeight();
                }
                // mayMount adds the shown test to mayPrepare; a target id of 0 or less accepts any
                // non-default display.
                if (requireVisible && RearNativeCardPolicy.mayMount(mediaPackage, attached,
                        shown, displayId, targetDisplayId, width, height)) return owner;
                if (!requireVisible && RearNativeCardPolicy.mayPrepare(mediaPackage, attached,
                        displayId, targetDisplayId, width, height)) return owner;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Prefixes the install status to the last snapshot; before any inspect call the snapshot is
     * the not-inspected placeholder.
     */
    static String inspectLatest() { return status + "; " + snapshot; }

    /**
     * Walks the root's class and each superclass using declared methods, so private and inherited
     * methods count. Returns each missing name followed by a comma, e.g.
     * "selfResume,requestUpdate,", or an empty string when all are present.
     */
    private static String missingRestore(Object root) {
        StringBuilder missing = new StringBuilder();
        for (String method : new String[]{"selfPause", "detachFromVsync", "attachToVsync",
                "selfResume", "requestUpdate"}) {
            boolean found = false;
            for (Class<?> type = root.getClass(); type != null; type = type.getSuperclass())
                for (Method candidate : type.getDeclaredMethods())
                    if (candidate.getName().equals(method) && candidate.getParameterCount() == 0) found = true;
            if (!found) missing.append(method).append(',');
        }
        return missing.toString();
    }
}
