/*
 * Keeps one shared, ordered list of source resolvers and picks which one turns a playlist track
 * into a playable result. Lookups return the first match, so list order sets priority: LX native
 * first, the credential-built platform resolvers next, the LX script resolver last. forTrack
 * routes by the track's source kind and otherwise uses a heuristic; resolve runs the chosen
 * resolver and turns thrown exceptions into failure results. Every read or rebuild of the list
 * goes through a method synchronized on the instance.
 */
package io.github.gartarix.tingyu.resolver;

import io.github.gartarix.tingyu.playback.NativePlaylist;
import io.github.gartarix.tingyu.playback.SourceRouting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ResolverRegistry {
    private static final ResolverRegistry INSTANCE = new ResolverRegistry();

    /**
     * Order matters: forProvider, heuristic, lxResolver and qqWithUsableBackend all return the
     * first matching entry.
     */
    private final List<SourceResolver> resolvers = new ArrayList<>();

    private ResolverRegistry() {
        // Same order as refresh, so a rebuilt list routes exactly like the initial one.
        resolvers.add(new LxNativeResolver());
        resolvers.add(QqResolver.fromCredentials());
        resolvers.add(NeteaseResolver.fromCredentials());
        resolvers.add(KugouResolver.fromCredentials());
        resolvers.add(BodianResolver.fromCredentials());
        resolvers.add(QishuiResolver.fromCredentials());
        resolvers.add(new LxScriptResolver());
    }

    public static ResolverRegistry get() {
        return INSTANCE;
    }

    // 按当前凭据重建 resolver 列表
    public synchronized void refresh() {
        // Cleared and refilled under the lock, so a concurrent lookup never sees a half-built
        // list; credential-based resolvers are re-created, not updated in place.
        resolvers.clear();
        resolvers.add(new LxNativeResolver());
        resolvers.add(QqResolver.fromCredentials());
        resolvers.add(NeteaseResolver.fromCredentials());
        resolvers.add(KugouResolver.fromCredentials());
        resolvers.add(BodianResolver.fromCredentials());
        resolvers.add(QishuiResolver.fromCredentials());
        resolvers.add(new LxScriptResolver());
    }

    // 按 providerId 归属找第一个支持它的 resolver
    public synchronized SourceResolver forProvider(String providerId) {
        for (SourceResolver resolver : resolvers) {
            if (resolver.supports(providerId)) {
                return resolver;
            }
        }
        // 兜底：返回可尝试该 provider 的 LX 原生通道
        for (SourceResolver resolver : resolvers) {
            if (resolver instanceof LxNativeResolver && ((LxNativeResolver) resolver).canAttempt(providerId)) {
                return resolver;
            }
        }
        return null;
    }

    // 按 track 的 sourceId 归类
    public synchronized SourceResolver forTrack(NativePlaylist.Track track) {
        if (track == null) {
            return null;
        }
        SourceRouting.Kind kind = SourceRouting.kindOf(track.sourceId);
        // LX-sourced tracks skip the heuristic and go to the native LX resolver, even if it cannot
        // currently attempt them.
        if (kind == SourceRouting.Kind.LX) {
            return lxResolver();
        }
        // Tracks that prefer their original source are bound to the provider's own resolver; if
        // none supports it the result is null, with no heuristic fallback.
        if (kind == SourceRouting.Kind.ORIGINAL && track.prefersOriginal()) {
            for (SourceResolver resolver : resolvers) {
                if (resolver.supports(track.providerId)) {
                    return resolver;
                }
            }
            return null;
        }
        // 其余情况走启发式
        return heuristic(track);
    }

    private SourceResolver heuristic(NativePlaylist.Track track) {
        if (LxNativeResolver.isLxTrack(track)) {
            LxNativeResolver resolver = lxResolver();
            // 若原生 LX 通道不存在或当前不可尝试，而 QQ 有可用后端，
            // 则直接返回 QQ resolver。
            if (resolver == null || !resolver.canAttempt(track)) {
                QqResolver qq = qqWithUsableBackend();
                if (qq != null) {
                    return qq;
                }
            }
            return resolver;
        }
        for (SourceResolver resolver : resolvers) {
            if (resolver.supports(track.providerId)) {
                return resolver;
            }
        }
        return null;
    }

    private LxNativeResolver lxResolver() {
        for (SourceResolver resolver : resolvers) {
            if (resolver instanceof LxNativeResolver) {
                return (LxNativeResolver) resolver;
            }
        }
        return null;
    }

    /**
     * Skips QQ resolvers whose backend is unusable and returns null if none qualifies.
     */
    private QqResolver qqWithUsableBackend() {
        for (SourceResolver resolver : resolvers) {
            if (resolver instanceof QqResolver) {
                QqResolver qq = (QqResolver) resolver;
                if (qq.backendUsable()) {
                    return qq;
                }
            }
        }
        return null;
    }

    public SourceResolution resolve(NativePlaylist.Track track, String request) {
        if (track == null) {
            return SourceResolution.failure("no track");
        }
        // Only selection holds the lock; the resolver itself runs outside it, so a slow resolve
        // does not block refresh.
        SourceResolver resolver = forTrack(track);
        if (resolver == null) {
            return SourceResolution.unsupported("no native resolver for provider " + track.providerId);
        }
        try {
            return resolver.resolve(track, request);
        } catch (Exception e) {
            // Anonymous classes have an empty simple name, hence the "unknown" fallback; otherwise
            // e.g. "resolver qq threw IOException".
            String reason = e.getClass().getSimpleName();
            return SourceResolution.failure("resolver " + resolver.id() + " threw " + (reason.isEmpty() ? "unknown" : reason));
        }
    }

    public boolean canResolveNatively(NativePlaylist.Track track) {
        if (track == null) {
            return false;
        }
        SourceResolver resolver = forTrack(track);
        if (resolver == null) {
            return false;
        }
        // The script resolver is never counted as native, even when selected.
        if (resolver instanceof LxScriptResolver) {
            return false;
        }
        if (resolver instanceof LxNativeResolver) {
            return ((LxNativeResolver) resolver).canAttempt(track);
        }
        // QQ / 网易：仅当对应 resolver 可尝试时返回 true
        if (resolver instanceof QqResolver) {
            return ((QqResolver) resolver).canAttempt();
        }
        if (resolver instanceof NeteaseResolver) {
            return ((NeteaseResolver) resolver).canAttempt();
        }
        // Any other selected resolver counts as native without further checks.
        return true;
    }

    public synchronized String describe() {
        if (resolvers.isEmpty()) {
            return "none";
        }
        StringBuilder builder = new StringBuilder();
        for (SourceResolver resolver : resolvers) {
            // Comma-separated ids in list order, e.g. "lx,qq"; no trailing comma.
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(resolver.id());
        }
        return builder.toString();
    }

    public synchronized void registerForTest(SourceResolver resolver) {
        // Inserted at the front so it wins every first-match lookup over the built-in resolvers.
        resolvers.add(0, resolver);
    }

    public synchronized void resetForTest() {
        // Leaves only the two LX resolvers; call refresh to restore the full list.
        resolvers.clear();
        resolvers.add(new LxNativeResolver());
        resolvers.add(new LxScriptResolver());
    }

    static String normalize(String value) {
        if (value == null) {
            return "";
        }
        // Locale.US keeps lowercasing independent of the device locale; e.g. " QQ " becomes "qq",
        // and null becomes "".
        return value.trim().toLowerCase(Locale.US);
    }
}
