/*
 * Runs NativeLyricsRepository against a loopback HttpServer: titles with "Busy" get 429 and
 * Retry-After 120, titles with "Song" get one synced row, and any other title gets an empty array.
 * setUp points the "lyrics" credentials base at that server and resets the repository singleton,
 * so each test starts with a fresh repository. The requests counter records every hit, which lets
 * tests prove that cache hits, negative cache, rate limit, budget and cancellation send nothing.
 */
package io.github.gartarix.tingyu.playback;

import static org.junit.Assert.*;

import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import io.github.gartarix.tingyu.resolver.ResolverCredentials;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The lyrics search against a loopback server: disk cache, negative cache, Retry-After, budget. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeLyricsRepositoryTest {
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private NativeLyricsRepository repository;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/search", exchange -> {
            requests.incrementAndGet();
            String query = exchange.getRequestURI().getQuery();
            int code = 200;
            JSONArray rows = new JSONArray();
            try {
                if (query.contains("trackName=Busy")) {
                    code = 429;
                    exchange.getResponseHeaders().add("Retry-After", "120");
                } else if (query.contains("trackName=Song")) {
                    rows.put(new JSONObject().put("id", 7).put("trackName", "Song").put("artistName", "Singer")
                            .put("albumName", "").put("durationMs", 200_000).put("instrumental", false)
                            .put("syncedLyrics", "[00:01.00]hello\n[00:02.00]world").put("plainLyrics", "hello"));
                }
            } catch (Exception e) { throw new RuntimeException(e); }
            byte[] body = rows.toString().getBytes(StandardCharsets.UTF_8);
            // An empty result still sends a JSON body "[]" with its exact length.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        // The base ends in "/" so the repository can append the search path.
        ResolverCredentials.configure("lyrics", Collections.singletonMap("base",
                "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/"));
        Field instance = NativeLyricsRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the private static instance makes get build a new repository for this server.
        instance.set(null, null);
        repository = NativeLyricsRepository.get(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Removing the config keeps this server's address out of later tests.
        ResolverCredentials.configure("lyrics", null);
    }

    private static SongInfo song(String key, String title) {
        return new SongInfo(key, title, "Singer", "", 200_000, "", "qq", "mid-" + key, 1);
    }

    @Test
    public void fetchesOnceThenServesHitsAndMissesFromCache() throws Exception {
        // Arguments: song, a session generation, no budget, and a supplier saying the song is
        // still wanted.
        NativeLyricsRepository.Result fetched = repository.load(song("k1", "Song"), 3, null, () -> true);
        assertEquals(NativeLyricsRepository.Status.FETCHED, fetched.status);
        JSONObject payload = new JSONObject(fetched.json);
        // Times are rewritten with three-digit milliseconds and each line ends in a newline.
        assertEquals("[00:01.000]hello\n[00:02.000]world\n", payload.getString("lyric"));
        assertEquals(3, payload.getInt("sessionGeneration"));
        // The second load is served from cache with no request; the count stays at 1.
        assertEquals(NativeLyricsRepository.Status.CACHE_HIT, repository.load(song("k1", "Song"), 4, null, () -> true).status);
        assertTrue(repository.readCache("k1").hasTimeline());
        assertEquals(1, requests.get());

        assertEquals(NativeLyricsRepository.Status.NOT_FOUND, repository.load(song("k2", "Nothing"), 1, null, () -> true).status);
        // The miss is cached too: the second NOT_FOUND sends nothing and the count stays at 2.
        NativeLyricsRepository.Result negative = repository.load(song("k2", "Nothing"), 1, null, () -> true);
        assertEquals(NativeLyricsRepository.Status.NOT_FOUND, negative.status);
        assertFalse(negative.hasTimeline());
        assertEquals(2, requests.get());
        // forgetNegative drops the cached miss, so the next load asks the server again.
        repository.forgetNegative("k2");
        assertNull(repository.readCache("k2"));
        repository.load(song("k2", "Nothing"), 1, null, () -> true);
        assertEquals(3, requests.get());
        assertTrue(repository.diskBytes() > 0);
        // clearDownloadable removes the cached k1 lyrics.
        repository.clearDownloadable();
        assertNull(repository.readCache("k1"));
    }

    @Test
    public void retryAfterAndBudgetStopRequests() {
        long before = System.currentTimeMillis();
        assertEquals(NativeLyricsRepository.Status.RATE_LIMITED, repository.load(song("k3", "Busy"), 1, null, () -> true).status);
        // Retry-After 120 pushes the next allowed time to at least 119 s after the request began,
        // allowing for clock rounding.
        assertTrue(repository.retryNotBefore() >= before + 119_000);
        // A different song is refused as rate limited without a request.
        assertEquals(NativeLyricsRepository.Status.RATE_LIMITED, repository.load(song("k4", "Song"), 1, null, () -> true).status);
        assertEquals(1, requests.get());
    }

    @Test
    public void spentBudgetOrUnwantedSongSendsNothing() {
        // A budget started 30 s ago already counts as spent.
        LyricFetchBudget spent = LyricFetchBudget.start(SystemClock.elapsedRealtime() - 30_000);
        assertEquals(NativeLyricsRepository.Status.BUDGET, repository.load(song("k5", "Song"), 1, spent, () -> true).status);
        // A supplier answering false cancels the load before any request.
        assertEquals(NativeLyricsRepository.Status.CANCELLED, repository.load(song("k5", "Song"), 1, null, () -> false).status);
        assertEquals(0, requests.get());
    }
}
