/*
 * Contract for a source resolver: an id, a provider claim test for first-match lookup, and
 * resolution at a quality.
 */
package io.github.gartarix.tingyu.resolver;

import io.github.gartarix.tingyu.playback.NativePlaylist;

public interface SourceResolver {
    String id();
    boolean supports(String providerId);
    SourceResolution resolve(NativePlaylist.Track track, String currentQuality);
}
