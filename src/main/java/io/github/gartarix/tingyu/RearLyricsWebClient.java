/*
 * Acts as the WebView client for the rear surface. It answers requests to the rear.folia.local
 * host from the app's packaged public assets and a set of local JSON endpoints. Media control,
 * state polling, lyrics, trace, ready and viewport requests are routed to their native handlers.
 * Shared artwork is checked first, and anything else on another host is left to the WebView.
 * Renderer loss and main-frame errors are reported through Events, and ready and rendererGone are
 * posted to the view's thread.
 */
package io.github.gartarix.tingyu;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.github.gartarix.tingyu.playback.LyricSyncLedger;
import io.github.gartarix.tingyu.playback.SharedArtworkAccess;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Serves the bundled renderer assets and the local rear endpoints. */
final class RearLyricsWebClient extends WebViewClient {
    interface Events {
        void ready();
        void rendererGone();
        void error(String message);
    }

    private final Context context;
    private final Events events;
    /**
     * The time of the last accepted media control, in elapsed-realtime milliseconds; shared by
     * concurrent requests under this client's lock.
     */
    private long lastControl;

    RearLyricsWebClient(Context context, Events events) {
        this.context = context;
        this.events = events;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Artwork URLs are checked before the host filter so they are served for GET requests from
        // any host.
        final WebResourceResponse share = "GET".equals(request.getMethod())
                ? SharedArtworkAccess.intercept(context, request.getUrl().toString()) : null;
        if (share != null) return share;
        final Uri uri = request.getUrl();
        // Returning null hands the request back to the WebView's normal loading.
        if (!"https".equals(uri.getScheme()) || !"rear.folia.local".equals(uri.getHost())) return null;
        String path = uri.getPath();
        if ("/__folia_rear/control".equals(path)) {
            if (!"POST".equals(request.getMethod())) return missing();
            final String action = uri.getQueryParameter("action");
            if (!"previous".equals(action) && !"play".equals(action)
                    && !"pause".equals(action) && !"next".equals(action))
                return missing();
            // Debounce repeated media controls.
            synchronized (this) {
                final long now = SystemClock.elapsedRealtime();
                if (now - lastControl < 250L) return text("application/json", "{}");
                lastControl = now;
            }
            FoliaNativePlugin.emitMediaAction(action);
            return text("application/json", "{}");
        }
        // Serves a stub script in place of the service-worker registration.
        if ("/registerSW.js".equals(path))
            return text("application/javascript",
                    "/* Rear surface uses packaged assets without a service worker. */");
        if ("/__folia_rear/state".equals(path)) {
            int rev = -1;
            // A missing or non-numeric revision stays -1, which differs from any revision the
            // state has reached, so the config is sent.
            try { rev = Integer.parseInt(uri.getQueryParameter("revision")); }
            catch (Exception ignored) { }
            // Each poll counts as a liveness heartbeat from the rear page.
            LyricSyncLedger.get().rearHeartbeat(SystemClock.elapsedRealtime());
            return text("application/json", RearLyricsState.snapshot(rev));
        }
        if ("/__folia_rear/lyrics".equals(path)) {
            return text("application/json", RearNativeLyricLines.json(context,
                    uri.getQueryParameter("key"), uri.getQueryParameter("epoch")));
        }
        if ("/__folia_rear/trace".equals(path)) {
            recordTrace(context, uri);
            return text("application/json", "{}");
        }
        if ("/__folia_rear/ready".equals(path)) {
            // The page's ready signal is posted to the view's thread instead of running on the
            // request thread.
            view.post(events::ready);
            return text("application/json", "{}");
        }
        if ("/__folia_rear/viewport".equals(path)) {
            return text("application/json", RearLyricsViewportMetrics.snapshot());
        }
        if ("/__folia_rear/viewport-report".equals(path)) {
            RearLyricsViewportMetrics.reportBrowser(uri);
            return text("application/json", "{}");
        }
        // Only reached for non-endpoint paths; rejecting ".." and backslashes keeps the asset
        // lookup under "public".
        if (path == null || path.contains("..") || path.contains("\\")) return missing();
        if ("/".equals(path)) path = "/rear-lyrics.html";
        try {
            // The asset stream is handed to the WebView as the response body; a missing asset
            // throws and becomes a 404.
            final InputStream stream = context.getAssets().open("public" + path);
            return response(mime(path), stream);
        } catch (Exception ignored) {
            return missing();
        }
    }

    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels every main-frame navigation, so the surface stays on its first
        // page; subframe loads proceed.
        return request.isForMainFrame();
    }

    @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                          WebResourceError error) {
        if (request.isForMainFrame()) events.error("WebView: " + error.getDescription());
    }

    /**
     * Returning true tells the WebView the loss is handled, so the app process is not killed; the
     * host is told through rendererGone.
     */
    @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        events.error("Rear renderer ended; crashed=" + detail.didCrash());
        view.post(events::rendererGone);
        return true;
    }

    /**
     * Every trace event is logged as "rear/" plus its name, and a few named events also feed
     * LyricSyncLedger.
     */
    static void recordTrace(Context context, Uri uri) {
        final String traceEvent = uri.getQueryParameter("event");
        if (traceEvent == null) return;
        final String traceDetail = uri.getQueryParameter("detail");
        RearLyricsTrace.record(context, "rear/" + traceEvent,
                traceDetail == null ? "" : traceDetail);
        if ("clock".equals(traceEvent)) {
            // The clock source is media3 only when the detail mentions source=native; anything
            // else counts as webview.
            LyricSyncLedger.get().clockSource(
                    traceDetail != null && traceDetail.contains("source=native")
                            ? "media3" : "webview");
        }
        if ("lyric-applied".equals(traceEvent) || "render".equals(traceEvent)) {
            // The renderer reports its own playback position as "pos=" in the detail.
            long applied = -1L;
            final String detail = uri.getQueryParameter("detail");
            if (detail != null) {
                final Matcher matcher = Pattern.compile("pos=(-?\\d+)").matcher(detail);
                if (matcher.find()) {
                    try { applied = Long.parseLong(matcher.group(1)); } catch (Exception ignored) { }
                }
            }
            LyricSyncLedger.get().rearAppliedAt(uri.getQueryParameter("song"),
                    uri.getQueryParameter("epoch"), applied, SystemClock.elapsedRealtime());
        }
        if ("surface-power".equals(traceEvent)) {
            final String detail = uri.getQueryParameter("detail");
            // Sleeping is true only when the detail contains "sleeping=true"; a missing detail
            // counts as awake.
            LyricSyncLedger.get().rearSleeping(detail != null && detail.contains("sleeping=true"),
                    SystemClock.elapsedRealtime());
        }
    }

    private static WebResourceResponse response(String type, InputStream body) {
        // no-store keeps the WebView from caching live endpoint JSON or assets.
        return new WebResourceResponse(type, "UTF-8", 200, "OK",
                Collections.singletonMap("Cache-Control", "no-store"), body);
    }

    private static WebResourceResponse text(String type, String body) {
        return response(type, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    private static WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private static String mime(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js") || path.endsWith(".mjs")) return "application/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".wasm")) return "application/wasm";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".woff2")) return "font/woff2";
        if (path.endsWith(".woff")) return "font/woff";
        if (path.endsWith(".ttf")) return "font/ttf";
        // Types not listed above fall back to the platform's guess from the file name, then to a
        // generic binary type.
        final String guessed = URLConnection.guessContentTypeFromName(path);
        return guessed == null ? "application/octet-stream" : guessed;
    }
}
