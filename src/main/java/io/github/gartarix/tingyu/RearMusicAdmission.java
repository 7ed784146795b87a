/*
 * Hooks the system's music classification so this app's package is treated as music, and records
 * which hooks took. For each verified card profile, install checks the gate class once per name by
 * reflection before hooking it. c(String) must return boolean and b() a Set, and the set must
 * contain a fixed package name or c must accept a probe name. The hooks force c to true and a to
 * "music" for this app, and pass b's set and the MAML controller's package list through
 * RearOwnMusicPackages. sessionEvidence separately reports this app's active media sessions.
 */
package io.github.gartarix.tingyu;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Injected-process hooks on the system music gates so this app's media is admitted as music. */
final class RearMusicAdmission {
    /**
     * Bracketed list of per-gate outcomes from install, or "not installed" before it runs.
     */
    static volatile String status = "not installed";
    /**
     * Incremented inside the hooks each time this app's package is accepted or a package
     * collection is replaced.
     */
    static volatile int ownChecks, ownLists;

    private RearMusicAdmission() {}

    static void install(ClassLoader loader) {
        ArrayList<String> result = new ArrayList<>();
        Set<String> installed = new HashSet<>();
        // Profiles sharing a musicGate name are handled once; the set makes repeats skip, so no
        // method is hooked twice.
        for (RearSystemCardProfile profile : RearSystemCardCapabilities.verified(loader)) {
            try {
                String gateName = profile.musicGate;
                if (!installed.add(gateName)) continue;
                Class<?> gate = XposedHelpers.findClass(gateName, loader);
                // Each failed lookup or check throws into the catch, which records "unavailable"
                // while keeping any hooks already added for that gate.
                Method own = gate.getDeclaredMethod("c", String.class);
                if (own.getReturnType() != boolean.class) throw new IllegalStateException("c(String) signature mismatch");
                Method native58 = gate.getDeclaredMethod("b");
                if (!Set.class.isAssignableFrom(native58.getReturnType())) throw new IllegalStateException("b() signature mismatch");
                // b() is static, so it is invoked with a null receiver.
                Object nativePackages = native58.invoke(null);
                if (!(nativePackages instanceof Set<?> names) || (!names.contains("com.tencent.qqmusic")
                        && !Boolean.TRUE.equals(own.invoke(null, "unified.music")))) throw new IllegalStateException("not a verified music gate");
                XposedBridge.hookMethod(own, new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        // Overrides only when the original call succeeded and the argument is this
                        // app's package; other packages keep the system answer.
                        if (param.hasThrowable() || !RearNativeCardPolicy.ownMedia((String) param.args[0])) return;
                        ownChecks++;
                        param.setResult(true);
                    }
                });
                result.add(gateName + " own-check=installed");
                XposedBridge.hookMethod(native58, new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        if (param.hasThrowable() || !(param.getResult() instanceof Set<?>)) return;
                        // Replaces the returned set with the one built by RearOwnMusicPackages
                        // from it; raw types are used because the element type is unchecked.
                        param.setResult(RearOwnMusicPackages.set((Set) param.getResult()));
                        ownLists++;
                    }
                });
                result.add(gateName + " own-set=installed");

                // a(String) is checked last, after both other hooks are already reported as
                // installed, so a mismatch here adds an extra "unavailable" entry.
                Method key = gate.getDeclaredMethod("a", String.class);
                if (key.getReturnType() != String.class) throw new IllegalStateException("a(String) signature mismatch");
                XposedBridge.hookMethod(key, new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        if (!param.hasThrowable() && RearNativeCardPolicy.ownMedia((String) param.args[0]))
                            param.setResult("music");
                    }
                });
            } catch (Throwable error) {
                result.add(profile.musicGate + " unavailable=" + error.getClass().getSimpleName());
            }
        }
        try {
            // Rewrites the argument before the original method runs, so the MAML controller stores
            // the adjusted list.
            XposedBridge.hookMethod(XposedHelpers.findClass("com.miui.maml.elements.MusicController", loader)
                            .getDeclaredMethod("addMusicPackageList", List.class),
                    new XC_MethodHook() {
                        @Override protected void beforeHookedMethod(MethodHookParam param) {
                            if (param.args[0] instanceof List<?>) {
                                param.args[0] = RearOwnMusicPackages.list((List) param.args[0]);
                                ownLists++;
                            }
                        }
                    });
            result.add("MAML own-list=installed");
        } catch (Throwable error) {
            result.add("MAML gate unavailable=" + error.getClass().getSimpleName());
        }
        status = result.toString();
    }

    /**
     * Counts this app's active sessions and how many are playing. Without the access the
     * null-component query needs, it throws SecurityException, reported as permission-denied;
     * other failures report their exception type.
     */
    @SuppressWarnings("deprecation")
    static String sessionEvidence(Context context) {
        try {
            MediaSessionManager manager = context.getSystemService(MediaSessionManager.class);
            int own = 0, playing = 0;
            for (MediaController session : manager.getActiveSessions(null)) {
                if (!RearNativeCardPolicy.ownMedia(session.getPackageName())) continue;
                own++;
                // A null playback state counts as not playing.
                if (session.getPlaybackState() != null
                        && session.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) playing++;
            }
            return "activeOwn=" + own + ", playingOwn=" + playing;
        } catch (SecurityException error) {
            return "active-session-query=permission-denied";
        } catch (Throwable error) {
            return "active-session-query=" + error.getClass().getSimpleName();
        }
    }
}
