/*
 * Wraps one MAML card slot, its root and its music element so the card can be paused and hidden
 * while another surface draws in the slot, then brought back. ownCard builds it, watch registers a
 * callback on the selected MediaController, acquire pauses rendering and hides the other children,
 * and restore undoes that. acquire sets owned and clears restored. restore clears owned and sets
 * restored to whether every step succeeded, so a failed restore runs again on the next call.
 */
package io.github.gartarix.tingyu;

import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/** Short-lived proof that one exact own MAML card may stop feeding the shared slot. */
final class RearNativeCardOwner {
    final FrameLayout container;
    final Object root, music;
    final RearSystemCardBinding binding;
    /**
     * Original visibility of each child hidden by maskChildren, keyed by identity; entries are
     * dropped once restored.
     */
    private final IdentityHashMap<View, Integer> visibility = new IdentityHashMap<>();
    /**
     * Controller registered by watch; its session token is what ownMedia compares against.
     */
    private MediaController observing;
    private MediaController.Callback callback;
    private boolean owned;
    /**
     * Starts true so that restore before any acquire returns true at once.
     */
    private boolean restored = true;
    /**
     * Set when the watched session ends; from then on ownMedia returns false.
     */
    private boolean destroyed;

    RearNativeCardOwner(FrameLayout container, Object root, Object music, RearSystemCardBinding binding) {
        this.container = container;
        this.root = root;
        this.music = music;
        this.binding = binding;
    }

    /**
     * Returns null when the controller field, its media controller, or the MediaController type
     * check is missing.
     */
    MediaController selected() {
        Object controller = XposedHelpers.getObjectField(music, "mMusicController");
        Object media = controller == null ? null : XposedHelpers.callMethod(controller, "getMediaController");
        return media instanceof MediaController session ? session : null;
    }

    /**
     * Throws if no controller is selected; callbacks are posted to the main looper, so changed
     * runs on the UI thread.
     */
    void watch(Runnable changed) {
        observing = selected();
        if (observing == null) throw new IllegalStateException("Selected controller disappeared");
        callback = new MediaController.Callback() {
            @Override public void onSessionDestroyed() { destroyed = true; changed.run(); }
            @Override public void onPlaybackStateChanged(PlaybackState state) { changed.run(); }
        };
        observing.registerCallback(callback, new Handler(Looper.getMainLooper()));
    }

    void unwatch() {
        if (observing != null && callback != null) observing.unregisterCallback(callback);
        observing = null; callback = null;
    }

    /**
     * True only while the selected controller belongs to this app, the watched session is alive,
     * and its token equals the one from watch; before watch any own-app token passes.
     */
    boolean ownMedia() {
        try {
            MediaController current = selected();
            return current != null && RearNativeCardPolicy.ownMedia(current.getPackageName())
                    && RearNativeCardPolicy.sameMediaSession(observing == null ? null
                    : observing.getSessionToken(), current.getSessionToken(), destroyed);
        } catch (Throwable ignored) { return false; }
    }

    boolean sameRoot() {
        try { return XposedHelpers.getObjectField(container, "mRoot") == root; }
        catch (Throwable ignored) { return false; }
    }

    boolean owned() { return owned; }
    /**
     * Identity test against the three wrapped objects, letting a hook tell whether its receiver
     * belongs to this card.
     */
    boolean applies(Object candidate) {
        return candidate == root || candidate == music || candidate == container;
    }

    /**
     * Refuses if the session, binding, attachment or root changed. A repeat call while owned only
     * masks newly added children. The first call pauses the root and detaches it from vsync,
     * restoring before rethrowing on failure.
     */
    void acquire(View coreSurface) {
        if (!ownMedia() || !binding.current() || !container.isAttachedToWindow()
                || XposedHelpers.getObjectField(container, "mRoot") != root) {
            throw new IllegalStateException("Native music session or system slot changed");
        }
        if (owned) { maskChildren(coreSurface); return; }
        // Flags are set before the calls so restore, run from the catch, sees an owned card and
        // does not return early.
        restored = false;
        owned = true;
        try {
            XposedHelpers.callMethod(root, "selfPause");
            XposedHelpers.callMethod(root, "detachFromVsync");
            maskChildren(coreSurface);
        } catch (Throwable error) {
            restore();
            throw error;
        }
    }

    /**
     * Drops entries for views that left the slot, then records each child's visibility only the
     * first time, so a second pass does not store INVISIBLE over the original.
     */
    private void maskChildren(View coreSurface) {
        visibility.keySet().removeIf(view -> view.getParent() != container);
        for (int index = 0; index < container.getChildCount(); index++) {
            View child = container.getChildAt(index);
            if (child == coreSurface) continue;
            visibility.putIfAbsent(child, child.getVisibility());
            if (child.getVisibility() != View.INVISIBLE) child.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true only when every step succeeded.
     */
    boolean restore() {
        if (!owned && restored) return true;
        owned = false;
        boolean complete = true;
        Iterator<Map.Entry<View, Integer>> iterator = visibility.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<View, Integer> entry = iterator.next();
            try {
                // A child no longer in the slot is left alone but its entry is still removed; an
                // exception keeps the entry for the next attempt.
                if (entry.getKey().getParent() == container) entry.getKey().setVisibility(entry.getValue());
                iterator.remove();
            } catch (Throwable ignored) { complete = false; }
        }
        boolean result = false;
        try {
            // If the slot now holds another root, or this root is finished, resuming is skipped
            // and the result reflects only the visibility restore.
            if (XposedHelpers.getObjectField(container, "mRoot") != root) return restored = complete;
            Field finished = XposedHelpers.findFieldIfExists(root.getClass(), "mFinished");
            if (finished != null && finished.getBoolean(root)) return restored = complete;
            boolean vsync = call("attachToVsync") && complete;
            // Playback resumes and the listener gets current metadata and state only while the
            // slot is on screen; a hidden slot only reattaches to vsync.
            if (container.isAttachedToWindow() && container.isShown()) {
                boolean playback = call("selfResume") && vsync;
                try {
                    MediaController current = selected();
                    Object listener = XposedHelpers.getObjectField(music, "mMusicListener");
                    if (current != null && listener != null) {
                        if (current.getMetadata() != null) XposedHelpers.callMethod(listener,
                                "onClientMetadataUpdate", current.getMetadata());
                        if (current.getPlaybackState() != null) XposedHelpers.callMethod(listener,
                                "onClientPlaybackStateUpdate", current.getPlaybackState().getState());
                    }
                } catch (Throwable ignored) { playback = false; }
                result = call("requestUpdate") && playback;
            } else {
                result = vsync;
            }
        } catch (Throwable ignored) {}
        // Runs even after a failure so the slot redraws with its restored children.
        container.invalidate();
        return restored = result;
    }

    /**
     * Turns any failure of the no-argument call on root into false.
     */
    private boolean call(String method) {
        try { XposedHelpers.callMethod(root, method); return true; }
        catch (Throwable error) { return false; }
    }
}
