/*
 * Immutable result of one resolve attempt: status, playable URL, quality, request headers, reason,
 * fetch time and whether playback should go through the proxy. Callers build it only through the
 * factories, which fix valid combinations: OK results carry a URL and timestamp, unsupported and
 * failure results carry only a reason. The constructor swaps null strings for "" and null headers
 * for an empty map, so readers need no null checks.
 */
package io.github.gartarix.tingyu.resolver;

import java.util.Collections;
import java.util.Map;

public final class SourceResolution {
    public final Status status;
    public final String url;
    public final String quality;
    public final Map<String, String> headers;
    public final String reason;
    /**
     * Zero for unsupported and failure results.
     */
    public final long fetchedAt;
    /**
     * True for every factory except okDirect.
     */
    public final boolean proxied;

    private SourceResolution(
            Status status,
            String url,
            String quality,
            Map<String, String> headers,
            String reason,
            long fetchedAt,
            boolean proxied
    ) {
        this.status = status;
        this.url = url == null ? "" : url;
        this.quality = quality == null ? "" : quality;
        this.headers = headers == null ? Collections.emptyMap() : headers;
        this.reason = reason == null ? "" : reason;
        this.fetchedAt = fetchedAt;
        this.proxied = proxied;
    }

    public static SourceResolution ok(String url, String quality, long fetchedAt) {
        return new SourceResolution(Status.OK, url, quality, Collections.emptyMap(), "", fetchedAt, true);
    }

    public static SourceResolution ok(String url, String quality, Map<String, String> headers, long fetchedAt) {
        // A null headers map is stored as an empty map.
        return new SourceResolution(Status.OK, url, quality, headers, "", fetchedAt, true);
    }

    // 直链结果：不走代理（proxied = false）
    public static SourceResolution okDirect(String url, String quality, long fetchedAt) {
        return new SourceResolution(Status.OK, url, quality, Collections.emptyMap(), "", fetchedAt, false);
    }

    public static SourceResolution unsupported(String reason) {
        return new SourceResolution(Status.UNSUPPORTED, "", "", Collections.emptyMap(), reason, 0L, true);
    }

    public static SourceResolution failure(String reason) {
        return new SourceResolution(Status.FAILURE, "", "", Collections.emptyMap(), reason, 0L, true);
    }

    public boolean ok() {
        return status == Status.OK;
    }

    public boolean proxy() {
        return proxied;
    }

    @Override
    public String toString() {
        // Prints only the URL length, e.g. a 42-character URL shows as "url=42B".
        return "SourceResolution{" + status
                + (url.isEmpty() ? "" : " url=" + url.length() + "B")
                + (reason.isEmpty() ? "" : " reason=" + reason)
                + "}";
    }

    public enum Status {
        /**
         * The registry uses UNSUPPORTED when no resolver is found and FAILURE for a missing track
         * or a thrown exception.
         */
        OK, UNSUPPORTED, FAILURE
    }
}
