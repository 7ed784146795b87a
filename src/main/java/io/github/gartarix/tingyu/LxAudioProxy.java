/*
 * Fetches user-supplied audio URLs while keeping requests off loopback, private and other
 * non-public networks. validate checks URL form, rejects local-looking host names and checks
 * literal IP hosts. The client's DNS resolver checks every address that a host name resolves to.
 * The client's own redirect handling is off, so execute follows Location headers itself and passes
 * every hop through validate again.
 */
package io.github.gartarix.tingyu;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class LxAudioProxy {
    /**
     * Shared by all calls; one non-public address among the results fails the whole lookup instead
     * of being filtered out.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .dns(host -> {
                List<InetAddress> addresses = Dns.SYSTEM.lookup(host);
                for (InetAddress address : addresses) {
                    if (!isPublicAddress(address)) {
                        throw new UnknownHostException("Custom audio must resolve to a public address");
                    }
                }
                return addresses;
            })
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    private LxAudioProxy() {}

    static boolean isPublicAddress(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || address.isMulticastAddress()) return false;
        byte[] raw = address.getAddress();
        // IPv6: reject unique local addresses (fc00::/7)
        if (raw.length == 16) return (raw[0] & 0xfe) != 0xfc;
        int a = raw[0] & 0xff;
        int b = raw[1] & 0xff;
        // IPv4: reject 0/8, 224+ , 100.64/10, 198.18/15 and 192.0/16
        return a != 0 && a < 224
                && (a != 100 || b < 64 || b > 127)
                && (a != 198 || b != 18 && b != 19)
                && (a != 192 || b != 0);
    }

    static HttpUrl validate(String text) throws IOException {
        HttpUrl url;
        try {
            // OkHttp's HttpUrl.get accepts only http and https and throws IllegalArgumentException
            // otherwise, which is rethrown as IOException.
            url = HttpUrl.get(text);
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid custom audio URL", error);
        }
        String host = url.host();
        // Rejects embedded credentials, localhost, .local names and single-label hosts; IPv6
        // literals contain ':' and are let through to the address check below.
        if (!url.username().isEmpty() || !url.password().isEmpty()
                || host.equals("localhost") || host.endsWith(".local")
                || !host.contains(".") && !host.contains(":")) {
            throw new IOException("Custom audio requires a public HTTP(S) URL");
        }
        try {
            // Literal IP hosts are checked directly; names are checked on DNS lookup
            if (host.matches("[0-9.]+") || host.contains(":")) {
                // Parsing a literal address needs no network lookup.
                if (!isPublicAddress(InetAddress.getByName(host))) {
                    throw new IOException("Private custom audio URL");
                }
            }
        } catch (UnknownHostException error) {
            throw new IOException("Invalid custom audio address", error);
        }
        return url;
    }

    static Response execute(Request original) throws IOException {
        // The incoming URL is checked before any connection, with the other request fields kept.
        Request request = original.newBuilder().url(validate(original.url().toString())).build();
        // At most six requests are made; if the sixth response is still a redirect, the loop ends
        // and throws.
        for (int redirects = 0; redirects <= 5; redirects++) {
            Response response = CLIENT.newCall(request).execute();
            int code = response.code();
            String location = response.header("Location");
            // A redirect status without a Location header is returned to the caller unchanged.
            if (code != 301 && code != 302 && code != 303 && code != 307
                    && code != 308 || location == null) return response;
            // Resolved against the URL actually requested, so relative Locations work; unparseable
            // ones yield null.
            HttpUrl next = response.request().url().resolve(location);
            // Closed before the next request so its connection is released.
            response.close();
            if (next == null) throw new IOException("Invalid custom audio redirect");
            // Each hop is validated again, and credentials headers are removed so they are not
            // sent to the redirect target.
            request = request.newBuilder()
                    .url(validate(next.toString()))
                    .removeHeader("Authorization")
                    .removeHeader("Cookie")
                    .build();
        }
        throw new IOException("Too many custom audio redirects");
    }
}
