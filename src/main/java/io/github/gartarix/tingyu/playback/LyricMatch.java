package io.github.gartarix.tingyu.playback;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Match the track we fetched metadata for against the lyric library's reply.
 *
 * The library can return several entries for one title. Duration is a strong
 * discriminator, but this matcher always requires title agreement on top of
 * it, and rejects a candidate whose artist contradicts the track's.
 *
 * Pure JVM: no Android dependencies.
 */
public final class LyricMatch {
    /**
     * An exact title alone scores 3, so at least one more signal is always needed. A loose title
     * (1) plus duration within 2 s (4) scores 5 and passes.
     */
    public static final int MIN_ACCEPT_SCORE = 4;

    private LyricMatch() {}

    public static final class Candidate {
        public final long id;
        public final String trackName;
        public final String artistName;
        public final String albumName;
        public final long durationMs;
        public final boolean instrumental;
        public final String syncedLyrics;
        public final String plainLyrics;

        public Candidate(
                long id,
                String trackName,
                String artistName,
                String albumName,
                long durationMs,
                boolean instrumental,
                String syncedLyrics,
                String plainLyrics
        ) {
            this.id = id;
            this.trackName = trackName;
            this.artistName = artistName;
            this.albumName = albumName;
            this.durationMs = durationMs;
            this.instrumental = instrumental;
            this.syncedLyrics = syncedLyrics;
            this.plainLyrics = plainLyrics;
        }
    }

    public static final class Score {
        public final Candidate candidate;
        public final int score;
        public final int durationDeltaMs;
        public final boolean titleExact;

        Score(Candidate candidate, int score, int durationDeltaMs, boolean titleExact) {
            this.candidate = candidate;
            this.score = score;
            this.durationDeltaMs = durationDeltaMs;
            this.titleExact = titleExact;
        }
    }

    /** Best candidate whose score clears the floor, or null (refuse to guess). */
    public static Score pick(
            List<Candidate> candidates,
            String trackName,
            String artistName,
            String albumName,
            long targetDurationMs
    ) {
        if (candidates == null || candidates.isEmpty()) return null;
        String track = normalize(trackName);
        // A title that normalizes to empty cannot be matched, so nothing is picked.
        if (track.isEmpty()) return null;
        String artist = normalize(artistName);
        String album = normalize(albumName);
        Score best = null;
        for (Candidate candidate : candidates) {
            String candidateTrack = normalize(candidate.trackName);
            boolean titleExact = !candidateTrack.isEmpty() && candidateTrack.equals(track);
            boolean titleLoose = titleExact || looselyEqual(track, candidateTrack);
            if (!titleLoose) continue;

            int score = titleExact ? 3 : 1;
            // The delta is -1 when either duration is unknown (zero or negative).
            int durationDelta = durationDelta(candidate.durationMs, targetDurationMs);
            // A duration more than 10 s off is disqualifying. Unknown
            // durations skip the term and lean on title+artist alone.
            if (durationDelta >= 0 && durationDelta > 10_000) continue;
            if (durationDelta >= 0 && durationDelta <= 2_000) score += 4;
            else if (durationDelta >= 0 && durationDelta <= 5_000) score += 2;

            // The artist term applies only when both sides name an artist. A missing artist
            // neither adds nor disqualifies.
            if (!artist.isEmpty() && !normalize(candidate.artistName).isEmpty()) {
                if (normalize(candidate.artistName).equals(artist)) score += 3;
                else if (sharesArtistToken(artist, normalize(candidate.artistName))) score += 1;
                else continue; // contradicting artists is disqualifying
            }
            // An album match is a tiebreak-sized bonus of 1. A missing album on the candidate
            // never matches.
            if (!album.isEmpty() && normalize(album).equals(normalize(candidate.albumName))) {
                score += 1;
            }
            // On equal scores, a smaller known duration delta wins. A best with unknown delta (-1)
            // is never displaced on a tie, and otherwise the earlier candidate stays.
            if (score >= MIN_ACCEPT_SCORE
                    && (best == null
                            || score > best.score
                            || (score == best.score
                                    && durationDelta >= 0
                                    && durationDelta < best.durationDeltaMs))) {
                best = new Score(candidate, score, durationDelta, titleExact);
            }
        }
        return best;
    }

    static int durationDelta(long candidateMs, long targetMs) {
        if (candidateMs <= 0 || targetMs <= 0) return -1;
        // Deltas beyond int range are clamped to Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, Math.abs(candidateMs - targetMs));
    }

    /**
     * Loose title agreement: one side contains the other and the shorter side
     * is at least 80% of the longer.
     */
    private static boolean looselyEqual(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) return false;
        if (!a.contains(b) && !b.contains(a)) return false;
        int shorter = Math.min(a.length(), b.length());
        int longer = Math.max(a.length(), b.length());
        // "love song" (9) vs "love songs" (10) gives 0.9 and matches. "hello" vs "hello world"
        // gives 5/11 and does not.
        return longer > 0 && (double) shorter / longer >= 0.80;
    }

    /**
     * Whether the two artists share a token of at least two characters, either
     * equal or one containing the other.
     */
    private static boolean sharesArtistToken(String a, String b) {
        List<String> left = tokens(a);
        List<String> right = tokens(b);
        for (String token : left) {
            // Single-character tokens on the track side never count as shared.
            if (token.length() < 2) continue;
            if (right.contains(token)) return true;
            for (String other : right) {
                if (other.length() >= 2 && (other.contains(token) || token.contains(other))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<String> tokens(String value) {
        List<String> out = new ArrayList<>();
        for (String token : value.split("[\\s/&,、·]+")) {
            if (!token.isEmpty()) out.add(token);
        }
        return out;
    }

    /**
     * Comparison form: compatibility NFKC (collapses fullwidth/halfwidth and
     * ligatures), lower case, then replace any bracketed section and
     * punctuation with spaces, then collapse whitespace.
     */
    public static String normalize(String value) {
        if (value == null) return "";
        String s = Normalizer.normalize(value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT);
        // The pattern is non-greedy and mixes bracket kinds, so "(" may close with "】". "Song
        // (Live)" becomes "song".
        s = s.replaceAll("[\\(（\\[【].*?[\\)）\\]】]", " ");
        s = s.replaceAll("[\\p{Punct}，。！？、：；·“”‘’…—《》]", " ");
        return s.replaceAll("\\s+", " ").trim();
    }
}
