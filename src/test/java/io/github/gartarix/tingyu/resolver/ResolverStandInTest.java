package io.github.gartarix.tingyu.resolver;

import static org.junit.Assert.*;

import io.github.gartarix.tingyu.lx.LxRuntimeHost;
import io.github.gartarix.tingyu.playback.NativeLyricsRepository;
import io.github.gartarix.tingyu.playback.NativePlaylist;
import io.github.gartarix.tingyu.playback.SongInfo;
import io.github.gartarix.tingyu.standin.MusicStandIn;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Song URLs, an LX script's musicUrl and lyrics from the music stand-in (stubs/server), serving examples/media; the
 * fixed HTTPS hosts reach it through the run's hosts file and trust store (pom.xml standin.jvm). Each with an unknown song.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResolverStandInTest {
    private static final File MEDIA = new File("examples/media");
    private static MusicStandIn standIn;

    @BeforeClass
    public static void start() throws Exception {
        standIn = new MusicStandIn(MEDIA, new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), 0, 443);
    }

    @AfterClass
    public static void stop() { standIn.close(); }

    @After
    public void tearDown() {
        for (String provider : new String[] {"qq", "netease", "kugou", "lyrics"}) ResolverCredentials.configure(provider, null);
        LxRuntimeHost.INSTANCE.clear();
    }

    private static NativePlaylist.Track track(String provider, String id, String sourceId) {
        return new NativePlaylist.Track(provider + ":" + id, provider, id, "Morning Light", "Loopback Trio", "", 500, "", "", sourceId);
    }

    private static void assertServesAudio(SourceResolution resolution, String expectedUrl) throws Exception {
        assertTrue(resolution.reason, resolution.ok());
        assertEquals(expectedUrl, resolution.url);
        try (InputStream in = new URL(resolution.url).openStream()) {
            assertEquals("RIFF", new String(in.readNBytes(4), StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void qqBackendThenLoginVkeyRung() throws Exception {
        ResolverCredentials.configure("qq", Map.of("base", standIn.httpBase(), "loginCookie", "uin=o10001; qm_keyst=Q_KEY"));
        assertServesAudio(QqResolver.fromCredentials().resolve(track("qq", "morning", ""), "high"), standIn.httpBase() + "/audio/morning.wav");
        SourceResolution missing = QqResolver.fromCredentials().resolve(track("qq", "nosuch", ""), "high");
        assertFalse(missing.ok());
        assertTrue(missing.reason, missing.reason.contains("no purl"));

        ResolverCredentials.configure("qq", Map.of("loginCookie", "uin=o10001; qm_keyst=Q_KEY"));
        SourceResolution vkey = QqResolver.fromCredentials().resolve(track("qq", "evening", ""), "high");
        assertServesAudio(vkey, "https://u.y.qq.com/audio/evening.wav?fn=M800evening.mp3");
        assertEquals("M800", QqResolver.prefixFromFilename(vkey.quality));
    }

    @Test
    public void neteaseAndKugouOverTheirHttpsHosts() throws Exception {
        ResolverCredentials.configure("netease", Map.of("cookie", "MUSIC_U=n_token"));
        NeteaseResolver netease = NeteaseResolver.fromCredentials();
        SourceResolution song = netease.resolve(track("netease", "morning", ""), "lossless");
        assertServesAudio(song, "https://interface.music.163.com/audio/morning.wav");
        assertEquals("lossless", song.quality);
        assertFalse(netease.resolve(track("netease", "nosuch", ""), "lossless").ok());

        ResolverCredentials.configure("kugou", Map.of("cookie", "userid=42; token=k_token"));
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(MEDIA, "evening.wav").toPath())));
        assertServesAudio(KugouResolver.fromCredentials().resolve(track("kugou", hash, ""), "standard"), "https://gateway.kugou.com/audio/evening.wav");
        assertFalse(KugouResolver.fromCredentials().resolve(track("kugou", "0123456789abcdef0123456789abcdef", ""), "standard").ok());
    }

    @Test
    public void lxTrackResolvedByTheExampleUserScript() throws Exception {
        LxRuntimeHost.INSTANCE.attach(RuntimeEnvironment.getApplication());
        assertTrue(LxRuntimeHost.INSTANCE.install("standin", "Music stand-in source", "1.0.0", "", "", "",
                new String(Files.readAllBytes(new File("examples/lx-user-script.js").toPath()), StandardCharsets.UTF_8)));
        assertServesAudio(ResolverRegistry.get().resolve(track("qq", "morning", "lx:tx"), "high"), "https://music.standin.test/audio/morning.wav");
        SourceResolution missing = ResolverRegistry.get().resolve(track("qq", "nosuch", "lx:tx"), "high");
        assertFalse(missing.ok());
        assertTrue(missing.reason, missing.reason.contains("no such song"));
    }

    @Test
    public void lyricsSearchFindsTheLrcFile() throws Exception {
        ResolverCredentials.configure("lyrics", Map.of("base", standIn.httpBase()));
        Field instance = NativeLyricsRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        NativeLyricsRepository repository = NativeLyricsRepository.get(RuntimeEnvironment.getApplication());
        NativeLyricsRepository.Result found = repository.load(
                new SongInfo("qq:morning", "Morning Light", "Loopback Trio", "Stand-in Sessions", 500, "", "qq", "morning", 1), 1, null, () -> true);
        assertEquals(NativeLyricsRepository.Status.FETCHED, found.status);
        assertTrue(found.json, found.json.contains("First light on the wire"));
        assertEquals(NativeLyricsRepository.Status.NOT_FOUND, repository.load(
                new SongInfo("qq:nosuch", "Nowhere Song", "Loopback Trio", "", 500, "", "qq", "nosuch", 1), 1, null, () -> true).status);
    }
}
