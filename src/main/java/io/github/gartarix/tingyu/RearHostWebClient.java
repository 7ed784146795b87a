/*
 * Answers WebView requests for the rear page host, and for shared artwork image URLs, locally
 * instead of letting WebView load them. Paths under /__folia_rear/ act as small endpoints: reports
 * are parsed, clamped or whitelisted and passed to Events or to the host content provider. The
 * state endpoint is answered from a revision-keyed cache whose loader goes back through the same
 * provider. Any other path is streamed from the provider's resource URI, and HTML, script and CSS
 * streams are wrapped so their end is logged. Diagnostics share one concurrent set that reports
 * each stage once, up to 40 stages. Failures of scripts, HTML or state are posted to the UI thread
 * as a failed event.
 */
package io.github.gartarix.tingyu;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.github.gartarix.tingyu.playback.SharedArtworkAccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/* Serves rear page resources through the host provider and handles the page's report endpoints. */
final class RearHostWebClient extends WebViewClient {
    /**
     * A request is intercepted only when its host equals this name or it is a shared artwork image
     * URL, and the layout and mode reports also require this host.
     */
    private static final String HOST = "rear.folia.local";
    private static final String ORIGIN = "https://rear.folia.local";
    /**
     * Used both for provider calls and, with the scheme prefix stripped, as the authority of the
     * resource URI.
     */
    private static final String PROVIDER = "content://io.github.gartarix.tingyu.rearhost";

    /**
     * ready and the resource failure are posted through view.post, while layoutApplied,
     * modeApplied and diagnostic are invoked directly on whichever thread runs the interception or
     * page callback.
     */
    interface Events {
        void ready();
        void failed(String reason);
        default void diagnostic(String stage, String detail) {}
        default void modeApplied(long sequence, String mode, boolean iframeMounted, boolean hidden,
                boolean iframeHidden) {}
        default void layoutApplied(long sequence, boolean valid, String measurements) {}
    }

    private final Context context;
    private final String session;
    private final Events events;
    private final RearHostSnapshotCache cache;
    /**
     * Concurrent because shouldInterceptRequest runs off the UI thread while page callbacks run on
     * it.
     */
    private final Set<String> reported = ConcurrentHashMap.newKeySet();
    /**
     * Written by followAod and read by keepAwakeRequested, and false until a provider answer sets
     * it.
     */
    private boolean keepAwake;

    /**
     * Drops the cached state so the next state request loads it again through readState.
     */
    void invalidate() {
        cache.invalidate();
    }

    RearHostWebClient(Context context, String session, Events events) {
        this.context = context;
        this.session = session;
        this.events = events;
        /* State reads go through a revision-keyed cache. */
        this.cache = new RearHostSnapshotCache(this::readState);
    }

    private void diagnostic(String stage, String detail) {
        // The size check comes first, so once 40 distinct stages are stored nothing more is added
        // or reported. A repeated stage fails add, so only its first detail reaches the events,
        // and stages such as web-error or state-config that are reported from several places
        // appear only once overall.
        if (reported.size() < 40 && reported.add(stage)) events.diagnostic(stage, detail);
    }

