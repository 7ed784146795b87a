/*
 * Picks the context that a host-side attach should keep: the application context when there is
 * one, otherwise the attach context itself, failing fast with NullPointerException when neither
 * exists.
 */
package io.github.gartarix.tingyu;

import android.content.Context;

import java.util.Objects;

final class RearHostContext {
    static Context resolve(Context attachContext) {
        Objects.requireNonNull(attachContext, "Host attach context missing");
        return select(attachContext.getApplicationContext(), attachContext);
    }

    static <T> T select(T applicationContext, T attachContext) {
        if (applicationContext != null) return applicationContext;
        return Objects.requireNonNull(attachContext, "Host context missing");
    }

    private RearHostContext() {}
}
