package io.github.gartarix.tingyu.resolver;

import io.github.gartarix.tingyu.playback.NativePlaylist;

/**
 * Claims {@code lx-} providers so they keep their identity, but never resolves them:
 * LX source scripts only run inside the WebView.
 */
public final class LxScriptResolver implements SourceResolver {

    @Override public String id() { return "lx-script"; }

    @Override
    public boolean supports(String providerId) {
        // Null-safe. The prefix is case-sensitive, so "LX-" is not claimed.
        return providerId != null && providerId.startsWith("lx-");
    }

    @Override
    public SourceResolution resolve(NativePlaylist.Track track, String qualityId) {
        // Always unsupported, whatever the track or quality, including a null track.
        return SourceResolution.unsupported(
                "LX source scripts are user-imported JavaScript and can only run inside the WebView");
    }
}
