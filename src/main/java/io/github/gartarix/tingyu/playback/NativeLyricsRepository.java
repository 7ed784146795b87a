/*
 * Fetches synced lyrics natively: searches the lyrics host (ResolverCredentials "lyrics"/"base")
 * for candidates shaped like LyricMatch.Candidate, picks one with LyricMatch and builds the
 * LyricInfoPayload JSON. Hits are kept on disk under cacheDir/native-lyrics (<sha1>.json), misses
 * as <sha1>.none markers for NEGATIVE_TTL_MS. A 429 opens a shared Retry-After window, and a
 * fetch never outlasts its LyricFetchBudget.
 */
package io.github.gartarix.tingyu.playback;

import android.content.Context;

import io.github.gartarix.tingyu.resolver.ResolverCredentials;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton returned by get. Between calls it keeps only the cache directory on disk
 * and the volatile retryNotBefore deadline.
 */
public final class NativeLyricsRepository {
    /** Anything but CACHE_HIT/FETCHED/NOT_FOUND/RATE_LIMITED/NO_IDENTITY is a retryable failure. */
    public enum Status { CACHE_HIT, FETCHED, NOT_FOUND, RATE_LIMITED, NO_IDENTITY, NETWORK, HTTP_ERROR, UNCONFIGURED, BUDGET, CANCELLED }

    /**
     * Immutable outcome of a cache read or fetch. json is non-null only for CACHE_HIT and FETCHED,
     * and durationDeltaMs is -1 when load picked no candidate.
     */
    public static final class Result {
        public final Status status;
        public final String attempt, source, json;
        public final int httpStatus, candidateCount, score, durationDeltaMs;
        public final boolean hasTranslation;
        Result(Status status, String attempt, int httpStatus, int candidateCount, int score, int durationDeltaMs,
                String json, boolean hasTranslation) {
            // source is always SOURCE, so every result is tagged with the same lyrics provider.
            this.status = status; this.attempt = attempt; this.source = SOURCE; this.httpStatus = httpStatus;
            this.candidateCount = candidateCount; this.score = score; this.durationDeltaMs = durationDeltaMs;
            this.json = json; this.hasTranslation = hasTranslation;
        }
        /**
         * True for a hit or a fetch; an empty json string counts as no timeline.
         */
        public boolean hasTimeline() { return json != null && !json.isEmpty(); }
    }

    static final String SOURCE = "lyrics";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the time a .none marker keeps a song from being
     * searched again.
     */
    static final long NEGATIVE_TTL_MS = 24L * 60 * 60 * 1000;
    private static final String USER_AGENT = "Tingyu/1.3.50 (+https://tingyu.example)";
    /**
     * volatile so the unsynchronised fast path in get sees a fully constructed instance.
     */
    private static volatile NativeLyricsRepository instance;

    /**
     * Double-checked locking: the first caller's Context fixes the cache directory, and later
     * Contexts are ignored.
     */
    public static NativeLyricsRepository get(Context ctx) {
        if (instance != null) return instance;
        synchronized (NativeLyricsRepository.class) {
            if (instance == null) instance = new NativeLyricsRepository(ctx);
            return instance;
        }
    }

