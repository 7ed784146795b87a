/*
 * Fans host state changes out to in-process listeners and, once bound, to a content URI
 * notification debounced on the main thread. changed is the single entry point that drives both.
 */
package io.github.gartarix.tingyu;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public final class RearHostUpdates {
    public interface Listener {
        void onHostStateChanged();
    }

    private static final CopyOnWriteArrayList<Listener> listeners =
            new CopyOnWriteArrayList<>();
    private static volatile Runnable signal;

    public static void observe(Listener listener) {
        // Null and already-registered listeners are skipped.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public static void unobserve(Listener listener) {
        listeners.remove(listener);
    }

    static void bind(Context runtimeContext) {
        Context context = RearHostContext.resolve(runtimeContext);
        Handler main = new Handler(Looper.getMainLooper());
        Runnable notify = () -> {
            if (RearHostBridge.hasSession()) {
                context.getContentResolver().notifyChange(Uri.parse(
                        "content://io.github.gartarix.tingyu.rearhost/state"), null);
            }
        };
        // Each signal cancels the pending notify and schedules a new one 50 ms out, so three
        // changes within 50 ms yield one notifyChange. Both steps do nothing without a session.
        signal = () -> {
            if (!RearHostBridge.hasSession()) return;
            main.removeCallbacks(notify);
            main.postDelayed(notify, 50L);
        };
    }

    static void changed() {
        // Iteration runs over a snapshot of the list, so observe or unobserve calls made from a
        // listener do not disturb it.
        for (Listener listener : listeners) {
            try {
                listener.onHostStateChanged();
            } catch (Throwable ignored) {
                // One failing observer must not stop the rest.
            }
        }
        // Before bind has run, signal is null and only the listeners hear the change.
        Runnable current = signal;
        if (current != null) current.run();
    }
}
