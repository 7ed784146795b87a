/*
 * Tests LxRuntimeHost, a process-wide singleton: attach gives it a context, install loads a
 * script, prepare reports a source's qualities, and resolve asks the script's request handler for
 * a URL. Installs follow each other on the same instance, and tearDown clears it between tests.
 * Two one-line cases check LxHttp URL validation and LxUtility AES output size.
 */
package io.github.gartarix.tingyu.lx;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A user LX script runs in QuickJS (the JVM artifact) and answers musicUrl. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LxRuntimeHostTest {

    /**
     * INSTANCE outlives each test, so clearing it keeps an installed script from leaking into the
     * next one.
     */
    @After
    public void tearDown() { LxRuntimeHost.INSTANCE.clear(); }

    @Test
    public void scriptDeclaringMusicUrlResolvesAndOneWithoutItFailsToStart() throws Exception {
        LxRuntimeHost.INSTANCE.attach(RuntimeEnvironment.getApplication());
        // install returns true once the script sends 'inited' with a source; the handler builds
        // its URL from info.musicInfo.songmid.
        assertTrue(LxRuntimeHost.INSTANCE.install("t", "test", "1", "", "", "",
                "lx.on('request', ({source, action, info}) => Promise.resolve('https://audio.example.test/' + info.musicInfo.songmid + '.mp3'));\n"
                + "lx.send('inited', {sources: {tx: {name: 'tx', type: 'music', actions: ['musicUrl'], qualitys: ['128k', '320k']}}});"));
        // Asked for "qq", prepare returns the qualities that the tx source declared.
        assertEquals(java.util.Arrays.asList("128k", "320k"), LxRuntimeHost.INSTANCE.prepare("qq"));
        LxOutcome outcome = LxRuntimeHost.INSTANCE.resolve("tx", "320k", new JSONObject().put("songmid", "abc"));
        assertTrue(outcome.getOk());
        assertEquals("https://audio.example.test/abc.mp3", outcome.getValue());

        // clearInterval on a timeout id cancels it without running it.
        assertTrue(LxRuntimeHost.INSTANCE.install("t", "test", "3", "", "", "",
                "let fired = false; clearInterval(setTimeout(() => { fired = true; }, 5000));\n"
                + "lx.on('request', () => Promise.resolve('https://audio.example.test/' + fired + '.mp3'));\n"
                + "lx.send('inited', {sources: {tx: {name: 'tx', type: 'music', actions: ['musicUrl'], qualitys: ['128k']}}});"));
        // fired is still false, so the cleared timeout never ran.
        assertEquals("https://audio.example.test/false.mp3",
                LxRuntimeHost.INSTANCE.resolve("tx", "128k", new JSONObject().put("songmid", "a")).getValue());

        // A script declaring no sources leaves prepare with null and records an init error.
        LxRuntimeHost.INSTANCE.install("t", "test", "2", "", "", "", "lx.send('inited', {sources: {}});");
        assertNull(LxRuntimeHost.INSTANCE.prepare("qq"));
        assertNotNull(LxRuntimeHost.INSTANCE.lastInitError());
    }

    @Test
    public void anIpv6LiteralHoldingALoopbackAddressIsRefused() {
        // An IPv4-mapped IPv6 literal for loopback is refused like the plain loopback address.
        assertThrows(IllegalArgumentException.class, () -> LxHttp.INSTANCE.validateUrl("http://[::ffff:127.0.0.1]/a.mp3"));
    }

    @Test
    public void aes256CbcEncrypts() {
        // One plaintext byte with a 32-byte key and 16-byte IV comes out as one 16-byte block.
        assertEquals(16, LxUtility.INSTANCE.aesEncrypt(new byte[1], "aes-256-cbc", new byte[32], new byte[16]).length);
    }
}