    /** Lower-case hex SHA-1 of the UTF-8 bytes; the cache file names of lyrics and artwork. */
    public static String sha1(String value) {
        try {
            // A null value is hashed as the empty string instead of throwing, so it still maps to
            // a stable file name.
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(40);
            // Each digest byte becomes two hex digits, high nibble first. The mask after the shift
            // drops sign extension: byte 0xF3 (-13) gives 'f' then '3'. Twenty bytes make 40
            // characters.
            for (byte b : digest) out.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            return out.toString();
        } catch (Exception e) {
            // Any digest failure is rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private final File dir;
    private final OkHttpClient client;
    /** Epoch millis before which no search is sent; set only from a 429 response. */
    private volatile long retryNotBefore;

    private NativeLyricsRepository(Context ctx) {
        // write calls mkdirs again, so caching still works if the directory is removed later.
        dir = new File(ctx.getApplicationContext().getCacheDir(), "native-lyrics"); dir.mkdirs();
        // These timeouts apply as they are when load gets no budget; with a budget, the call
        // timeout is replaced per request.
        client = new OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS).callTimeout(16, TimeUnit.SECONDS).build();
    }

    public long retryNotBefore() { return retryNotBefore; }

    /** Disk-only read: a hit, a live negative marker (NOT_FOUND, no json), or null. */
    public Result readCache(String songKey) { return readCache(songKey, 0); }

    /**
     * generation goes to LyricInfoPayload.build unchanged; the public overload passes 0.
     */
    private Result readCache(String songKey, int generation) {
        if (songKey == null || songKey.isEmpty()) return null;
        // Hits store the raw LRC plus metadata, and the payload is rebuilt on each read so it
        // carries the caller's generation.
        File hit = file(songKey, ".json");
        if (hit.isFile()) {
            try {
                JSONObject entry = new JSONObject(new String(Files.readAllBytes(hit.toPath()), StandardCharsets.UTF_8));
                LyricInfoPayload.Result payload = LyricInfoPayload.build(entry.optString("title"), entry.optString("artist"),
                        entry.optString("album"), entry.optString("id"), entry.optLong("durationMs"),
                        LrcParser.parse(entry.optString("lrc")), generation, SOURCE);
                if (payload != null) return new Result(Status.CACHE_HIT, "cache", 0, entry.optInt("candidates"),
                        entry.optInt("score"), entry.optInt("delta"), payload.json, payload.hasTranslation);
            } catch (Exception ignored) { }
            // Reached when reading or parsing fails or build returns null. The broken hit is
            // deleted and the negative marker is checked next.
            hit.delete();
        }
        File none = file(songKey, ".none");
        if (!none.isFile()) return null;
        // Marker age comes from its modification time, which touch refreshes. A marker written 23
        // h ago still answers NOT_FOUND; one written 25 h ago is deleted and null is returned, so
        // load searches again.
        if (System.currentTimeMillis() - none.lastModified() < NEGATIVE_TTL_MS)
            return new Result(Status.NOT_FOUND, "negative-cache", 0, 0, 0, -1, null, false);
        none.delete();
        return null;
    }

    /**
     * Removes only the .none marker; a stored hit is kept.
     */
    public void forgetNegative(String songKey) { if (songKey != null) file(songKey, ".none").delete(); }

    /**
     * Cache first, then one search. stillWanted is asked before the request; the budget (nullable)
     * caps the call's timeout and refuses work once spent.
     */
    public Result load(SongInfo song, int generation, LyricFetchBudget budget, BooleanSupplier stillWanted) {
        // songKey names the cache files and title is the one required search parameter, so without
        // either nothing can be looked up.
        if (song == null || song.songKey.isEmpty() || song.title.isEmpty())
            return new Result(Status.NO_IDENTITY, "identity", 0, 0, 0, -1, null, false);
        // The cache is read before credentials, rate limit and budget, so stored lyrics still load
        // while unconfigured or rate limited.
        Result cached = readCache(song.songKey, generation);
        if (cached != null) return cached;
        String base = ResolverCredentials.value(SOURCE, "base").trim();
        // Trailing slashes are stripped before /search is appended, so a base ending in "api//"
        // gives "api/search". HttpUrl.parse returns null for text it cannot parse as an http or
        // https URL, which leads to UNCONFIGURED.
        HttpUrl url = base.isEmpty() ? null : HttpUrl.parse(base.replaceAll("/+$", "") + "/search");
        if (url == null) return new Result(Status.UNCONFIGURED, "no-base", 0, 0, 0, -1, null, false);
        long now = System.currentTimeMillis();
        // Uses wall-clock time to match the epoch deadline taken from Retry-After. The budget
        // below uses the elapsed-realtime clock instead.
        if (now < retryNotBefore) return new Result(Status.RATE_LIMITED, "retry-after", 429, 0, 0, -1, null, false);
        long clock = android.os.SystemClock.elapsedRealtime();
        // Budget and stillWanted are checked last, just before the request is built and sent.
        if (budget != null && budget.expired(clock)) return new Result(Status.BUDGET, "budget", 0, 0, 0, -1, null, false);
        if (stillWanted != null && !stillWanted.getAsBoolean()) return new Result(Status.CANCELLED, "not-wanted", 0, 0, 0, -1, null, false);
        HttpUrl.Builder query = url.newBuilder().addQueryParameter("trackName", song.title);
        if (!song.artist.isEmpty()) query.addQueryParameter("artistName", song.artist);
        if (!song.album.isEmpty()) query.addQueryParameter("albumName", song.album);
        // Optional parameters are sent only when known; a durationMs of 0 or less is left out.
        if (song.durationMs > 0) query.addQueryParameter("durationMs", String.valueOf(song.durationMs));
        Request request = new Request.Builder().url(query.build()).header("User-Agent", USER_AGENT)
                .header("Accept", "application/json").build();
        // With a budget, the call timeout becomes its remaining time, floored at 1 ms so that a
        // remaining 0 does not turn into OkHttp's 0, which means no timeout.
        OkHttpClient call = budget == null ? client
                : client.newBuilder().callTimeout(Math.max(1L, budget.remaining(clock)), TimeUnit.MILLISECONDS).build();
        JSONArray rows;
        int http;
        // try-with-resources closes the response on every return path.
        try (Response response = call.newCall(request).execute()) {
            http = response.code();
            // A 429 sets the shared deadline and writes no negative marker, so the song is tried
            // again once the window ends.
            if (http == 429) {
                retryNotBefore = ResourceCachePolicy.retryNotBefore(response.header("Retry-After"), System.currentTimeMillis());
                return new Result(Status.RATE_LIMITED, "search", http, 0, 0, -1, null, false);
            }
            // Non-2xx codes or a missing body give HTTP_ERROR without a marker, so the song stays
            // retryable.
            if (!response.isSuccessful() || response.body() == null)
                return new Result(Status.HTTP_ERROR, "search", http, 0, 0, -1, null, false);
            // The body must be a JSON array; an object or malformed text raises the JSONException
            // caught below.
            rows = new JSONArray(response.body().string());
        } catch (IOException error) {
            // Connection failures and timeouts, including the budget-derived call timeout, report
            // http -1.
            return new Result(Status.NETWORK, "search", -1, 0, 0, -1, null, false);
        } catch (org.json.JSONException error) {
            // 200 is reported because only a successful response reaches the parse.
            return new Result(Status.HTTP_ERROR, "search-json", 200, 0, 0, -1, null, false);
        }
        List<LyricMatch.Candidate> candidates = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            // Rows that are not objects are skipped. Missing fields fall back to the opt defaults:
            // 0, an empty string or false.
            JSONObject row = rows.optJSONObject(i);
            if (row != null) candidates.add(new LyricMatch.Candidate(row.optLong("id"), row.optString("trackName"),
                    row.optString("artistName"), row.optString("albumName"), row.optLong("durationMs"),
                    row.optBoolean("instrumental"), row.optString("syncedLyrics"), row.optString("plainLyrics")));
        }
        LyricMatch.Score best = LyricMatch.pick(candidates, song.title, song.artist, song.album, song.durationMs);
        // An instrumental pick, or synced lyrics that parse to null, gives no lines and ends as
        // NOT_FOUND.
        List<LrcParser.Line> lines = best == null || best.candidate.instrumental ? null : LrcParser.parse(best.candidate.syncedLyrics);
        LyricInfoPayload.Result payload = lines == null ? null : LyricInfoPayload.build(song.title, song.artist,
                song.album, song.songId(), song.durationMs, lines, generation, SOURCE);
        int score = best == null ? 0 : best.score, delta = best == null ? -1 : best.durationDeltaMs;
        // Any miss (no pick, instrumental, or no payload) writes a .none marker that blocks
        // searches for NEGATIVE_TTL_MS.
        if (payload == null) {
            touch(file(song.songKey, ".none"));
            return new Result(Status.NOT_FOUND, "search", http, candidates.size(), score, delta, null, false);
        }
        try {
            // Stores the payload's inputs rather than its JSON, so readCache can rebuild it with
            // its own generation.
            write(file(song.songKey, ".json"), new JSONObject().put("title", song.title).put("artist", song.artist)
                    .put("album", song.album).put("id", song.songId()).put("durationMs", song.durationMs)
                    .put("lrc", best.candidate.syncedLyrics).put("candidates", candidates.size())
                    .put("score", score).put("delta", delta).toString());
            // The marker is removed only after the hit is on disk. A failed write is swallowed
            // below, so the fetched lyrics are still returned, just not cached.
            forgetNegative(song.songKey);
        } catch (Exception ignored) { }
        return new Result(Status.FETCHED, "search", http, candidates.size(), score, delta, payload.json, payload.hasTranslation);
    }

