/*
 * Turns the result of a lyrics or artwork fetch into three flags (store the timeline, mark it as
 * having no lyrics, refresh the session) and a reason string. Both methods depend only on their
 * inputs.
 */
package io.github.gartarix.tingyu.playback;

public final class SongInfoPublishPolicy {
    public static final class Decision {
        public final boolean storeTimeline;
        public final boolean markNoLyric;
        public final boolean refreshSession;
        public final String reason;

        Decision(boolean storeTimeline, boolean markNoLyric, boolean refreshSession, String reason) {
            this.storeTimeline = storeTimeline; this.markNoLyric = markNoLyric;
            this.refreshSession = refreshSession; this.reason = reason;
        }

        /**
         * Compact form meant for diagnostic logs.
         */
        @Override public String toString() {
            return "store=" + storeTimeline + ",none=" + markNoLyric
                    + ",refresh=" + refreshSession + ",reason=" + reason;
        }
    }

    private SongInfoPublishPolicy() {}

    /** 只有代际与播放态都当前的结果才刷新会话；`NOT_FOUND` 标记为无歌词。 */
    public static Decision forLyrics(String error, boolean hasTimeline,
                                     boolean matchesCurrentPlaying, boolean matchesGeneration) {
        if (hasTimeline) {
            // The timeline is stored even when the generation is stale; only the refresh depends
            // on whether the result is current. Example: a matching generation for a song that is
            // not playing gives store, no refresh, 'ahead'.
            if (!matchesGeneration) {
                return new Decision(true, false, false, "stale-generation");
            }
            return new Decision(true, false, matchesCurrentPlaying,
                    matchesCurrentPlaying ? "current" : "ahead");
        }
        if ("NOT_FOUND".equals(error)) {
            // NOT_FOUND marks the song as having no lyrics whatever the generation, but refreshes
            // only when both generation and song match.
            boolean current = matchesGeneration && matchesCurrentPlaying;
            return new Decision(false, true, current, "confirmed-empty");
        }
        // Any other error, including null, leaves everything unchanged so that the fetch can be
        // retried.
        return new Decision(false, false, false, "retryable-failure");
    }

    /** 封面结果从不写入歌词时间轴，只决定是否刷新会话。 */
    public static Decision forArtwork(boolean hasBitmap, boolean matchesCurrentPlaying,
                                      boolean matchesGeneration) {
        if (!hasBitmap) {
            return new Decision(false, false, false, "no-bitmap");
        }
        if (!matchesGeneration) {
            return new Decision(false, false, false, "stale-generation");
        }
        return new Decision(false, false, matchesCurrentPlaying,
                matchesCurrentPlaying ? "current" : "ahead");
    }
}
