/*
 * Finds and re-checks the system panel slot that hosts a given content frame, using reflection
 * against a profile for the installed host package. install() hooks each verified profile's bind
 * method so that the static changed callback runs after every rebind. resolve() walks from the
 * content up to the panel, picks the holder whose widget points back at the content, and builds a
 * binding. snapshot() later re-reads the same panel, holder and widget fields to judge whether the
 * binding still holds. The static evidence string records the latest diagnostic outcome from all
 * three paths.
 */
package io.github.gartarix.tingyu;

import android.content.pm.PackageInfo;
import android.media.session.MediaController;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class RearSystemCardBinding {
    static final String PANEL = "com.xiaomi.subscreencenter.SmartAssistantPanel";
    /**
     * Runs after each normally completed call to a hooked bind method. While it is null, the hooks
     * do nothing.
     */
    static Runnable changed;
    /**
     * Overwritten by install, resolve and snapshot from whichever thread calls them, so it holds
     * only the most recent outcome.
     */
    static volatile String evidence = "system slot not inspected";
    static boolean unsupportedVersion;

    private final View panel;
    private final Object holder;
    private final Object widget;
    private final FrameLayout slot;
    private final FrameLayout content;
    private final RearSystemCardProfile profile;

    private RearSystemCardBinding(View panel, Object holder, Object widget, FrameLayout slot,
                                  FrameLayout content, RearSystemCardProfile profile) {
        this.panel = panel;
        this.holder = holder;
        this.widget = widget;
        this.slot = slot;
        this.content = content;
        this.profile = profile;
    }

    static void install(ClassLoader loader) {
        try {
            // Several profiles can name the same panel class and bind method, and so resolve to
            // the same Method. The set makes sure each such method is hooked only once.
            Set<Method> bindMethods = new HashSet<>();
            for (RearSystemCardProfile profile : RearSystemCardCapabilities.verified(loader)) {
                try {
                    Method method = XposedHelpers.findClass(profile.panelClass, loader)
                            .getDeclaredMethod(profile.bindMethod, profile.parameters());
                    if (method.getReturnType() != void.class || !bindMethods.add(method)) continue;
                    XposedBridge.hookMethod(method, new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            // The callback is skipped when the original bind call threw.
                            if (!param.hasThrowable() && changed != null) changed.run();
                        }
                    });
                } catch (NoSuchMethodException ignored) {
                    // A profile without the bind method contributes no hook.
                }
            }
            // The count is the number of distinct methods that were hooked, not the number of
            // verified profiles.
            evidence = "system slot binding observers=" + bindMethods.size() + "; runtime profile and association pending";
        } catch (Throwable error) {
            evidence = "system slot observer unavailable: " + error.getClass().getSimpleName();
        }
    }

    static RearSystemCardBinding resolve(FrameLayout content) {
        // Requires the entry to be the visible centre slot.
        return resolve(content, true);
    }

    /**
     * Returns null on any mismatch or failure; every exit except a failed visibility check leaves
     * a reason in evidence. With requireVisible false, the binding only has to be associated, not
     * centred on an active panel.
     */
    static RearSystemCardBinding resolve(FrameLayout content, boolean requireVisible) {
        try {
            PackageInfo info = content.getContext().getPackageManager()
                    .getPackageInfo("com.xiaomi.subscreencenter", 0);
            long version = info.getLongVersionCode();
            // Picks the exact-version profile if it is verified, otherwise the single verified
            // profile. Zero or several candidates give null.
            RearSystemCardProfile profile = RearSystemCardProfile.choose(version,
                    RearSystemCardCapabilities.verified(content.getClass().getClassLoader()));
            unsupportedVersion = profile == null;
            if (profile == null) {
                evidence = "unsupported or ambiguous system slot capabilities versionCode=" + version
                        + ", versionName=" + info.versionName + "; " + RearSystemCardCapabilities.evidence;
                return null;
            }
            View panel = null;
            ViewParent parent = content.getParent();
            // Looks at no more than 16 ancestors. The class name must match exactly, so a subclass
            // of the panel is not accepted.
            for (int depth = 0; parent instanceof View && depth < 16; depth++, parent = parent.getParent()) {
                if (profile.panelClass.equals(parent.getClass().getName())) {
                    panel = (View) parent;
                    break;
                }
            }
            if (panel == null) {
                evidence = "MAML has no verified native panel ancestor; " + parents(content);
                return null;
            }
            Method bind = panel.getClass().getDeclaredMethod(profile.bindMethod, profile.parameters());
            if (bind.getReturnType() != void.class) throw new IllegalStateException("profile binding signature mismatch");
            Object holdersValue = XposedHelpers.getObjectField(panel, profile.holdersField);
            // The holder list must have exactly three entries. Snapshot later treats index 1 as
            // the centre.
            if (!(holdersValue instanceof List) || ((List<?>) holdersValue).size() != 3) {
                evidence = "system holder profile mismatch";
                return null;
            }
            List<?> holders = (List<?>) holdersValue;
            for (Object boundHolder : holders) {
                Object boundWidget = XposedHelpers.getObjectField(boundHolder, profile.holderWidgetField);
                // Holders are matched by identity: the widget's field n must be this very content
                // object.
                if (boundWidget == null || XposedHelpers.getObjectField(boundWidget, "n") != content) continue;
                if (!profile.matchesTypes(boundHolder.getClass(), boundWidget.getClass())) {
                    evidence = "system holder/widget types do not match profile=" + profile.version;
                    return null;
                }
                Object slotValue = XposedHelpers.getObjectField(boundHolder, profile.holderSlotField);
                // The slot has to be a FrameLayout and must be both the content's real parent and
                // the object held in the widget's field p.
                if (!(slotValue instanceof FrameLayout) || content.getParent() != slotValue
                        || XposedHelpers.getObjectField(boundWidget, "p") != slotValue) {
                    evidence = "system slot/content parent mismatch";
                    return null;
                }
                RearSystemCardBinding binding = new RearSystemCardBinding(
                        panel, boundHolder, boundWidget, (FrameLayout) slotValue, content, profile);
                // When this check fails, the method returns null without writing to evidence here;
                // snapshot may already have written a reason.
                if (!(requireVisible ? binding.current() : binding.associated())) return null;
                evidence = "system music entry verified; version=" + version + "; profile=" + profile.version
                        + "; match=" + (version == profile.version ? "exact-and-structural" : "structural")
                        + "; panel=" + profile.panelClass
                        + "; bind=" + profile.bindMethod
                        + "; visibleRequired=" + requireVisible
                        + "; centerSlot=" + (requireVisible ? "1" : "prepared-only") + "; selected=Tingyu; native parent and outline retained; " + parents(content);
                return binding;
            }
            // Reached when the list has three holders but none of their widgets refers to this
            // content.
            evidence = "MAML not bound to a system holder (binding pending or another scene)";
            return null;
        } catch (Throwable error) {
            evidence = "system slot inspection failed: " + error.getClass().getSimpleName();
            return null;
        }
    }

    boolean current() {
        return snapshot().current();
    }

    boolean associated() {
        return snapshot().associated;
    }

    /**
     * Re-reads the live panel state on every call; nothing is cached between calls. Any reflection
     * or cast failure is caught and yields an all-false State.
     */
    State snapshot() {
        try {
            List<?> holders = (List<?>) XposedHelpers.getObjectField(panel, profile.holdersField);
            boolean active = false;
            // Identity membership: the holder only has to still be present somewhere in the list.
            for (Object current : holders) if (current == holder) active = true;
            // Centre means the holder sits at index 1 of exactly three holders.
            boolean center = holders.size() == 3 && holders.get(1) == holder;
            Bundle data = (Bundle) XposedHelpers.getObjectField(widget, "i");
            Bundle mediaData = data == null ? null : data.getBundle("media_data");
            String mediaPackage = mediaData == null ? null : mediaData.getString("packageName");
            String widgetPackage = data == null ? null : data.getString("package_name");
            String owner = data == null ? null : data.getString("business");
            String creator = data == null ? null : data.getString("creator_package");
            boolean panelActive = XposedHelpers.getBooleanField(panel, profile.activeField);
            // Repeats the structural checks from resolve, so the result turns false once the panel
            // rebinds this holder to another widget or reparents the content.
            boolean bound = active && holders.size() == 3
                    && profile.matchesTypes(holder.getClass(), widget.getClass())
                    && content.getParent() == slot
                    && XposedHelpers.getObjectField(holder, profile.holderWidgetField) == widget
                    && XposedHelpers.getObjectField(widget, "n") == content
                    && XposedHelpers.getObjectField(widget, "p") == slot;
            // Associated and centre are passed as true, so eligibility rests on the bundle strings
            // and bound. Centre and panel activity count only through State.current().
            boolean eligible = RearSystemCardPolicy.eligible(
                    widgetPackage, owner, creator, mediaPackage, true, true, bound);
            if (!eligible)
                evidence = "system slot identity invalid: center=" + center
                        + ", active=" + panelActive + ", bound=" + bound;
            return new State(eligible, center, panelActive, bound);
        } catch (Throwable error) {
            evidence = "system slot revalidation failed: " + error.getClass().getSimpleName();
            return new State(false, false, false, false);
        }
    }

    /**
     * Follows the MAML root to its music_control element and returns the media controller's
     * package. It returns null when any link is missing or the element has a different class.
     */
    private String selectedPackage() {
        Object root = XposedHelpers.getObjectField(content, "mRoot");
        Object element = root == null ? null : XposedHelpers.callMethod(root, "findElement", "music_control");
        if (element != null && "com.miui.maml.elements.MusicControlScreenElement".equals(element.getClass().getName())) {
            Object controller = XposedHelpers.getObjectField(element, "mMusicController");
            Object controlled = controller == null ? null : XposedHelpers.callMethod(controller, "getMediaController");
            if (controlled instanceof MediaController) return ((MediaController) controlled).getPackageName();
        }
        return null;
    }

    /**
     * Reduces a value to absent, expected or other.
     */
    private static String label(String value, String expected) {
        if (value == null) return "absent";
        return expected.equals(value) ? "expected" : "other";
    }

    /**
     * Describes at most eight views, starting with the given view and walking up its parents, with
     * size, alpha and outline clipping for each.
     */
    private static String parents(View view) {
        StringBuilder out = new StringBuilder("parents=");
        for (int depth = 0; view != null && depth < 8; depth++) {
            if (depth > 0) out.append(" -> ");
            out.append(view.getClass().getName())
                    .append('[')
                    .append(view.getWidth())
                    .append('x')
                    .append(view.getHeight())
                    .append(",alpha=")
                    .append(view.getAlpha())
                    .append(",clipOutline=")
                    .append(view.getClipToOutline())
                    .append(']');
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return out.toString();
    }

    /**
     * Holds one snapshot's results. associated carries the policy eligibility, not just a
     * structural link.
     */
    static final class State {
        final boolean associated;
        final boolean center;
        final boolean active;
        final boolean bound;

        State(boolean associated, boolean center, boolean active, boolean bound) {
            this.associated = associated;
            this.center = center;
            this.active = active;
            this.bound = bound;
        }

        /**
         * True only when the slot is eligible, the holder is at the centre and the panel's active
         * flag is set.
         */
        boolean current() {
            return associated && center && active;
        }
    }
}
