/*
 * Finds the Activity behind a Context and judges whether the context is still usable. activity
 * walks base contexts and stops at the first Activity, a non-wrapper, a base equal to itself, a
 * context already seen by identity, or after 32 steps, returning null in every case but the first.
 * usable rejects null and otherwise rejects only contexts whose Activity is finishing or
 * destroyed.
 */
package io.github.gartarix.tingyu;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

final class RearCardContext {
    private RearCardContext() {
    }

    /** Unwraps context wrappers to the underlying Activity, if there is one. */
    static Activity activity(Context context) {
        Set<Context> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Context current = context;
        for (int depth = 0; current != null && depth < 32 && visited.add(current); depth++) {
            if (current instanceof Activity) return (Activity) current;
            if (!(current instanceof ContextWrapper)) return null;
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) return null;
            current = base;
        }
        return null;
    }

    /**
     * A context with no Activity behind it, such as an application context, counts as usable.
     */
    static boolean usable(Context context) {
        if (context == null) return false;
        Activity activity = activity(context);
        return activity == null || (!activity.isFinishing() && !activity.isDestroyed());
    }
}
