/*
 * Immutable track description. The constructor turns null strings into empty strings and negative
 * durations into 0, and the factories build an instance from a JSON tag or a native playlist
 * track. The with-methods return copies that differ in one field.
 */
package io.github.gartarix.tingyu.playback;

import org.json.JSONObject;

/** 规范化的曲目信息，所有字符串字段都不为 null。 */
public final class SongInfo {
    public final String songKey, title, artist, album, artworkUrl, providerId, mediaId;
    public final long durationMs;
    /**
     * Caller-supplied generation; copies keep it unchanged except through withGeneration.
     */
    public final int generation;

    public SongInfo(String songKey, String title, String artist, String album, long durationMs,
            String artworkUrl, String providerId, String mediaId, int generation) {
        this.songKey = songKey == null ? "" : songKey;
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.durationMs = Math.max(0L, durationMs);
        this.artworkUrl = artworkUrl == null ? "" : artworkUrl;
        this.providerId = providerId == null ? "" : providerId;
        this.mediaId = mediaId == null ? "" : mediaId;
        this.generation = generation;
    }

    /** 优先返回原始标识 mediaId，缺失时退化为播放键。 */
    public String songId() { return !mediaId.isEmpty() ? mediaId : songKey; }

    /**
     * Returns null for a null tag or an empty songKey. Artwork falls back from 'artwork' to
     * 'coverUrl', and the duration falls back from 'durationMs' to 'duration' when the first is 0
     * or less. Example: durationMs 0 with duration 215000 gives 215000.
     */
    public static SongInfo fromTag(JSONObject tag, int generation) {
        if (tag == null) return null;
        String key = tag.optString("songKey", "");
        if (key.isEmpty()) return null;
        String art = tag.optString("artwork", "");
        if (art.isEmpty()) art = tag.optString("coverUrl", "");
        long duration = tag.optLong("durationMs", 0L);
        if (duration <= 0L) duration = tag.optLong("duration", 0L);
        return new SongInfo(key, tag.optString("title", ""), tag.optString("artist", ""),
                tag.optString("album", ""), duration, art, tag.optString("providerId", ""),
                tag.optString("mediaId", ""), generation);
    }

    /** 从原生播放列表曲目构造；缺少播放键时返回 null。 */
    public static SongInfo fromTrack(NativePlaylist.Track track, int generation) {
        if (track == null || track.songKey.isEmpty()) return null;
        return new SongInfo(track.songKey, track.title, track.artist, track.album, track.durationMs,
                track.artwork, track.providerId, track.mediaId, generation);
    }

    public SongInfo withGeneration(int newGeneration) {
        return new SongInfo(songKey, title, artist, album, durationMs, artworkUrl,
                providerId, mediaId, newGeneration);
    }

    public SongInfo withArtwork(String value) {
        return new SongInfo(songKey, title, artist, album, durationMs, value,
                providerId, mediaId, generation);
    }
}
