/*
 * Hooks the host's assistant card manager and its data service through Xposed so that a later
 * inspection can read live manager state. install tries each verified RearSystemCardProfile: it
 * resolves four manager methods and checks they return void, then hooks the constructors and those
 * methods to remember the latest instance and its profile, and hooks the service's data method to
 * keep a top-media summary. inspect reads the remembered manager by reflection, rechecks the
 * profile against the installed host version, and reports whether the own music entry is
 * registered and selected. changed runs after each captured update.
 */
package io.github.gartarix.tingyu;

import android.content.Context;
import android.os.Bundle;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/** Observes the host's native assistant music card across ROM-specific mappings. */
final class RearAssistantMusic {
    /**
     * Result of inspect: registered and selected drive behaviour, detail is a diagnostic string
     * built from the fields read.
     */
    static final class State {
        final boolean registered;
        final boolean selected;
        final String detail;

        State(boolean registered, boolean selected, String detail) {
            this.registered = registered;
            this.selected = selected;
            this.detail = detail;
        }
    }

    /**
     * Held weakly so remembering the last hooked manager does not keep it alive; inspect treats a
     * cleared reference as not observed.
     */
    private static WeakReference<Object> manager = new WeakReference<>(null);
    private static RearSystemCardProfile mapping;
    /**
     * Per-profile outcome text from install, shown by inspect while no manager has been observed.
     */
    private static String installation = "not installed";
    /**
     * Host version code, read once on the first inspection that gets past the manager check; -1
     * means not read yet.
     */
    private static long hostVersion = -1L;
    private static volatile String topMedia = "topMedia=not-observed";
    /**
     * Optional notifier run from the hooks; when null, updates are recorded silently.
     */
    static Runnable changed;

    private RearAssistantMusic() {
    }

    static void install(ClassLoader loader) {
        StringBuilder status = new StringBuilder();
        // Profiles are tried independently: a failure appends "managerClass=ExceptionName; " and
        // the loop moves on, so one bad mapping does not stop the others from being hooked.
        for (RearSystemCardProfile profile : RearSystemCardCapabilities.verified(loader)) {
            try {
                Class<?> type = XposedHelpers.findClass(profile.managerClass, loader);
                Method update = type.getDeclaredMethod(profile.updateMethod, java.lang.String.class, Bundle.class);
                Method collapse = type.getDeclaredMethod(profile.collapseMethod, boolean.class);
                Method expand = type.getDeclaredMethod(profile.expandMethod);
                Method remove = type.getDeclaredMethod(profile.removeMethod);
                // Methods that match by name and parameters but return something else are treated
                // as a different mapping and left unhooked.
                if (update.getReturnType() != void.class || collapse.getReturnType() != void.class
                        || expand.getReturnType() != void.class || remove.getReturnType() != void.class) {
                    throw new IllegalStateException("manager signature mismatch");
                }
                // One hook instance serves the constructors and all four methods; after any call
                // that finishes without throwing, its receiver becomes the remembered manager, so
                // the most recently used instance wins.
                XC_MethodHook hook = new XC_MethodHook() {
                    protected void afterHookedMethod(MethodHookParam param) {
                        if (!param.hasThrowable()) {
                            manager = new WeakReference<>(param.thisObject);
                            mapping = profile;
                            if (changed != null) changed.run();
                        }
                    }
                };
                XposedBridge.hookAllConstructors(type, hook);
                for (Method method : new Method[]{update, collapse, expand, remove}) XposedBridge.hookMethod(method, hook);
                Class<?> service = XposedHelpers.findClass(profile.serviceClass, loader);
                Method changedData = service.getDeclaredMethod(profile.serviceMethod,
                        java.lang.String.class, Bundle.class);
                // Runs before the host handles the data; only the "mediaData" key is summarised, a
                // null bundle gives "topMedia=empty", and the package is marked own or other
                // through RearNativeCardPolicy.ownMedia.
                XposedBridge.hookMethod(changedData, new XC_MethodHook() {
                    protected void beforeHookedMethod(MethodHookParam param) {
                        if (!"mediaData".equals(param.args[0])) return;
                        Bundle data = (Bundle) param.args[1];
                        topMedia = data == null ? "topMedia=empty"
                                : "topMedia=" + (RearNativeCardPolicy.ownMedia(data.getString("packageName")) ? "own" : "other")
                                + ", active=" + data.getBoolean("active", false)
                                + ", playing=" + data.getBoolean("isPlaying", false);
                        if (changed != null) changed.run();
                    }
                });
                status.append(profile.managerClass).append(" observed; ");
            } catch (Throwable t) {
                status.append(profile.managerClass).append('=').append(t.getClass().getSimpleName()).append("; ");
            }
        }
        installation = status.toString();
    }

