/*
 * Mirrors NativeAudioEngine playback in a MediaSession and a media notification inside a
 * foreground service. The engine's static calls store the track, artwork and play flag, then post
 * to the main looper, where they refresh the running instance or start the service.
 * refreshMetadata builds session metadata from the track, the engine's duration, matching artwork
 * and the ColorOS lyric; refreshState derives a PlaybackSessionClock, publishes it only when
 * shouldPublish allows, and stops the service once the engine is inactive. Both end in
 * updateNotification, which keeps the service in the foreground while playing and detaches the
 * notification when paused. Session callbacks and notification buttons send commands back to the
 * engine.
 */
package io.github.gartarix.tingyu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.getcapacitor.JSObject;

import io.github.gartarix.tingyu.coloros.ColorOsLyricBridge;
import io.github.gartarix.tingyu.playback.NativeAudioEngine;

/**
 * Media session and notification for native playback. The engine publishes the queued track and
 * state changes here; the session's transport buttons drive the engine. State is kept and
 * changed on the main looper.
 */
public final class FoliaPlaybackService extends Service {
    public static final String ACTION_REFRESH_METADATA = "io.github.gartarix.tingyu.action.REFRESH_METADATA";
    static final String ACTION_MEDIA = "io.github.gartarix.tingyu.action.MEDIA";
    private static final String CHANNEL = "tingyu_playback";
    /**
     * One fixed id, so each startForeground and notify replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 0x7147;
    /**
     * Static state other than track is written only inside runnables posted here.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile FoliaPlaybackService instance;
    /**
     * Written on the caller's thread before the post, so isCurrent sees a new track as soon as
     * publishQueuedTrack returns.
     */
    private static volatile JSObject track;
    private static volatile boolean playWhenReady;
    private static Context appContext;
    private static Bitmap artwork;
    private static String artworkKey = "";

    private MediaSession session;
    private PlaybackSessionClock clock;
    private boolean startedForeground;

    public static boolean isRunning() {
        return instance != null;
    }

    /** Starts the service if needed and shows the track the engine moved to. */
    public static void publishQueuedTrack(Context context, JSObject tag, boolean playing) {
        if (context == null || tag == null) return;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Set before posting, so a lyric or artwork arriving right after this call already matches
        // the new song key.
        track = tag;
        MAIN.post(() -> {
            playWhenReady = playing;
            appContext = app;
            FoliaPlaybackService service = instance;
            if (service != null) {
                service.refreshMetadata();
                service.refreshState(true);
            } else {
                // With no running instance, a start lets onStartCommand do the refresh once the
                // service is created.
                start(app);
            }
        });
    }

    private static void start(Context app) {
        try {
            // The system can refuse the start by throwing; the failure is logged, and the stored
            // track lets nativePlaybackChanged start the service again later.
            app.startForegroundService(new Intent(app, FoliaPlaybackService.class));
        } catch (Throwable refused) {
            Log.w("FoliaPlaybackService", "start refused", refused);
        }
    }

    /** seeked (or any forced change) publishes the position even when it moved little. */
    public static void nativePlaybackChanged(boolean seeked) {
        MAIN.post(() -> {
            FoliaPlaybackService service = instance;
            if (service != null) service.refreshState(seeked);
            // A paused service may have been stopped by the system; playing again brings it back.
            else if (appContext != null && track != null && NativeAudioEngine.isPlaybackActive()) start(appContext);
        });
    }

    /** True when the lyric belongs to the session's current track and the metadata is rebuilt. */
    public static boolean applyNativeLyric(String songKey, String lyricJson) {
        // The check runs on the caller's thread; refreshMetadata picks the lyric up through
        // ColorOsLyricBridge.attach for the current key.
        if (!isCurrent(songKey)) return false;
        MAIN.post(() -> {
            FoliaPlaybackService service = instance;
            if (service != null) service.refreshMetadata();
        });
        return true;
    }

    public static boolean applyNativeArtwork(String songKey, Bitmap bitmap) {
        if (bitmap == null || !isCurrent(songKey)) return false;
        // fit returns width and height; when they match the source, the caller's bitmap is kept
        // without scaling.
        int[] size = PlaybackArtworkSizing.fit(bitmap.getWidth(), bitmap.getHeight());
        Bitmap scaled = size[0] == bitmap.getWidth() && size[1] == bitmap.getHeight()
            ? bitmap : Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
        MAIN.post(() -> {
            // Kept with its key; art is shown only while the current song key equals artworkKey,
            // so a previous track's art does not appear.
            artwork = scaled;
            artworkKey = songKey;
            FoliaPlaybackService service = instance;
            if (service != null) service.refreshMetadata();
        });
        return true;
    }

