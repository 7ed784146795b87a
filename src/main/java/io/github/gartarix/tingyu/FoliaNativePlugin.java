/*
 * Gives the page the native jobs it calls through the bridge: startup and diagnostics, stage
 * orientation, system bars, back handling, keep-screen-on, local audio, text files and rear lyrics
 * control. Each method either resolves at once on the bridge thread or hands a Job to io (one
 * shared background thread) or ui (the activity's main thread), where finish turns the returned
 * object into resolve and any exception into reject. The pickers start a system document activity
 * and continue in an @ActivityCallback, which does its file work on the IO thread. The last loaded
 * plugin is held statically so the static emit methods can push events to page listeners; they do
 * nothing while no plugin is loaded.
 */
package io.github.gartarix.tingyu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import io.github.gartarix.tingyu.diagnostics.DiagnosticLog;
import io.github.gartarix.tingyu.diagnostics.DiagnosticPackage;
import io.github.gartarix.tingyu.diagnostics.StartupGuard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** The page's bridge to the native jobs no other plugin starts; its static emitters notify the page. */
@CapacitorPlugin(name = "FoliaNative")
public class FoliaNativePlugin extends Plugin {
    /**
     * Set in load and cleared in handleOnDestroy only while it still points at this plugin, so an
     * older plugin's destroy cannot wipe a newer one's registration.
     */
    private static volatile FoliaNativePlugin instance;
    /** File and network work runs here, off the bridge's thread. */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> new Thread(r, "tingyu-native-io"));
    /**
     * Written by updateBackPolicy and read by emitBackPressed, so the page's latest policy decides
     * whether back presses reach it.
     */
    private final MainBackPolicy backPolicy = new MainBackPolicy();

    @Override public void load() { instance = this; }

    @Override protected void handleOnDestroy() { if (instance == this) instance = null; }

    /**
     * A null result resolves the call with no data; a thrown exception rejects it through finish.
     */
    private interface Job { JSObject run() throws Exception; }

    /**
     * The executor has a single thread, so IO jobs run one at a time in the order they were
     * queued; a clearAll queued after writeDiagnosticPackage runs only once the package is
     * written.
     */
    private static void io(PluginCall call, Job job) {
        IO.execute(() -> finish(call, job));
    }

    /**
     * For jobs that touch the activity or its views; the result is still delivered through finish.
     */
    private void ui(PluginCall call, Job job) {
        getActivity().runOnUiThread(() -> finish(call, job));
    }

    /**
     * The rejection text is the exception's message, or its simple class name when the message is
     * null, so a NullPointerException with no message rejects as "NullPointerException".
     */
    private static void finish(PluginCall call, Job job) {
        try {
            JSObject result = job.run();
            if (result == null) call.resolve(); else call.resolve(result);
        } catch (Exception error) {
            call.reject(error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage());
        }
    }

    // Startup and diagnostics.

    /** The page is up: marks js-ready and completes the startup, ending the failed-start streak. */
    @PluginMethod public void ready(PluginCall call) {
        // The js-ready stage is recorded before complete runs, and the reply reads isCompleted
        // after both, so the page learns whether completion took effect.
        StartupGuard.stage(StartupGuard.STAGE_JS_READY);
        StartupGuard.complete();
        call.resolve(new JSObject().put("completed", StartupGuard.isCompleted()));
    }

    @PluginMethod public void stageSnapshot(PluginCall call) { call.resolve(new JSObject().put("stages", StartupGuard.stageSnapshot())); }

    @PluginMethod public void isCompleted(PluginCall call) { call.resolve(new JSObject().put("completed", StartupGuard.isCompleted())); }

    @PluginMethod public void inSafeMode(PluginCall call) { call.resolve(new JSObject().put("safeMode", StartupGuard.inSafeMode(getContext()))); }

    @PluginMethod public void forceSafeMode(PluginCall call) {
        StartupGuard.forceSafeMode(call.getString("reason"));
        call.resolve(new JSObject().put("safeMode", StartupGuard.inSafeMode(getContext())));
    }

    @PluginMethod public void ingest(PluginCall call) {
        DiagnosticLog.ingest(call.getString("jsonl", ""));
        call.resolve();
    }

    @PluginMethod public void snapshotJsonl(PluginCall call) { call.resolve(new JSObject().put("jsonl", DiagnosticLog.snapshotJsonl())); }

    @PluginMethod public void previousSessionJsonl(PluginCall call) {
        // Without a maxChars option, at most 256 * 1024 = 262144 characters of the previous
        // session are read, on the IO thread.
        io(call, () -> new JSObject().put("jsonl", DiagnosticLog.previousSessionJsonl(call.getInt("maxChars", 256 * 1024))));
    }

    @PluginMethod public void sessionFileBytes(PluginCall call) { io(call, () -> new JSObject().put("bytes", DiagnosticLog.sessionFileBytes())); }

    @PluginMethod public void clearAll(PluginCall call) { io(call, () -> { DiagnosticLog.clearAll(); return null; }); }

    /** Resolves with the package's name, path, bytes and entries. */
    @PluginMethod public void writeDiagnosticPackage(PluginCall call) {
        // Each part the page sent is passed on as given, absent ones included, and the package's
        // JSON result is converted into the bridge's object type.
        io(call, () -> JSObject.fromJSONObject(DiagnosticPackage.write(getContext(), call.getObject("metadata"),
            call.getString("events"), call.getString("errors"), call.getString("performance"),
            call.getString("feedback"), call.getString("report"), call.getArray("screenshots"))));
    }

    @PluginMethod public void shareDiagnosticPackage(PluginCall call) {
        // Runs on the main thread because sharing needs the activity; a missing path becomes new
        // File("").
        ui(call, () -> { DiagnosticPackage.share(getActivity(), new File(call.getString("path", "")), call.getString("title", "")); return null; });
    }

    @PluginMethod public void deleteAllDiagnosticPackages(PluginCall call) { io(call, () -> new JSObject().put("deleted", DiagnosticPackage.deleteAll(getContext()))); }

    @PluginMethod public void diagnosticPackageTotalBytes(PluginCall call) { io(call, () -> new JSObject().put("bytes", DiagnosticPackage.totalBytes(getContext()))); }

    // Stage orientation: MainActivity's StageOrientation, on the main thread; changes also go out through emitStageOrientation.

    @PluginMethod public void activate(PluginCall call) { stage(call, stage -> stage.activate(call.getString("session"))); }

    /** A revision other than the current one is ignored; a session that is not the active one rejects. */
    @PluginMethod public void setLandscape(PluginCall call) {
        // Missing options fall back to an empty session, portrait (false) and revision -1.
        stage(call, stage -> stage.setLandscape(call.getString("session", ""), call.getBoolean("landscape", false), call.getLong("revision", -1L)));
    }

    @PluginMethod public void deactivate(PluginCall call) { stage(call, stage -> stage.deactivate(call.getString("session", ""))); }

    @PluginMethod public void stageOrientationState(PluginCall call) { stage(call, stage -> { }); }

    /**
     * Shared by all four stage methods: on the main thread the action runs against MainActivity's
     * StageOrientation, then the call resolves with the state read after it, so
     * stageOrientationState, whose action does nothing, only reports. A host activity that is not
     * MainActivity makes the cast throw, and finish rejects the call.
     */
    private void stage(PluginCall call, Consumer<StageOrientation> action) {
        ui(call, () -> {
            StageOrientation stage = ((MainActivity) getActivity()).getStageOrientation();
            action.accept(stage);
            StageOrientation.State state = stage.state();
            // The same seven fields as emitStageOrientation, so a reply and a pushed event have
            // one shape.
            return new JSObject().put("session", state.session).put("active", state.active).put("landscape", state.landscape)
                .put("pending", state.pending).put("revision", state.revision).put("error", state.error).put("reason", state.reason);
        });
    }

    // System bars and insets (MainSystemBars.apply runs through PhoneFitCutout), back, keep-screen-on.

    @PluginMethod public void setSystemBarsVisible(PluginCall call) {
        // Bars are shown when the page leaves out the visible option.
        ui(call, () -> { MainSystemBars.setVisible(getActivity(), call.getBoolean("visible", true)); return null; });
    }

    @PluginMethod public void getInsets(PluginCall call) { call.resolve(MainSystemBars.getInsets()); }

    @PluginMethod public void updateBackPolicy(PluginCall call) {
        // handledInWeb defaults to true and revision to 0; the reply tells the page whether
        // emitBackPressed will now forward presses to it.
        backPolicy.update(call.getBoolean("handledInWeb", true), call.getLong("revision", 0L));
        call.resolve(new JSObject().put("needsWebHandler", backPolicy.needsWebHandler()));
    }

    @PluginMethod public void setKeepScreenOn(PluginCall call) {
        // Attached before the flag is set on each call, so the setting reaches the current
        // activity.
        NativeKeepScreenOn.INSTANCE.attach(getActivity());
        NativeKeepScreenOn.INSTANCE.setGlobal(call.getBoolean("enabled", false));
        call.resolve();
    }

    // Local audio, served by LocalAudioServer as http://127.0.0.1:<port>/audio/<ref>.

    /** Picks one audio document and copies it into imported-audio; resolves with its ref and URL. */
    @PluginMethod public void importAudio(PluginCall call) {
        // The string names the callback method below; renaming one means renaming the other.
        startActivityForResult(call, new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), "audioPicked");
    }

    @ActivityCallback private void audioPicked(PluginCall call, ActivityResult result) {
        // picked has already rejected the call when nothing was chosen, so a null uri needs
        // nothing more.
        Uri uri = picked(call, result);
        if (uri != null) io(call, () -> {
            String name = displayName(uri);
            // A name without an accepted audio extension rejects before any file is created.
            if (!LocalAudioServer.isAudioFileName(name)) throw new IOException("not an audio file: " + name);
            LocalAudioServer server = LocalAudioServer.shared(getContext());
            // The ref joins the imported prefix, a random UUID and the original extension from the
            // last dot; "song.mp3" gives the prefix, a UUID and ".mp3", so two imports of one name
            // get different files.
            String ref = LocalAudioAccess.IMPORTED_PREFIX + UUID.randomUUID() + name.substring(name.lastIndexOf('.'));
            File target = new File(server.importedAudioDirectory(), ref);
            try (InputStream in = getContext().getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(target)) {
                // A null stream is thrown inside the try, so the catch below still removes the
                // empty target file.
                if (in == null) throw new IOException("无法读取所选文件");
                byte[] buffer = new byte[64 * 1024];
                // Copies 64 KiB at a time until read returns -1 at the end of the stream.
                for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
            } catch (Exception error) {
                // Removes the partly written file so listAudio does not list it, then rethrows so
                // finish rejects the call.
                target.delete();
                throw error;
            }
            // start() supplies the port placed in the URL; the MIME type is looked up from the
            // ref.
            return audioItem(server.start(), ref, name).put("mimeType", LocalAudioAccess.mimeType(ref, null));
        });
    }

    /** Imported files, then MediaStore music rows with the folder NativeAudioFolders derives. */
    @PluginMethod public void listAudio(PluginCall call) {
        io(call, () -> {
            LocalAudioServer server = LocalAudioServer.shared(getContext());
            int port = server.start();
            JSArray items = new JSArray();
            File[] imported = server.importedAudioDirectory().listFiles();
            if (imported != null) for (File file : imported) {
                // A file is listed only when LocalAudioAccess accepts it as imported and its name
                // has an audio extension; the file name serves as both ref and display name.
                if (LocalAudioAccess.importedFile(getContext(), file.getName()) != null && LocalAudioServer.isAudioFileName(file.getName())) {
                    items.put(audioItem(port, file.getName(), file.getName()).put("imported", true));
                }
            }
            // True on Android 10 and later, where the newer MediaStore columns exist.
            boolean q = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            // More than one external volume counts as removable storage; below Android 10 this is
            // always false.
            boolean removable = q && MediaStore.getExternalVolumeNames(getContext()).size() > 1;
            // From Android 10, columns 6 and 7 are the relative path and volume name; below it
            // both are DATA, and column 7 is not read, since null goes to mediaFolder instead.
            String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
                q ? MediaStore.Audio.Media.RELATIVE_PATH : MediaStore.Audio.Media.DATA, q ? MediaStore.Audio.Media.VOLUME_NAME : MediaStore.Audio.Media.DATA};
            // Only rows flagged as music; a null cursor skips the loop and the list keeps just the
            // imported files.
            try (Cursor cursor = getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    // The MediaStore row ID becomes the ref, and the display name the name.
                    items.put(audioItem(port, cursor.getString(0), cursor.getString(1)).put("title", cursor.getString(2))
                        .put("artist", cursor.getString(3)).put("album", cursor.getString(4)).put("duration", cursor.getLong(5))
                        .put("folder", NativeAudioFolders.mediaFolder(cursor.getString(6), q ? cursor.getString(7) : null, removable)));
                }
            }
            return new JSObject().put("items", items).put("allFilesAccess", LocalAudioAccess.hasAllFilesAccess());
        });
    }

    /** Picks a script file and resolves with its UTF-8 text (at most NativeTextDocument.MAX_BYTES). */
    @PluginMethod public void readTextDocument(PluginCall call) {
        // The picker offers every MIME type; the size limit and decoding are left to
        // NativeTextDocument.read.
        startActivityForResult(call, new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), "textPicked");
    }

    @ActivityCallback private void textPicked(PluginCall call, ActivityResult result) {
        Uri uri = picked(call, result);
        if (uri != null) io(call, () -> {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                // try-with-resources closes the stream once the text has been read, also when
                // reading throws.
                return new JSObject().put("name", displayName(uri)).put("text", NativeTextDocument.read(in));
            }
        });
    }

    @PluginMethod public void prepareTestTone(PluginCall call) { io(call, () -> PlaybackTestTone.prepare(LocalAudioServer.shared(getContext()))); }

    /** The page's audio URLs are custom audio: LxAudioProxy fetches them, refusing private addresses. */
    @PluginMethod public void registerResolvedAudio(PluginCall call) {
        // Runs on the IO thread; the page receives whatever URL the shared server registers for
        // its own.
        io(call, () -> new JSObject().put("url", LocalAudioServer.shared(getContext()).registerResolvedAudio(call.getString("url"), true)));
    }

    private static Uri picked(PluginCall call, ActivityResult result) {
        // Without a saved call there is nothing to reject, so null is returned quietly.
        if (call == null) return null;
        // Only RESULT_OK with data yields a URI; backing out or an empty result rejects the call
        // as "cancelled" and returns null.
        Uri uri = result.getResultCode() == Activity.RESULT_OK && result.getData() != null ? result.getData().getData() : null;
        if (uri == null) call.reject("cancelled");
        return uri;
    }

    private String displayName(Uri uri) {
        // When the query throws, returns no row or holds a null name, the URI's last path segment
        // is used; String.valueOf turns a missing segment into "null".
        try (Cursor cursor = getContext().getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (Exception ignored) { }
        return String.valueOf(uri.getLastPathSegment());
    }

    private static JSObject audioItem(int port, String ref, String name) {
        return new JSObject().put("ref", ref).put("name", name).put("url", "http://127.0.0.1:" + port + "/audio/" + ref);
    }

    // Rear lyrics control.

    private RearLyricsCoordinator rear() { return RearLyricsCoordinator.get(getContext()); }

    /** Resolves once the coordinator reports the rear window shown (or armed), rejects on its failure. */
    @PluginMethod public void enableRearLyrics(PluginCall call) {
        // The call stays open until the coordinator calls back; success resolves with the display
        // id and message, failure rejects with the message and exception.
        rear().enable(new RearLyricsLauncher.Callback() {
            @Override public void success(int displayId, String message) { call.resolve(new JSObject().put("displayId", displayId).put("message", message)); }
            @Override public void failure(String message, Exception error) { call.reject(message, error); }
        });
    }

    @PluginMethod public void disableRearLyrics(PluginCall call) { rear().disable(); call.resolve(); }

    @PluginMethod public void rearPlayback(PluginCall call) { rear().playback(call.getBoolean("playing", false)); call.resolve(); }

    @PluginMethod public void rearStopped(PluginCall call) { rear().stopped(); call.resolve(); }

    @PluginMethod public void setCoverSleep(PluginCall call) { rear().setCoverSleep(call.getBoolean("enabled", false)); call.resolve(); }

    /** Stores the rear engine ("plan-a" or "legacy") when given, then resets the coordinator's per-engine state. */
    @PluginMethod public void engineChanged(PluginCall call) {
        // The engine is stored only when the option is present; the reply always reads the stored
        // engine back.
        if (call.hasOption("engine")) RearPlanA.setEngine(getContext(), call.getString("engine"));
        rear().engineChanged();
        call.resolve(new JSObject().put("engine", RearPlanA.engine(getContext())));
    }

    /** Stores the backend ("lsp" or "shizuku") LspRearBridge reads, when given, then drops the old backend's shell. */
    @PluginMethod public void backendChanged(PluginCall call) {
        // apply updates the in-memory preferences at once, so reads of this preference in the
        // steps below already see the new backend.
        if (call.hasOption("backend")) prefs("rear_lyrics").edit().putString("backend", call.getString("backend")).apply();
        rear().backendChanged();
        // As at MainActivity's start: with LSPosed chosen, ask system_server for the connection.
        if (LspRearBridge.selected(getContext())) LspRearBridge.request(getContext());
        // The reply reports whether LSPosed is the selected backend after the change.
        call.resolve(new JSObject().put("lsp", LspRearBridge.selected(getContext())));
    }

    @PluginMethod public void canChangeBackend(PluginCall call) { call.resolve(new JSObject().put("canChange", rear().canChangeBackend())); }

    @PluginMethod public void rearDiagnostics(PluginCall call) { call.resolve(new JSObject().put("diagnostics", rear().diagnostics())); }

    @PluginMethod public void pulseHeartbeat(PluginCall call) {
        // The coordinator hands its argument on as the current elapsed-realtime clock.
        rear().pulseHeartbeat(SystemClock.elapsedRealtime());
        call.resolve();
    }

    /** Options {config, uploadedFont, clock, audio}, as RearLyricsState.update takes them. */
    @PluginMethod public void updateRearState(PluginCall call) { RearLyricsState.update(call.getData()); call.resolve(); }

    /** The rear-card toggles: {aod} and {keepAwake}, read by RearHostProvider and RearCardKeepAwake. */
    @PluginMethod public void setRearCard(PluginCall call) {
        // Only the options present are written; keepAwake is stored under "keep-awake".
        // RearHostUpdates is told of a change even when neither option was given.
        android.content.SharedPreferences.Editor edit = prefs("rear-card").edit();
        if (call.hasOption("aod")) edit.putBoolean("aod", call.getBoolean("aod", true));
        if (call.hasOption("keepAwake")) edit.putBoolean("keep-awake", call.getBoolean("keepAwake", false));
        edit.apply();
        RearHostUpdates.changed();
        call.resolve();
    }

    @PluginMethod public void readRearFaults(PluginCall call) {
        call.resolve(new JSObject().put("text", RearFaultDiagnostics.read(getContext())).put("count", RearFaultDiagnostics.count(getContext())));
    }

    @PluginMethod public void clearRearFaults(PluginCall call) { RearFaultDiagnostics.clear(getContext()); call.resolve(); }

    @PluginMethod public void captureRearFault(PluginCall call) {
        // Runs on the IO thread; trigger and detail are null when the page leaves them out.
        io(call, () -> { RearFaultDiagnostics.captureNow(getContext(), call.getString("trigger"), call.getString("detail")); return null; });
    }

    @PluginMethod public void readRearTrace(PluginCall call) { call.resolve(new JSObject().put("text", RearLyricsTrace.read(getContext()))); }

    private android.content.SharedPreferences prefs(String name) { return getContext().getSharedPreferences(name, Context.MODE_PRIVATE); }

    static void emitStageOrientation(StageOrientation.State state) {
        // Read once into a local, so a handleOnDestroy that clears the field between the check and
        // the use cannot affect this event.
        FoliaNativePlugin plugin = instance;
        if (plugin == null) return;
        JSObject event = new JSObject();
        event.put("session", state.session);
        event.put("active", state.active);
        event.put("landscape", state.landscape);
        event.put("pending", state.pending);
        event.put("revision", state.revision);
        event.put("error", state.error);
        event.put("reason", state.reason);
        plugin.notifyListeners("stageOrientation", event);
    }

    /** True when a page listener took the back press: the native shell needs it, or the page's back policy says it handles back. */
    static boolean emitBackPressed(boolean composeNeedsWebBack) {
        FoliaNativePlugin plugin = instance;
        if (plugin == null || !plugin.hasListeners("backPressed")) return false;
        if (!composeNeedsWebBack && !plugin.backPolicy.needsWebHandler()) return false;
        plugin.notifyListeners("backPressed", new JSObject().put("composeNeedsWebBack", composeNeedsWebBack));
        return true;
    }

    static void emitMainWindowInsets(JSObject insets) {
        FoliaNativePlugin plugin = instance;
        // The event is retained until a listener consumes it, so a page listener registered after
        // the insets changed still receives them.
        if (plugin != null) plugin.notifyListeners("mainWindowInsets", insets, true);
    }

    static void emitMediaAction(String action) {
        FoliaNativePlugin plugin = instance;
        // Dropped when no plugin is loaded.
        if (plugin != null) plugin.notifyListeners("mediaAction", new JSObject().put("action", action));
    }
}