    static State inspect(Context context) {
        Object target = manager.get();
        RearSystemCardProfile profile = mapping;
        // Nothing hooked yet: report unregistered, with install status and top media so the cause
        // is visible.
        if (target == null || profile == null) {
            return new State(false, false, "assistant manager not observed; " + installation + "; " + topMedia);
        }
        try {
            // A missing host package throws here and ends in the catch below as a failed
            // inspection.
            if (hostVersion < 0L) hostVersion = context.getPackageManager()
                    .getPackageInfo("com.xiaomi.subscreencenter", 0).getLongVersionCode();
            // The profile is chosen again from the manager's own class loader and compared by
            // identity; if the choice differs from the profile that hooked the manager, nothing is
            // reported as registered or selected.
            if (RearSystemCardProfile.choose(hostVersion,
                    RearSystemCardCapabilities.verified(target.getClass().getClassLoader())) != profile) {
                return new State(false, false, "assistant ROM capabilities ambiguous or changed="
                        + hostVersion);
            }
            // A missing key or any value other than TRUE counts as the music switch being off.
            Map<?, ?> switches = (Map<?, ?>) XposedHelpers.getObjectField(target, profile.switchesField);
            boolean musicAllowed = Boolean.TRUE.equals(switches.get("com.music.service"));
            List<?> entries = (List<?>) XposedHelpers.getObjectField(target, "a");
            Bundle music = null;
            int index = -1;
            int size;
            // The list is scanned while holding its lock, over at most 256 entries, stopping at
            // the first music entry; index stays -1 when none is found.
            synchronized (entries) {
                size = entries.size();
                for (int i = 0, count = Math.min(size, 256); i < count; i++) {
                    Object entry = entries.get(i);
                    if ("unified.music:music_media".equals(XposedHelpers.getObjectField(entry, "a"))) {
                        music = (Bundle) XposedHelpers.getObjectField(entry, profile.entryDataField);
                        index = i;
                        break;
                    }
                }
            }
            Bundle media = music == null ? null : music.getBundle("media_data");
            // Registration needs the music entry and RearSystemCardPolicy.registered to accept its
            // package, business, creator and media package together with the switch.
            boolean registered = music != null && RearSystemCardPolicy.registered(music.getString("package_name"),
                    music.getString("business"), music.getString("creator_package"),
                    media == null ? null : media.getString("packageName"), musicAllowed);
            boolean expanded = XposedHelpers.getBooleanField(target, "f");
            int active = XposedHelpers.getIntField(target, "d");
            // Selected only when the expanded card points at the music entry found above.
            boolean selected = registered && expanded && active == index;
            String detail = "assistant=" + profile.managerClass + ", musicSwitch=" + musicAllowed
                    + ", entries=" + size + ", ownMusic=" + registered
                    + ", expanded=" + expanded + ", index=" + active
                    + ", retainedIndex=" + XposedHelpers.getIntField(target, "e")
                    + (music == null ? ", waiting=real system top-media music entry" : "")
                    + "; " + topMedia;
            return new State(registered, selected, detail);
        } catch (Throwable t) {
            return new State(false, false, "assistant inspection failed: " + RearHostHooks.describe(t));
        }
    }
}
