/*
 * Checks that credentials configured per provider reach QqResolver.fromCredentials and the
 * registry, and that BodianResolver.jsonField never yields null. The tests change the static
 * ResolverCredentials, so tearDown clears the qq values and refreshes the registry to keep later
 * tests from seeing them.
 */
package io.github.gartarix.tingyu.resolver;

import static org.junit.Assert.*;

import io.github.gartarix.tingyu.playback.NativePlaylist;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Credentials the page sends reach the resolvers the registry rebuilds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResolverCredentialsTest {

    @After
    public void tearDown() {
        ResolverCredentials.configure("qq", null);
        ResolverRegistry.get().refresh();
    }

    @Test
    public void configuredValuesReachTheRebuiltResolvers() {
        // Before any configure call, qq has nothing to attempt with.
        assertFalse(QqResolver.fromCredentials().canAttempt());
        Map<String, String> qq = new HashMap<>();
        qq.put("base", "http://backend.test/api");
        qq.put("cookieAsHeader", "true");
        ResolverCredentials.configure("qq", qq);
        assertEquals("true", ResolverCredentials.value("qq", "cookieAsHeader"));
        // Keys never set read as "", both for a configured provider and for one never configured.
        assertEquals("", ResolverCredentials.value("qq", "cookie"));
        assertEquals("", ResolverCredentials.value("netease", "cookie"));
        // Setting base, with no cookie, is enough for backendUsable here.
        assertTrue(QqResolver.fromCredentials().backendUsable());
        // A new map replaces the provider's values; an empty one clears them.
        ResolverCredentials.configure("qq", new HashMap<>());
        assertEquals("", ResolverCredentials.value("qq", "base"));
        assertFalse(QqResolver.fromCredentials().backendUsable());
    }

    @Test
    public void servicesWithoutEndpointsStayUnsupportedAndJsonFieldNeverNull() {
        // Refresh first, so the registry is built from the cleared credentials.
        ResolverRegistry.get().refresh();
        NativePlaylist.Track track = new NativePlaylist.Track("b1", "bodian", "m", "t", "", "", 0, "", "");
        // With no endpoint for this service, resolve reports UNSUPPORTED rather than throwing.
        assertEquals(SourceResolution.Status.UNSUPPORTED, ResolverRegistry.get().resolve(track, "320").status);
        // A null input and a JSON null both give "", and a number comes back as its decimal text.
        assertEquals("", BodianResolver.jsonField(null, "hash"));
        assertEquals("", BodianResolver.jsonField("{\"hash\":null}", "hash"));
        assertEquals("12", BodianResolver.jsonField("{\"albumId\":12}", "albumId"));
    }
}