    /**
     * Only the path is reported, and a parse failure yields the literal "invalid".
     */
    private static String localPath(String url) {
        try {
            return Uri.parse(url).getPath();
        } catch (Exception ignored) {
            return "invalid";
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        diagnostic("page-start", localPath(url));
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        diagnostic("page-commit", localPath(url));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        diagnostic("page-finished", localPath(url));
        // The probe runs on every page finish, but dedup on js-probe reports only the first
        // result. Optional chaining yields undefined when there is no root element, and
        // JSON.stringify then drops the children key.
        view.evaluateJavascript(
                "JSON.stringify({state:document.readyState,hidden:document.hidden,"
                        + "children:document.getElementById('root')?.childElementCount,"
                        + "frames:document.querySelectorAll('iframe').length})",
                value -> diagnostic("js-probe", value));
    }

    /**
     * Cache loader that fetches state through the same provider resource route as page assets,
     * with the cache's known revision as a query parameter.
     */
    private String readState(int knownRevision) throws Exception {
        Uri stateUri = Uri.parse(ORIGIN + "/__folia_rear/state").buildUpon()
                .appendQueryParameter("revision", String.valueOf(knownRevision)).build();
        try (InputStream input = resource(stateUri);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            // Copies the whole stream in 16 KiB chunks before decoding it as UTF-8.
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    boolean keepAwakeRequested() { return keepAwake; }

    /* Asks the host provider whether to follow AOD; also refreshes the keep-awake request. */
    Boolean followAod() {
        try {
            Bundle request = new Bundle();
            request.putString("session", session);
            // Provider method "aod" receives the session, and a null Bundle counts as no answer.
            Bundle result = context.getContentResolver()
                    .call(Uri.parse(PROVIDER), "aod", null, request);
            // keepAwake is refreshed on every call, and becomes false when the result is null or
            // the call throws.
            keepAwake = result != null && result.getBoolean("keepAwake", false);
            // Returns null, not false, when "enabled" is missing or not a Boolean, so only a real
            // Boolean answer decides.
            return result != null && result.get("enabled") instanceof Boolean enabled ? enabled : null;
        } catch (Exception ignored) {
            keepAwake = false;
            return null;
        }
    }

    /**
     * A missing or non-numeric revision leaves -1, so ?revision=12 calls cache.get(12, now) and no
     * parameter calls cache.get(-1, now).
     */
    private String state(Uri uri) throws Exception {
        int knownRevision = -1;
        try {
            knownRevision = Integer.parseInt(uri.getQueryParameter("revision"));
        } catch (Exception ignored) {}
        return cache.get(knownRevision, SystemClock.elapsedRealtime());
    }

    private InputStream resource(Uri uri) throws Exception {
        Uri resource = new Uri.Builder().scheme("content")
                .authority(RearHostWebClient.PROVIDER.substring("content://".length())).path("resource")
                .appendQueryParameter("session", session)
                .appendQueryParameter("url", uri.toString()).build();
        InputStream input = context.getContentResolver().openInputStream(resource);
        // A null stream is turned into an exception so callers take their failure path.
        if (input == null) throw new FileNotFoundException();
        String path = uri.getPath();
        String kind = path != null && path.endsWith(".html") ? "html"
                : path != null && path.endsWith(".js") ? "script"
                : path != null && path.endsWith(".css") ? "css" : null;
        // Other types are returned unwrapped, with no completion log.
        if (kind == null) return input;
        return new FilterInputStream(input) {
            long bytes;
            boolean completed;

            // Positive counts add to the total, zero is ignored, and the first end-of-stream logs
            // "<kind>-complete" with the byte total.
            private void record(int count) {
                if (count > 0) bytes += count;
                else if (count < 0 && !completed) {
                    completed = true;
                    diagnostic(kind + "-complete", path + ", bytes=" + bytes);
                }
            }

            @Override
            public int read() throws IOException {
                int value = in.read();
                // Maps the single-byte result to 1 or -1 so both overloads feed record alike, and
                // FilterInputStream routes read(byte[]) through the three-argument overload below.
                record(value < 0 ? -1 : 1);
                return value;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int count = in.read(buffer, offset, length);
                record(count);
                return count;
            }
        };
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String path = uri.getPath();
        // Returning null lets WebView load everything else normally.
        if (!HOST.equals(uri.getHost())
                && !SharedArtworkAccess.imageRequestUrl(uri.toString())) return null;
        try {
            // The host is checked here because artwork URLs from other hosts also reach this
            // point.
            if ("/__folia_rear/layout-report".equals(path) && HOST.equals(uri.getHost())) {
                boolean rootFills = "true".equals(uri.getQueryParameter("shell"));
                // Valid only if shell is "true" and the policy accepts the six sizes, which
                // number() has already turned into NaN when missing or out of range.
                boolean valid = rootFills && RearCardRenderPolicy.layoutValid(
                        number(uri, "w"), number(uri, "h"), number(uri, "rw"),
                        number(uri, "rh"), number(uri, "sw"), number(uri, "sh"));
                StringBuilder report = new StringBuilder()
                        .append("layoutValid=").append(valid)
                        .append(", shell=").append(rootFills);
                // All twelve keys are always listed, and missing ones appear as NaN.
                for (String key : new String[] {"w", "h", "rw", "rh", "sw", "sh",
                        "lines", "glyphs", "gx", "gy", "gr", "gb"}) {
                    report.append(", ").append(key).append('=').append(number(uri, key));
                }
                // The cast turns a missing sequence (NaN) into 0.
                events.layoutApplied((long) number(uri, "sequence"), valid, report.toString());
                return text("{}");
            }
            if ("/__folia_rear/mode-report".equals(path) && HOST.equals(uri.getHost())) {
                String mode = uri.getQueryParameter("mode");
                // Unknown modes are dropped silently but still answered with {}.
                if (Arrays.asList("NORMAL", "AOD", "HIDDEN").contains(mode)) {
                    events.modeApplied(safeCount(uri, "sequence"), mode,
                            "true".equals(uri.getQueryParameter("iframe")),
                            "true".equals(uri.getQueryParameter("hidden")),
                            "true".equals(uri.getQueryParameter("iframeHidden")));
                }
                return text("{}");
            }
            if ("/__folia_rear/boot".equals(path)) {
                String stage = uri.getQueryParameter("stage");
                // Only listed stage names are forwarded, so text from the page is never used as a
                // stage key.
                if (Arrays.asList("html-script", "js-error", "js-rejection", "js-entry",
                        "react-mounted", "state-config", "iframe-mounted", "config-received",
                        "configured").contains(stage)) {
                    diagnostic(stage, "frontend executed");
                }
                if ("js-error".equals(stage) || "js-rejection".equals(stage)) {
                    // The page's error details are not forwarded, only which kind of error
                    // occurred.
                    diagnostic("web-error", stage + "; exception content omitted");
                }
                return text("{}");
            }
            if ("/__folia_rear/state".equals(path)) {
                // A cache or JSON failure falls into the catch, and since this is the state path
                // it also raises failed.
                String state = state(uri);
                JSONObject parsed = new JSONObject(state);
                diagnostic("state-read", "config=" + parsed.has("config")
                        + ", revision=" + parsed.optInt("revision", -1));
                if (parsed.has("config")) diagnostic("state-config", "configuration available via pipe");
                return text(state);
            }
            if ("/__folia_rear/aod-report".equals(path)) {
                Bundle report = new Bundle();
                report.putString("session", session);
                report.putString("event", "aod-stage");
                // Every value in the report is either whitelisted, matched against the style
                // pattern or clamped by safeCount, so unexpected input becomes "unknown", NORMAL
                // or 0.
                String mode = "AOD".equals(uri.getQueryParameter("mode")) ? "AOD" : "NORMAL";
                String style = uri.getQueryParameter("style");
                if (style == null || !style.matches("[a-zA-Z0-9_-]{1,64}")) style = "unknown";
                report.putString("reason", "renderer=WEB_STAGE_AOD, mode=" + mode
                        + ", style=" + style
                        + ", clockUpdates=" + safeCount(uri, "updates")
                        + ", intervalMs=" + safeCount(uri, "interval")
                        + ", audio=muted-in-aod"
                        + ", trigger=" + (Arrays.asList(
                                "timeline", "state-change", "cancelled", "cadence-down",
                                "cadence-up")
                        .contains(uri.getQueryParameter("trigger"))
                                ? uri.getQueryParameter("trigger") : "unknown"));
                // The reason string is extended in three steps by reading back its previous value.
                report.putString("reason", report.getString("reason", "")
                        + ", targetFps=" + safeCount(uri, "target")
                        + ", requests=" + safeCount(uri, "requests")
                        + ", late=" + safeCount(uri, "late")
                        + ", callbackWorkMs=" + safeCount(uri, "work")
                        + ", calibrationHz=1, presentedFps=unmeasured"
                        + ", idle=" + "true".equals(uri.getQueryParameter("idle"))
                        + ", cancelled=" + "cancelled".equals(uri.getQueryParameter("trigger")));
                String frameReason = uri.getQueryParameter("reason");
                if (!Arrays.asList("session-reset", "timer-late", "callback-work",
                        "recovered").contains(frameReason)) frameReason = "unknown";
                report.putString("reason", report.getString("reason", "")
                        + ", callbackHz=" + (safeCount(uri, "callbackHzMilli") / 1000.0)
                        + ", measuredMs=" + safeCount(uri, "windowMs")
                        + ", cadenceFps=" + safeCount(uri, "budget")
                        + ", downgrades=" + safeCount(uri, "downs")
                        + ", recoveries=" + safeCount(uri, "ups")
                        + ", cadenceReason=" + frameReason
                        + ", fromFps=" + safeCount(uri, "from")
                        + ", toFps=" + safeCount(uri, "to")
                        + ", pending=" + "true".equals(uri.getQueryParameter("pending")));
                // A throwing provider call lands in the catch and yields a 404 without raising
                // failed.
                call("report", report);
                return text("{}");
            }
            if ("/__folia_rear/ready".equals(path)) {
                diagnostic("ready-request", "renderer onConfigured callback");
                // Posted because interception does not run on the UI thread.
                view.post(events::ready);
                return text("{}");
            }
            if ("/__folia_rear/viewport".equals(path)) return text(RearLyricsViewportMetrics.snapshot());
            if ("/__folia_rear/viewport-report".equals(path)) {
                RearLyricsViewportMetrics.reportBrowser(uri);
                return text("{}");
            }
            if ("/__folia_rear/control".equals(path)) {
                // A non-POST request throws, and the catch turns that into a 404.
                if (!"POST".equals(request.getMethod())) throw new SecurityException("POST only");
                Bundle arguments = new Bundle();
                arguments.putString("session", session);
                arguments.putString("action", uri.getQueryParameter("action"));
                call("action", arguments);
                return text("{}");
            }
            if ("/__folia_rear/trace".equals(path)) {
                Bundle arguments = new Bundle();
                arguments.putString("session", session);
                // The full URL, query included, is forwarded unchanged.
                arguments.putString("url", uri.toString());
                call("trace", arguments);
                return text("{}");
            }
            // Any path not matched above is streamed from the provider.
            InputStream input = resource(uri);
            if (path != null && path.endsWith(".html")) diagnostic("html-ok", path);
            if (path != null && path.endsWith(".js")) diagnostic("script-ok", path);
            if (path != null && path.endsWith(".css")) diagnostic("css-ok", path);
            // no-store keeps WebView from caching provider content, and the wildcard origin header
            // is sent with every streamed resource.
            return new WebResourceResponse(mime(path), "UTF-8", 200, "OK",
                    Map.of("Cache-Control", "no-store", "Access-Control-Allow-Origin", "*"), input);
        } catch (Exception failure) {
            diagnostic("web-error", "path=" + path + ", cause=" + failure.getClass().getSimpleName());
            // Only missing scripts, HTML or state escalate to failed; everything else is only
            // logged and answered with 404.
            if (path != null && (path.endsWith(".js") || path.endsWith(".html")
                    || path.equals("/__folia_rear/state"))) {
                view.post(() -> events.failed("Resource unavailable path=" + path
                        + ", cause=" + failure.getClass().getSimpleName()));
            }
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * Clamps to 0..1,000,000, and missing or malformed input gives 0, so "-5" becomes 0 and
     * "2000000" becomes 1,000,000.
     */
    private static long safeCount(Uri uri, String name) {
        try {
            return Math.max(0, Math.min(1_000_000, Long.parseLong(uri.getQueryParameter(name))));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * NaN stands for missing, unparsable, infinite or out-of-range input, so "1e6" gives NaN while
     * "-320.5" is kept.
     */
    private static double number(Uri uri, String name) {
        try {
            double value = Double.parseDouble(uri.getQueryParameter(name));
            return Double.isFinite(value) && Math.abs(value) <= 100_000 ? value : Double.NaN;
        } catch (Exception ignored) {
            return Double.NaN;
        }
    }

    /**
     * The provider's result is ignored, and exceptions propagate to the endpoint's catch.
     */
    private void call(String method, Bundle arguments) {
        context.getContentResolver().call(Uri.parse(PROVIDER), method, null, arguments);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels every main-frame navigation, while subframe navigations proceed.
        return request.isForMainFrame();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame errors raise failed, and they are called directly rather than posted.
        if (request.isForMainFrame()) events.failed("Main document unavailable code=" + error.getErrorCode());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        diagnostic("web-error", "HTTP=" + response.getStatusCode()
                + ", path=" + request.getUrl().getPath());
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        events.failed("Render process gone");
        // Returning true tells WebView the crash was handled, so the app process survives; this
        // WebView instance must not be used again.
        return true;
    }

    /**
     * Uses the default 200 status for every endpoint reply.
     */
    private static WebResourceResponse text(String body) {
        return new WebResourceResponse("application/json", "UTF-8",
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Extension checks come first, then the endpoint prefix and the platform guess, so
     * "/__folia_rear/state" gives application/json and "/a.png" gives the guessed image type.
     */
    private static String mime(String path) {
        if (path == null) return "application/octet-stream";
        if (path.endsWith(".js")) return "application/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".json") || path.startsWith("/__folia_rear/")) return "application/json";
        if (path.endsWith(".wasm")) return "application/wasm";
        String guessed = URLConnection.guessContentTypeFromName(path);
        return guessed == null ? "application/octet-stream" : guessed;
    }
}
