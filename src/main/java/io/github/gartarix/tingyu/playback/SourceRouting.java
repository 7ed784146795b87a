/*
 * Classifies a source string after trimming, lower-casing and removing spaces: an 'lx:' prefix
 * means LX, a '-original' suffix or an 'original:' prefix means original, and anything else is
 * unknown. From that class it derives the resolver id a selection expects. Other methods compare a
 * resolver with that expectation or build diagnostic text.
 */
package io.github.gartarix.tingyu.playback;

import java.util.Locale;

public final class SourceRouting {
    public enum Kind { LX, ORIGINAL, UNKNOWN }

    /** LX 自定义源的内部 resolverId。 */
    public static final String LX_RESOLVER = "lx-native";

    private SourceRouting() {}

    public static String normalize(String source) {
        // Null becomes empty. Example: ' LX: KW ' becomes 'lx:kw'. Only inner ASCII spaces are
        // removed; other inner whitespace stays.
        return source == null ? "" : source.trim().toLowerCase(Locale.US).replace(" ", "");
    }

    public static Kind kindOf(String source) {
        String value = normalize(source);
        if (value.isEmpty()) return Kind.UNKNOWN;
        // LX is checked first, so 'lx:kw-original' counts as LX.
        if (value.startsWith("lx:")) return Kind.LX;
        // 原始音源只依据 "-original" 后缀或 "original:" 前缀判定。
        if (value.endsWith("-original") || value.startsWith("original:")) return Kind.ORIGINAL;
        return Kind.UNKNOWN;
    }

    /** 仅显式 LX 来源返回 true。 */
    public static boolean prefersLx(String source) {
        return kindOf(source) == Kind.LX;
    }

    /** 原始来源且与 provider 一致（或 provider 为空）时返回 true。 */
    public static boolean prefersOriginal(String source, String providerId) {
        // Example: 'original:kw' with provider 'KW' matches, but 'kw-original' with provider 'qq'
        // does not.
        if (kindOf(source) != Kind.ORIGINAL) return false;
        String provider = normalize(providerId);
        if (provider.isEmpty()) return true;
        String value = normalize(source);
        if (value.startsWith("original:")) {
            return provider.equals(value.substring("original:".length()));
        }
        return value.equals(provider + "-original");
    }

    /** 返回 lx:kw 中的 kw；非 LX 来源返回空串。 */
    public static String lxPlatform(String source) {
        String value = normalize(source);
        return value.startsWith("lx:") ? value.substring("lx:".length()) : "";
    }

    /** LX 来源对应 LX resolver；匹配的原始来源对应同 provider 的 resolver；否则为空串。 */
    public static String expectedResolverId(String source, String providerId) {
        switch (kindOf(source)) {
            case LX:
                return LX_RESOLVER;
            case ORIGINAL:
                // An original source that does not match its provider expects nothing, so
                // matchesSelection then accepts any resolver.
                return prefersOriginal(source, providerId) ? normalize(providerId) : "";
            default:
                return "";
        }
    }

    /** 无期望 resolver 时任意 resolver 都匹配。 */
    public static boolean matchesSelection(String source, String providerId, String resolverId) {
        String expected = expectedResolverId(source, providerId);
        return expected.isEmpty() || expected.equals(normalize(resolverId));
    }

    /** 桥接已安装且平台 resolver 非空时返回 true。 */
    public static boolean lxInstalledFor(String source, boolean bridgeInstalled, String platformResolverId) {
        return bridgeInstalled && platformResolverId != null && !platformResolverId.isEmpty();
    }

    /** 生成来源路由的诊断描述。 */
    public static String describe(String source, String providerId, String resolverId) {
        // The expected resolver is computed at most twice and printed as '(heuristic)' when it is
        // empty.
        return "source=" + (source == null || source.isEmpty() ? "(unset)" : source)
                + ",provider=" + (providerId == null ? "" : providerId)
                + ",resolver=" + (resolverId == null ? "none" : resolverId)
                + ",expected=" + (expectedResolverId(source, providerId).isEmpty()
                ? "(heuristic)" : expectedResolverId(source, providerId));
    }
}
