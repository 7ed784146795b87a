/*
 * Stateless helpers for the resource cache: read-ahead and quota constants, cache keys and
 * download URLs for cover images, Retry-After and failure back-off timing, and the gate for bulk
 * network use.
 */
package io.github.gartarix.tingyu.playback;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Fixed read-ahead and cache policy: quotas, cover URL handling and retry timing.
 */
public final class ResourceCachePolicy {
    public static final int AHEAD = 10;
    public static final int PAGE_SIZE = 50;
    public static final int BATCH_SIZE = 24;
    public static final long ARTWORK_BYTES = 192L * 1024 * 1024;
    public static final long LYRICS_BYTES = 32L * 1024 * 1024;

    /**
     * Waits out whatever remains of retryAfterMs once generationRemainingMs has passed, but at
     * least one second: 10000 and 4000 give 6000, while 3000 and 4000 give 1000.
     */
    public static long continuationDelay(long retryAfterMs, long generationRemainingMs) {
        return Math.max(1_000L, retryAfterMs - generationRemainingMs);
    }

    private ResourceCachePolicy() {
    }

    /**
     * Collapses size variants of the same cover from known hosts into one
     * cache key; other URLs are their own key.
     */
    public static String artworkIdentity(String url) {
        // Any parse failure, including a null url, falls through to returning the url itself.
        try {
            URI uri = URI.create(url);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getPath();
            if (host.matches("p\\d+\\.music\\.126\\.net")) {
                return "netease:" + path;
            }
            if (host.equals("y.gtimg.cn") || host.equals("y.qq.com")) {
                // Drops the size segment, so a path with T002R300x300M000 and one with T002M000
                // share a key.
                path = path.replaceAll("(T00[12])R\\d+x\\d+(M000)", "$1$2");
                return "qq:" + path;
            }
            if (host.endsWith(".kgimg.com") || host.endsWith(".kugou.com")) {
                path = path.replaceAll("(/stdmusic/)\\d+/", "$1*/");
                return host + ":" + path;
            }
            if (host.matches("img\\d*\\.kuwo\\.cn")) {
                path = path.replaceAll("(/star/(?:albumcover|starheads)/)\\d+/", "$1*/");
                return host + ":" + path;
            }
        } catch (RuntimeException ignored) {
        }
        return url;
    }

    /**
     * Rewrites known shared cover URLs to request an 800px variant; other
     * URLs are returned unchanged.
     */
    public static String artworkDownloadUrl(String url) {
        if (!sharedArtworkUrl(url)) {
            return url;
        }
        String host = URI.create(url).getHost();
        if (host.matches("p\\d+\\.music\\.126\\.net")) {
            // An existing param value is overwritten; otherwise one is appended with ? or &
            // depending on whether a query is already present.
            if (url.matches(".*[?&]param=.*")) {
                return url.replaceAll("([?&])param=[^&#]*", "$1param=800y800");
            }
            return url + (url.contains("?") ? "&" : "?") + "param=800y800";
        }
        // Each replacement matches only its own host family's path shape and leaves others
        // unchanged: T001M000 becomes T001R800x800M000 and /stdmusic/150/ becomes /stdmusic/800/.
        return url.replaceAll("(T00[12])(?:R[0-9]+x[0-9]+)?(M000)", "$1R800x800$2")
                .replaceAll("(/stdmusic/)[0-9]+/", "$1800/")
                .replaceAll("(/star/(?:albumcover|starheads)/)[0-9]+/", "$1800/");
    }

    /**
     * True only for HTTPS URLs without user info whose host and path match a
     * known cover shape.
     */
    public static boolean sharedArtworkUrl(String url) {
        try {
            URI uri = URI.create(url);
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null) {
                return false;
            }
            String host = uri.getHost();
            String path = uri.getPath();
            if (host == null || path == null) {
                return false;
            }
            if ((host.equals("y.gtimg.cn") || host.equals("y.qq.com"))
                    && path.matches(".*T00[12](R[0-9]+x[0-9]+)?M000.*")) {
                return true;
            }
            if (host.matches("p\\d+\\.music\\.126\\.net")) {
                return true;
            }
            if ((host.endsWith(".kgimg.com") || host.endsWith(".kugou.com"))
                    && path.contains("/stdmusic/")) {
                return true;
            }
            return host.matches("img\\d*\\.kuwo\\.cn")
                    && path.startsWith("/star/");
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Accepts Retry-After as delta seconds or as an HTTP date, never earlier than one second from
     * now: "120" gives now plus 120000. A value that overflows multiplyExact is then tried as a
     * date; if both forms fail, or the header is null, the result is now plus five minutes.
     */
    public static long retryNotBefore(String retryAfter, long now) {
        long minimum = now + 1_000L;
        if (retryAfter != null) {
            try {
                return Math.max(minimum,
                        Math.multiplyExact(Long.parseLong(retryAfter.trim()), 1_000L) + now);
            } catch (RuntimeException ignored) {
            }
            try {
                SimpleDateFormat format =
                        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                return Math.max(minimum, format.parse(retryAfter).getTime());
            } catch (Exception ignored) {
            }
        }
        return now + 5L * 60_000L;
    }

    /** 30s, 1m, 2m, 4m, then a persistent five-minute ceiling. */
    public static long retryDelay(int failures, boolean forbidden) {
        if (forbidden) {
            return 5L * 60_000L;
        }
        // Failures are clamped to 0..4 before shifting: 3 gives 240000, 4 gives 480000 which the
        // cap cuts to 300000, and negatives act as 0.
        return Math.min(5L * 60_000L, 30_000L << Math.min(4, Math.max(0, failures)));
    }

    public static boolean allowBulkNetwork(boolean enabled, boolean wifiOnly, boolean wifi,
            boolean saverSupported, boolean saverActive) {
        // Bulk work needs the feature enabled, Wi-Fi when Wi-Fi-only is set, and data saver off
        // where the platform supports it.
        return enabled
                && (!wifiOnly || wifi)
                && (!saverSupported || !saverActive);
    }

    public static int priority(int offset) {
        // 0 is the current item, 1 covers the next AHEAD items, and negative or farther offsets
        // get 2.
        if (offset == 0) return 0;
        if (offset > 0 && offset <= AHEAD) return 1;
        return 2;
    }
}
