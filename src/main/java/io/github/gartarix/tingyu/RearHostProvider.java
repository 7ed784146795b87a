/*
 * Content provider that only the rear host's UID may use. Through call, the host first registers
 * and receives a shared lifeline binder and this app's UID; then, with a session that
 * RearHostBridge matches, it reads preferences, reports events, sends media actions and forwards
 * traces. openFile streams packaged page assets, generated state and lyric JSON, or shared artwork
 * through a pipe filled on the streams pool, and openAssetFile hands out direct asset descriptors
 * when it can, falling back to openFile. Queries and writes are refused.
 */
package io.github.gartarix.tingyu;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.webkit.WebResourceResponse;

import io.github.gartarix.tingyu.playback.LyricSyncLedger;
import io.github.gartarix.tingyu.playback.SharedArtworkAccess;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class RearHostProvider extends ContentProvider {
    /**
     * The same Binder instance is returned to every accepted registration.
     */
    private final Binder lifeline = new Binder();
    /**
     * Elapsed-realtime of the last forwarded media action, read and written only under
     * synchronized(this) in call.
     */
    private long lastAction;
    /**
     * Copies stream sources into pipes with 2 core threads, at most 4, a 30 s idle timeout and 64
     * queued copies; beyond that execute throws and openFile releases the pipe.
     */
    private final ThreadPoolExecutor streams = new ThreadPoolExecutor(
            2, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64));

    @Override
    public boolean onCreate() {
        RearHostUpdates.bind(getContext());
        return true;
    }

    private void enforceHost() {
        try {
            // The allowed caller is whatever UID the fixed host package is installed under, looked
            // up on every call, so with that package absent every call fails.
            int uid = getContext().getPackageManager()
                    .getApplicationInfo("com.xiaomi.subscreencenter", 0).uid;
            if (Binder.getCallingUid() != uid) throw new SecurityException("Rear host UID only");
        } catch (PackageManager.NameNotFoundException e) {
            throw new SecurityException("Rear host missing");
        }
    }

    private void enforceSession(String session) {
        enforceHost();
        // Passing the UID check is not enough: the rear bridge must be selected and the session
        // must match the current lease, so a session that no longer matches is refused.
        if (!LspRearBridge.selected(getContext()) || !RearHostBridge.matches(session)) {
            throw new SecurityException("Retired host lease");
        }
    }

    @Override
    public Bundle call(String method, String token, Bundle extras) {
        try {
            // A rejection is traced with the calling UID and method before the exception goes back
            // to the caller.
            enforceHost();
        } catch (SecurityException e) {
            RearLyricsTrace.record(getContext(), "host-call-rejected",
                    "uid=" + Binder.getCallingUid() + ", method=" + method);
            throw e;
        }
        if (extras == null) throw new IllegalArgumentException("No host packet");
        Bundle result = new Bundle();
        // Registration is handled before the session check and needs only the host UID; every
        // later method also needs a matching session.
        if ("register".equals(method)) {
            int priority = extras.getInt("priority", 1);
            String stage = extras.getString("stage", "");
            String preflight = extras.getString("error", "");
            String build = extras.getString("build", "");
            String process = extras.getString("process", "");
            RearLyricsTrace.record(getContext(), "host-register-attempt",
                    "uid=" + Binder.getCallingUid() + ", priority=" + priority
                            + ", process=" + process + ", stage=" + stage
                            + ", build=" + build);
            try {
                RearHostBridge.connect(
                        getContext(),
                        extras.getBinder("service"),
                        extras.getInt("protocol"),
                        extras.getString("profile", "背屏中心宿主已连接"),
                        priority,
                        stage,
                        preflight,
                        build,
                        process);
            } catch (Exception e) {
                RearLyricsTrace.record(getContext(), "host-register-failed",
                        "uid=" + Binder.getCallingUid() + ", " + e);
                // Any exception from connect is traced and rethrown as a SecurityException with
                // the original as its cause.
                throw new SecurityException("Host connection rejected", e);
            }
            RearLyricsTrace.record(getContext(), "host-register-accepted",
                    "process=" + process
                            + ", protocol=" + extras.getInt("protocol")
                            + ", connected=" + RearHostBridge.connected()
                            + ", " + extras.getString("profile", ""));
            result.putBinder("lifeline", lifeline);
            result.putInt("appUid", getContext().getApplicationInfo().uid);
            return result;
        }
        String session = extras.getString("session", "");
        enforceSession(session);
        if ("aod".equals(method)) {
            result.putBoolean("enabled", getContext().getSharedPreferences("rear-card", 0)
                    .getBoolean("aod", true));
            result.putBoolean("keepAwake", RearCardKeepAwake.requested(getContext()));
            return result;
        }
        if ("report".equals(method)) {
            String state = extras.getString("event", "");
            // Unknown event names are refused before RearHostBridge sees them, and a missing
            // display is passed as -1.
            if (!RearHostContract.knownEvent(state)) {
                throw new IllegalArgumentException("Invalid host event");
            }
            RearHostBridge.report(getContext(), session, state,
                    extras.getInt("display", -1), extras.getString("reason", ""));
            return result;
        }
        if ("action".equals(method)) {
            String action = extras.getString("action", "");
            // Only the four transport actions are accepted, and only while this app's own player
            // owns the current track.
            if (!Arrays.asList("play", "pause", "previous", "next")
                    .contains(action) || !ownOutput()) throw new SecurityException("Not Tingyu output");
            synchronized (this) {
                long now = SystemClock.elapsedRealtime();
                // Actions closer than 250 ms to the last forwarded one are dropped with an empty
                // reply and do not move lastAction: of actions at 1000, 1200 and 1300 ms, the
                // first and third are forwarded.
                if (now - lastAction < 250L) return result;
                lastAction = now;
                FoliaNativePlugin.emitMediaAction(action);
            }
            return result;
        }
        // Unknown methods are refused only after the session check, so a bad session surfaces as a
        // SecurityException first.
        if (!"trace".equals(method)) {
            throw new IllegalArgumentException("Unsupported host operation");
        }
        Uri folia = Uri.parse(extras.getString("url", ""));
        // The trace URL must point exactly at the local trace endpoint on the page's host.
        if (!"rear.folia.local".equals(folia.getHost())
                || !"/__folia_rear/trace".equals(folia.getPath())) {
            throw new IllegalArgumentException("Invalid trace");
        }
        RearLyricsWebClient.recordTrace(getContext(), folia);
        return result;
    }

    private boolean ownOutput() {
        JSONObject track = RearNativeTrack.snapshot();
        String engine = track.optString("engine");
        // The track counts as this app's output only for the media3 or compatible engine with a
        // non-empty song key.
        return ("media3".equals(engine) || "compatible".equals(engine))
                && !track.optString("songKey").isEmpty();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
            String sort) {
        throw new SecurityException("No query");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new SecurityException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        throw new SecurityException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new SecurityException("Read only");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Session and read-only mode are checked before the URL is parsed. A missing url parameter
        // parses to an empty Uri whose null scheme fails the scheme check.
        enforceSession(uri.getQueryParameter("session"));
        if (!"r".equals(mode)) throw new SecurityException("Read only");
        Uri source = Uri.parse(uri.getQueryParameter("url") == null
                ? "" : uri.getQueryParameter("url"));
        if (!"https".equals(source.getScheme()) && !"http".equals(source.getScheme())) {
            throw new SecurityException("HTTPS resource only");
        }
        String path = source.getPath();
        try {
            final InputStream stream;
            // The local origin is served from this app, so it needs https and a path without ".."
            // or backslashes. Other hosts, over http or https, must be artwork that
            // SharedArtworkAccess intercepts.
            if ("rear.folia.local".equals(source.getHost())) {
                if (!"https".equals(source.getScheme())) {
                    throw new SecurityException("HTTPS local origin only");
                }
                if (path == null || path.contains("..") || path.contains("\\")) {
                    throw new SecurityException("Invalid resource");
                }
                if ("/__folia_rear/state".equals(path)) {
                    // Each state read is recorded as a rear heartbeat before the snapshot is
                    // built.
                    LyricSyncLedger.get().rearHeartbeat(SystemClock.elapsedRealtime());
                    int revision = -1;
                    try {
                        // A missing or non-numeric revision makes parseInt throw, which leaves -1.
                        revision = Integer.parseInt(source.getQueryParameter("revision"));
                    } catch (Exception ignored) {
                        // Initial read.
                    }
                    stream = bytes(RearLyricsState.snapshot(revision));
                } else if ("/__folia_rear/lyrics".equals(path)) {
                    stream = bytes(RearNativeLyricLines.json(getContext(),
                            source.getQueryParameter("key"),
                            source.getQueryParameter("epoch")));
                } else if ("/registerSW.js".equals(path)) {
                    stream = bytes("/* no host service worker */");
                } else if (path.startsWith("/__folia_rear/")) {
                    throw new FileNotFoundException("Unsupported host resource");
                } else {
                    // Packaged assets live under public/, and "/" maps to the page itself: /app.js
                    // opens public/app.js, while / opens public/rear-lyrics.html.
                    stream = getContext().getAssets().open(
                            "public" + ("/".equals(path) ? "/rear-lyrics.html" : path));
                }
            } else {
                WebResourceResponse artwork = SharedArtworkAccess.intercept(
                        getContext(), source.toString());
                if (artwork == null) throw new SecurityException("Unsupported private resource");
                stream = artwork.getData();
            }
            // The caller gets the read end at once. The write end belongs to the copy task, whose
            // try-with-resources closes it and the source when copying ends or fails, so the
            // reader reaches end of file.
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            try {
                streams.execute(() -> {
                    try (InputStream input = stream;
                            OutputStream output =
                                    new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                        byte[] buffer = new byte[16384];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                        }
                    } catch (Exception ignored) {
                        // The receiver observes the resulting EOF.
                    }
                });
            } catch (RuntimeException e) {
                // When the pool refuses the task, no copy task will close the source or either
                // pipe end, so they are released here before rethrowing.
                stream.close();
                pipe[0].close();
                pipe[1].close();
                throw e;
            }
            return pipe[0];
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new FileNotFoundException("Rear resource unavailable: "
                    + e.getClass().getSimpleName());
        }
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException {
        enforceSession(uri.getQueryParameter("session"));
        if (!"r".equals(mode)) throw new SecurityException("Read only");
        Uri source = Uri.parse(uri.getQueryParameter("url") == null
                ? "" : uri.getQueryParameter("url"));
        String path = source.getPath();
        // Anything other than a packaged local https asset, including the generated endpoints and
        // the service worker stub, goes to the default implementation, which opens it through
        // openFile and its session check.
        if (!"https".equals(source.getScheme())
                || !"rear.folia.local".equals(source.getHost())
                || path == null
                || path.startsWith("/__folia_rear/")
                || "/registerSW.js".equals(path)) {
            return super.openAssetFile(uri, mode);
        }
        if (path.contains("..") || path.contains("\\")) {
            throw new SecurityException("Invalid resource");
        }
        try {
            // openFd works only for assets stored uncompressed in the APK, so it can throw for a
            // packaged file that exists.
            return getContext().getAssets().openFd("public"
                    + ("/".equals(path) ? "/rear-lyrics.html" : path));
        } catch (IOException e) {
            // On such a failure, files other than .html, .js and .css are streamed through
            // openFile instead, while those three types fail outright.
            if (!(path.endsWith(".html") || path.endsWith(".js")
                    || path.endsWith(".css"))) {
                return super.openAssetFile(uri, mode);
            }
            throw new FileNotFoundException("Packaged resource FD unavailable: "
                    + path + " (" + e.getClass().getSimpleName() + ')');
        }
    }

    private static InputStream bytes(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
