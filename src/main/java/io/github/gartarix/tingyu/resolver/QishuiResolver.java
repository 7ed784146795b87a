package io.github.gartarix.tingyu.resolver;

import io.github.gartarix.tingyu.playback.NativePlaylist;

/**
 * Claims {@code qishui} tracks. The code names no endpoint for this service, so it never
 * resolves natively and the track stays with the page, as with LX scripts.
 */
public final class QishuiResolver implements SourceResolver {

    public static QishuiResolver fromCredentials() { return new QishuiResolver(); }

    @Override public String id() { return "qishui"; }

    @Override public boolean supports(String providerId) { return "qishui".equals(providerId); }

    @Override
    public SourceResolution resolve(NativePlaylist.Track track, String qualityId) {
        return SourceResolution.unsupported("qishui has no native endpoint; it resolves in the WebView");
    }
}
