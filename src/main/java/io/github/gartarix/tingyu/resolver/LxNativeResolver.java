package io.github.gartarix.tingyu.resolver;

import io.github.gartarix.tingyu.lx.LxHttp;
import io.github.gartarix.tingyu.lx.LxOutcome;
import io.github.gartarix.tingyu.lx.LxPlatform;
import io.github.gartarix.tingyu.lx.LxRuntimeHost;
import io.github.gartarix.tingyu.playback.NativePlaylist;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Resolves native entities through an imported LX source script. */
public final class LxNativeResolver implements SourceResolver {

    @Override public String id() { return "lx-native"; }

    /** Supported only when platform mapping and runtime capabilities both exist. */
    @Override
    public boolean supports(String providerId) {
        // supports() needs runtime capabilities, while canAttempt() needs only an installed
        // script, so a provider can be attemptable without being supported.
        return LxPlatform.INSTANCE.sourceFor(providerId) != null
                && LxRuntimeHost.INSTANCE.capabilitiesFor(providerId) != null;
    }

    /** True when the provider maps to an LX platform and a script is installed. */
    public boolean canAttempt(String providerId) {
        return LxPlatform.INSTANCE.sourceFor(providerId) != null && LxRuntimeHost.INSTANCE.hasScript();
    }

    /** True when the track is non-null and its provider can be attempted. */
    public boolean canAttempt(NativePlaylist.Track track) {
        return track != null && canAttempt(track.providerId);
    }

    /** A track carries an LX-platform id rather than a native-provider id. */
    public static boolean isLxTrack(NativePlaylist.Track track) {
        return track != null && LxPlatform.INSTANCE.sourceFor(track.providerId) != null;
    }

    @Override
    public SourceResolution resolve(NativePlaylist.Track track, String qualityId) {
        if (track == null) return SourceResolution.failure("no track");
        String source = LxPlatform.INSTANCE.sourceFor(track.providerId);
        if (source == null) return SourceResolution.unsupported("no lx platform for provider " + track.providerId);
        if (!LxRuntimeHost.INSTANCE.hasScript()) {
            return SourceResolution.unsupported("SCRIPT_NOT_INSTALLED");
        }
        // Null or empty means the source is not ready. An init error is reported as a failure;
        // otherwise the result is unsupported.
        List<String> accepted = LxRuntimeHost.INSTANCE.prepare(track.providerId);
        if (accepted == null || accepted.isEmpty()) {
            String initError = LxRuntimeHost.INSTANCE.lastInitError();
            return initError == null || initError.isEmpty()
                    ? SourceResolution.unsupported("SOURCE_NOT_READY: no " + source + " musicUrl")
                    : SourceResolution.failure("lx engine unavailable: " + initError);
        }
        String quality;
        try {
            // Any exception from quality selection is reported as unsupported, not as a failure.
            quality = LxPlatform.INSTANCE.qualityFor(qualityId, accepted);
        } catch (Exception e) {
            return SourceResolution.unsupported("lx script has no usable quality for " + source);
        }
        JSONObject info = LxPlatform.INSTANCE.musicInfo(source, track.providerId, track.mediaId, track.title,
                track.artist, track.album, Math.max(0L, track.durationMs / 1000L), track.artwork,
                track.providerData, accepted);
        LxOutcome outcome = LxRuntimeHost.INSTANCE.resolve(source, quality, info);
        if (outcome == null || !outcome.getOk()) {
            String reason = outcome == null ? "null outcome" : outcome.getReason();
            return SourceResolution.failure("lx " + source + ": " + reason);
        }
        String url = outcome.getValue();
        if (!isPlayable(url)) return SourceResolution.failure("lx returned an unusable url");
        // The reported quality comes from the requested LX quality, not from the URL.
        return SourceResolution.ok(url, resolvedQuality(quality), System.currentTimeMillis());
    }

    /**
     * True only when {@code url} is an {@code https://} / {@code http://} URL that
     * {@link LxHttp} also accepts.
     */
    static boolean isPlayable(String url) {
        if (url == null || url.isEmpty()) return false;
        // The lower-cased copy is used only for the scheme check. The original URL is what gets
        // validated and returned.
        String scheme = url.toLowerCase(Locale.US);
        if (!scheme.startsWith("https://") && !scheme.startsWith("http://")) return false;
        // A URL that LxHttp rejects is not playable, whatever its scheme says.
        try {
            LxHttp.INSTANCE.validateUrl(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Maps the LX quality that was requested to the quality level reported to the
     * player: 128k is standard, flac/flac24bit lossless, anything else high.
     */
    static String resolvedQuality(String umsq) {
        // "320k", an unknown value and null all map to high.
        if ("128k".equals(umsq)) return "standard";
        if ("flac".equals(umsq) || "flac24bit".equals(umsq)) return "lossless";
        return "high";
    }
}