    private static boolean isCurrent(String songKey) {
        JSObject current = track;
        return instance != null && current != null && songKey != null
            && songKey.equals(current.optString("songKey"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, "播放控制", NotificationManager.IMPORTANCE_LOW));
        }
        session = new MediaSession(this, "TingyuPlayback");
        // Callbacks run on the main looper and cover exactly the transport actions refreshState
        // advertises, except play-pause.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { NativeAudioEngine.mediaAction("play"); }
            @Override public void onPause() { NativeAudioEngine.mediaAction("pause"); }
            @Override public void onStop() { NativeAudioEngine.mediaAction("stop"); }
            @Override public void onSkipToNext() { NativeAudioEngine.mediaAction("next"); }
            @Override public void onSeekTo(long position) { NativeAudioEngine.mediaSeek(position); }
        }, MAIN);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // Tapping the session or notification opens the app's launch activity; without one, no
            // session activity is set.
            session.setSessionActivity(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        session.setActive(true);
        // Set last, so static callers see an instance only after its session exists and is active.
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // Notification buttons arrive here through mediaIntent, with the command in the "action"
        // extra.
        if (ACTION_MEDIA.equals(action)) {
            String command = intent.getStringExtra("action");
            if (command != null) NativeAudioEngine.mediaAction(command);
        }
        // A start (also for REFRESH_METADATA) rebuilds the metadata, ColorOS lyric included.
        refreshMetadata();
        refreshState(true);
        // Not recreated after the system kills it; nativePlaybackChanged starts it again while
        // playback is active.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so posted work sees no service and takes the restart path.
        instance = null;
        clock = null;
        if (session != null) session.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private String songKey() {
        JSObject current = track;
        return current == null ? "" : current.optString("songKey", "");
    }

    private void refreshMetadata() {
        JSObject current = track;
        if (session == null || current == null) return;
        String key = songKey();
        // The engine's duration is preferred; a value of zero or less falls back to the track's
        // duration field, then to 0.
        long duration = NativeAudioEngine.durationMsFor(key);
        MediaMetadata.Builder builder = new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, key)
            .putString(MediaMetadata.METADATA_KEY_TITLE, current.optString("title", ""))
            .putString(MediaMetadata.METADATA_KEY_ARTIST, current.optString("artist", ""))
            .putString(MediaMetadata.METADATA_KEY_ALBUM, current.optString("album", ""))
            .putLong(MediaMetadata.METADATA_KEY_DURATION, duration > 0 ? duration : current.optLong("duration", 0));
        if (key.equals(artworkKey) && artwork != null) {
            builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork);
        }
        ColorOsLyricBridge.attach(builder, key);
        session.setMetadata(builder.build());
        updateNotification();
    }

    private void refreshState(boolean force) {
        if (session == null) return;
        // Because onStartCommand also comes here, a start while the engine is inactive ends the
        // service at once.
        if (!NativeAudioEngine.isActive()) {
            // The engine was stopped or released: the session ends with it.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        String key = songKey();
        PlaybackSessionClock fallback = clock;
        // The last published position is the fallback when the engine's media clock for this key
        // has none.
        PlaybackSessionClock next = PlaybackSessionClock.resolve(
            NativeAudioEngine.isPlaybackActive(),
            fallback == null ? 0L : fallback.position, NativeAudioEngine.mediaClock(key));
        // The first call after creation always publishes; later ones publish when shouldPublish
        // allows, force being true for starts, new tracks and seeks.
        if (fallback != null && !fallback.shouldPublish(next.playing, next.position, force)) return;
        clock = next;
        // Waiting for the next track shows as buffering, ahead of playing or paused.
        int state = NativeAudioEngine.isWaitingForNext() ? PlaybackState.STATE_BUFFERING
            : next.playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        session.setPlaybackState(new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SEEK_TO)
            .setState(state, next.position, next.playing ? NativeAudioEngine.mediaSpeed(key) : 0f,
                SystemClock.elapsedRealtime())
            .build());
        updateNotification();
    }

    private void updateNotification() {
        JSObject current = track;
        // Until a state has been published, the play flag from publishQueuedTrack picks the
        // buttons.
        boolean playing = clock != null ? clock.playing : playWhenReady;
        Notification.Builder builder = new Notification.Builder(this, CHANNEL);
        builder.setSmallIcon(R.drawable.ic_tingyu_monochrome)
            .setContentTitle(current == null ? "" : current.optString("title", ""))
            .setContentText(current == null ? "" : current.optString("artist", ""))
            .setContentIntent(session.getController().getSessionActivity())
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(playing)
            .addAction(new Notification.Action.Builder(
                Icon.createWithResource(this, playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play),
                playing ? "暂停" : "播放", mediaIntent(playing ? "pause" : "play", 1)).build())
            .addAction(new Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_media_next), "下一首", mediaIntent("next", 2)).build())
            .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1));
        if (current != null && songKey().equals(artworkKey) && artwork != null) builder.setLargeIcon(artwork);
        Notification notification = builder.build();
        try {
            // Called on every playing update, and once on the first notification even when paused.
            if (playing || !startedForeground) {
                // A start through startForegroundService must reach startForeground, even paused.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
                startedForeground = true;
            }
            if (!playing) {
                // Paused: the notification stays, and the system may stop the service.
                stopForeground(STOP_FOREGROUND_DETACH);
                getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
            }
        } catch (Throwable refused) {
            Log.w("FoliaPlaybackService", "notification refused", refused);
        }
    }

    private PendingIntent mediaIntent(String command, int requestCode) {
        // Routed back to onStartCommand, which forwards the command to the engine.
        Intent intent = new Intent(this, FoliaPlaybackService.class).setAction(ACTION_MEDIA).putExtra("action", command);
        return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
