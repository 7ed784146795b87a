/*
 * Robolectric tests of crash recording, local audio serving and proxying, the startup safe-mode
 * guard, and diagnostic log roll-over. The audio tests talk to LocalAudioServer over real loopback
 * HTTP, one of them against a JDK HttpServer that plays the upstream. The helpers open and readAll
 * build a request with an optional Range header and drain its body. All tests use the Robolectric
 * application context and the shared LocalAudioServer.
 */
package io.github.gartarix.tingyu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import io.github.gartarix.tingyu.diagnostics.DiagnosticLog;
import io.github.gartarix.tingyu.diagnostics.SafeModeReport;
import io.github.gartarix.tingyu.diagnostics.StartupFailurePolicy;
import io.github.gartarix.tingyu.diagnostics.StartupGuard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;

// TingyuApplication stays out of the build until MainActivity compiles, so a plain Application stands in.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DiagnosticsAndLocalAudioTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void crashesAreRecordedOldestFirstAndShownInSafeModeText() throws Exception {
        // The handler is installed first, so the crashing thread below is recorded with source
        // "uncaught".
        CrashDiagnostics.install(context);
        Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); }, "crasher");
        crashing.start();
        // join waits for the thread to die, so its record exists before recordText runs and comes
        // first.
        crashing.join();
        CrashDiagnostics.recordText(context, "startup-guard", "main", "safe-mode-open-failed", "no screen", "origin");
        JSONArray crashes = new JSONArray(CrashDiagnostics.read(context));
        // Exactly two entries, oldest first: the uncaught crash, then the recordText entry.
        assertEquals(2, crashes.length());
        JSONObject first = crashes.getJSONObject(0);
        assertEquals("uncaught", first.getString("source"));
        assertEquals("crasher", first.getString("thread"));
        assertEquals("java.lang.IllegalStateException", first.getString("type"));
        assertEquals("boom", first.getString("message"));
        assertTrue(first.getString("stack").contains("IllegalStateException: boom"));
        assertFalse(first.getString("at").isEmpty());
        // recordText's fourth argument is what is read back as type.
        assertEquals("safe-mode-open-failed", crashes.getJSONObject(1).getString("type"));
        assertTrue(SafeModeReport.buildErrorsText(context).contains("type=java.lang.IllegalStateException"));
    }

    @Test
    public void localAudioIsServedByRange() throws Exception {
        LocalAudioServer server = LocalAudioServer.shared(context);
        byte[] audio = new byte[100];
        // Byte i holds value i, so any slice can be compared with copyOfRange.
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
        try (FileOutputStream out = new FileOutputStream(new File(server.importedAudioDirectory(), "imported-a.mp3"))) {
            out.write(audio);
        }
        String base = "http://127.0.0.1:" + server.start() + "/audio/";
        // Range 10-19 is inclusive, ten bytes at offsets 10 to 19, hence copyOfRange(audio, 10,
        // 20) and "bytes 10-19/100".
        HttpURLConnection partial = open(base + "imported-a.mp3", "bytes=10-19");
        assertEquals(206, partial.getResponseCode());
        assertEquals("bytes 10-19/100", partial.getHeaderField("Content-Range"));
        assertEquals("audio/mpeg", partial.getContentType());
        assertArrayEquals(Arrays.copyOfRange(audio, 10, 20), readAll(partial.getInputStream()));
        // Start 100 equals the file length; the last byte is 99, so the range cannot be satisfied
        // and the answer is 416.
        assertEquals(416, open(base + "imported-a.mp3", "bytes=100-").getResponseCode());
        assertEquals(404, open(base + "imported-missing.mp3", null).getResponseCode());
    }

    @Test
    public void resolvedAudioProxiesUpstreamAndReportsItsStatus() throws Exception {
        HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Upstream stub: a path ending gone.mp3 gets 403 with no body. Any other path gets four
        // bytes, with 206 when a Range header came and 200 without. Content-Range is added only
        // for bytes=0-3.
        upstream.createContext("/song/", exchange -> {
            boolean gone = exchange.getRequestURI().getPath().endsWith("gone.mp3");
            String range = exchange.getRequestHeaders().getFirst("Range");
            byte[] body = "abcd".getBytes(StandardCharsets.US_ASCII);
            if (!gone && "bytes=0-3".equals(range)) exchange.getResponseHeaders().add("Content-Range", "bytes 0-3/10");
            // A length of -1 tells HttpServer there is no response body.
            exchange.sendResponseHeaders(gone ? 403 : range == null ? 200 : 206, gone ? -1 : body.length);
            if (!gone) exchange.getResponseBody().write(body);
            exchange.close();
        });
        upstream.start();
        try {
            String origin = "http://127.0.0.1:" + upstream.getAddress().getPort() + "/song/";
            LocalAudioServer server = LocalAudioServer.shared(context);
            // With false, a loopback origin is accepted; the local URL keeps the upstream file
            // name.
            String local = server.registerResolvedAudio(origin + "C400abc.m4a", false);
            assertTrue(local.startsWith("http://127.0.0.1:") && local.endsWith("/C400abc.m4a"));
            HttpURLConnection proxied = open(local, "bytes=0-3");
            assertEquals(206, proxied.getResponseCode());
            // The upstream status is passed on both as the proxy's status line and in
            // X-Tingyu-Upstream-Status.
            assertEquals("206", proxied.getHeaderField("X-Tingyu-Upstream-Status"));
            assertEquals("bytes 0-3/10", proxied.getHeaderField("Content-Range"));
            assertEquals("abcd", new String(readAll(proxied.getInputStream()), StandardCharsets.US_ASCII));
            HttpURLConnection refused = open(server.registerResolvedAudio(origin + "gone.mp3", false), null);
            assertEquals(403, refused.getResponseCode());
            assertEquals("403", refused.getHeaderField("X-Tingyu-Upstream-Status"));
            try {
                // With true, registering the same loopback origin must throw IOException.
                server.registerResolvedAudio(origin + "custom.mp3", true);
                fail("custom audio on a loopback address must be refused");
            } catch (IOException expected) {
            }
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            upstream.stop(0);
        }
    }

    @Test
    public void testToneIsAValidWaveFileAndFoldersDropEdgeSlashes() throws Exception {
        LocalAudioServer server = LocalAudioServer.shared(context);
        String url = PlaybackTestTone.prepare(server).getString("url");
        // Bytes 0-43 are the 44-byte WAV header; copyOf trims or pads the body to exactly 44.
        byte[] head = Arrays.copyOf(readAll(open(url, "bytes=0-43").getInputStream()), 44);
        String text = new String(head, StandardCharsets.US_ASCII);
        // Checks "RIFF" at 0, "WAVEfmt " at 8-15 and "data" at 36, the offsets of a header with a
        // 16-byte fmt chunk.
        assertEquals("RIFF", text.substring(0, 4));
        assertEquals("WAVEfmt ", text.substring(8, 16));
        assertEquals("data", text.substring(36, 40));
        // Expects the edge slashes of "/Music/Live/" dropped and "abcd-1234" put in front.
        assertEquals("abcd-1234/Music/Live", NativeAudioFolders.mediaFolder("/Music/Live/", "abcd-1234", true));
    }

    @Test
    public void startupGuardEntersSafeModeOnlyForARepeatedCrash() throws Exception {
        // decide is checked directly: (false, false, 1) asks for safe mode, while true as the
        // first argument gives a count of 0.
        assertTrue(StartupFailurePolicy.decide(false, false, 1).safeMode);
        assertEquals(0, StartupFailurePolicy.decide(true, false, 1).consecutive);
        StartupGuard.begin(context);
        // Two earlier failed starts are stored, so the reason of the latest exit record decides.
        context.getSharedPreferences("tingyu_startup_guard", Context.MODE_PRIVATE).edit()
            .putInt("consecutive", 2).putBoolean("safe_mode", false).commit();
        ShadowActivityManager activities = Shadows.shadowOf(context.getSystemService(ActivityManager.class));
        // A user-requested exit does not count as a crash: no safe mode, and the count is reported
        // as 0.
        activities.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_USER_REQUESTED, 1_000));
        assertFalse(StartupGuard.shouldEnterSafeMode(context));
        assertEquals(0, StartupGuard.summary(context).getInt("consecutiveFailures"));
        context.getSharedPreferences("tingyu_startup_guard", Context.MODE_PRIVATE).edit()
            .putInt("consecutive", 2).commit();
        // With the count set back to 2, a crash at timestamp 2,000, newer than the 1,000 exit,
        // puts the guard into safe mode.
        activities.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH, 2_000));
        assertTrue(StartupGuard.shouldEnterSafeMode(context));
        assertTrue(StartupGuard.inSafeMode(context));
    }

    @Test
    public void diagnosticLogRollsOverPast512KiB() throws Exception {
        DiagnosticLog.install(context);
        char[] filler = new char[4000];
        Arrays.fill(filler, 'x');
        StringBuilder batch = new StringBuilder();
        // 140 lines of about 4,025 characters each make roughly 563,500 bytes, past the
        // 524,288-byte (512 KiB) limit, so one roll-over to the -1 file is expected.
        for (int i = 0; i < 140; i++) {
            batch.append("{\"t\":").append(i).append(",\"e\":\"fill\",\"f\":\"").append(filler).append("\"}\n");
        }
        DiagnosticLog.ingest(batch.toString());
        File rolled = new File(context.getFilesDir(), "diagnostics/events-" + DiagnosticLog.sessionId() + "-1.jsonl");
        // Polls up to 100 × 50 ms, five seconds, because the batch is written in the background.
        for (int wait = 0; wait < 100 && !rolled.exists(); wait++) Thread.sleep(50);
        assertTrue(rolled.exists());
        File first = new File(context.getFilesDir(), "diagnostics/events-" + DiagnosticLog.sessionId() + ".jsonl");
        // The first file rolls only once it has reached the limit.
        assertTrue(first.length() >= 512 * 1024);
        // Error lines, written at once, count toward the same limit.
        JSONObject wide = new JSONObject();
        // Each event carries 20 fields of 240 characters, over 4,800 bytes, so 120 events pass
        // 576,000 bytes: enough to fill the -1 file and roll to -2.
        for (int k = 0; k < 20; k++) wide.put("k" + k, new String(filler, 0, 240));
        for (int i = 0; i < 120; i++) DiagnosticLog.event("test", "error", "wide", wide);
        // Checked at once, with no polling, unlike the first roll-over.
        assertTrue(new File(context.getFilesDir(), "diagnostics/events-" + DiagnosticLog.sessionId() + "-2.jsonl").exists());
    }

    private static Object exit(int reason, long timestamp) {
        // Only reason and timestamp are set; the guard reads the newest record by timestamp.
        return ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setReason(reason).setTimestamp(timestamp).build();
    }

    private static HttpURLConnection open(String url, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Range is set only when given, so null exercises the full-body path.
        if (range != null) connection.setRequestProperty("Range", range);
        return connection;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // The stream is closed once drained, which also releases the connection's body.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
