/*
 * Lets a WebView load cover images from the native artwork cache: intercept returns null for
 * requests it leaves to the network, and otherwise streams the cached or freshly ensured file with
 * permissive CORS and one-day caching. contentUri builds a content URI that carries the original
 * URL as a query parameter.
 */
package io.github.gartarix.tingyu.playback;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves artwork requests from the native artwork cache when the URL is
 * already cached or is a known shared cover shape.
 */
public final class SharedArtworkAccess {

    public static boolean imageRequestUrl(String url) {
        try {
            URI uri = URI.create(url);
            return ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))
                    && uri.getHost() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static WebResourceResponse intercept(Context context, String url) {
        // Returning null lets the WebView load the request normally.
        if (!imageRequestUrl(url)) {
            return null;
        }
        NativeArtworkRepository repository = NativeArtworkRepository.get(context);
        File cached = repository.cachedFile(url);
        if (!ResourceCachePolicy.sharedArtworkUrl(url) && cached == null) {
            // Neither cached nor a shared cover: leave the request to the normal network path.
            return null;
        }
        try {
            // ensureFile is only reached for shared cover URLs that are not yet cached.
            File file = cached == null ? repository.ensureFile(url) : cached;
            Map<String, String> headers = new HashMap<>();
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Cache-Control", "public,max-age=86400");
            // The type is always image/jpeg, whatever the file actually holds.
            return new WebResourceResponse("image/jpeg", null, 200, "OK",
                    headers, new FileInputStream(file));
        } catch (Exception e) {
            // Any failure becomes an empty 503, so the page sees a failed image and the request
            // does not go to the network.
            return new WebResourceResponse("image/jpeg", null, 503, "Unavailable",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
    }

    public static Uri contentUri(Context context, String url) {
        return new Uri.Builder()
                .scheme("content")
                .authority(context.getPackageName() + ".artwork")
                .appendPath("cover")
                .appendQueryParameter("url", url)
                .build();
    }
}