    public long diskBytes() { return ResourceDiskBudget.bytes(dir); }

    /** Drops every cached hit and miss; in-progress .tmp writes stay. */
    public void clearDownloadable() {
        File[] files = dir.listFiles();
        // .tmp files are skipped so that a concurrent write still finds its source when it
        // renames.
        if (files != null) for (File f : files) if (!f.getName().endsWith(".tmp")) f.delete();
    }

    /**
     * Hit and marker share the SHA-1 of songKey as their base name.
     */
    private File file(String songKey, String suffix) { return new File(dir, sha1(songKey) + suffix); }

    private void touch(File f) {
        // createNewFile returns false when the marker already exists; its modification time is
        // then bumped, which restarts the TTL. An IO error leaves no marker.
        try { if (!f.createNewFile()) f.setLastModified(System.currentTimeMillis()); } catch (IOException ignored) { }
    }

    /** Writes through a sibling .tmp and a rename, then prunes to the lyrics disk budget. */
    private void write(File out, String text) throws IOException {
        dir.mkdirs();
        File tmp = new File(dir, out.getName() + ".tmp");
        try (FileOutputStream s = new FileOutputStream(tmp)) { s.write(text.getBytes(StandardCharsets.UTF_8)); }
        // If the rename fails, the temp file is removed and the IOException reaches load's catch,
        // leaving no hit.
        if (!tmp.renameTo(out)) { tmp.delete(); throw new IOException("disk-write"); }
        // After each successful write, the directory is pruned against
        // ResourceCachePolicy.LYRICS_BYTES.
        ResourceDiskBudget.prune(dir, ResourceCachePolicy.LYRICS_BYTES, f -> false);
    }
}
