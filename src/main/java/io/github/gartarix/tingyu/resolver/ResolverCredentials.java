package io.github.gartarix.tingyu.resolver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide credentials and endpoint settings per provider, as the page sends them through
 * setResolverCredentials. Keys read today: qq.{base,cookie,cookieAsHeader,loginCookie},
 * netease.cookie, kugou.cookie and lyrics.base (NativeLyricsRepository's search host).
 */
public final class ResolverCredentials {
    private static final Map<String, Map<String, String>> VALUES = new ConcurrentHashMap<>();

    private ResolverCredentials() {}

    /** Replaces every value of the provider; an empty or null map clears it. */
    public static void configure(String providerId, Map<String, String> values) {
        if (providerId == null || providerId.isEmpty()) return;
        if (values == null || values.isEmpty()) VALUES.remove(providerId);
        else VALUES.put(providerId, Collections.unmodifiableMap(new HashMap<>(values)));
    }

    /** The stored value, or "" when the provider or key is unset. */
    public static String value(String provider, String key) {
        Map<String, String> values = provider == null ? null : VALUES.get(provider);
        String value = values == null || key == null ? null : values.get(key);
        return value == null ? "" : value;
    }
}
