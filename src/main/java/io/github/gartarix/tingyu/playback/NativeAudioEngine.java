/*
 * Plays tracks natively through a Media3 ExoPlayer on behalf of a JavaScript bridge, and reports
 * back to it as JSObject state snapshots. A single process-wide engine owns a NativeAudioDeck
 * whose player, spectrum tap and DSP chain are swapped together when the mixer promotes a new
 * deck. command() takes prepare, adopt, queue-window, transport, volume, seek, configure,
 * snapshot, detach and decoder-claim messages, gated by a source id and a non-decreasing sequence.
 * The shared Player.Listener turns player events into emitted snapshots and keeps the rear-track,
 * lyric, song-info, persistence and queue-supervision helpers in step. Player errors pass through
 * timed network retries, a short decoder-fallback offer and PlaybackSkipPolicy decisions; delayed
 * work runs on the main looper and checks retryGeneration and sourceId before acting.
 */
package io.github.gartarix.tingyu.playback;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import io.github.gartarix.tingyu.CrashDiagnostics;
import io.github.gartarix.tingyu.FoliaPlaybackService;
import io.github.gartarix.tingyu.RearLyricsTrace;
import io.github.gartarix.tingyu.RearNativeTrack;
import io.github.gartarix.tingyu.coloros.ColorOsLyricBridge;
import io.github.gartarix.tingyu.diagnostics.DiagnosticLog;
import io.github.gartarix.tingyu.lx.LxPlatform;
import io.github.gartarix.tingyu.lx.LxRuntimeHost;
import io.github.gartarix.tingyu.resolver.NeteaseResolver;
import io.github.gartarix.tingyu.resolver.QqResolver;
import io.github.gartarix.tingyu.resolver.ResolverRegistry;
import io.github.gartarix.tingyu.resolver.SourceResolution;
import io.github.gartarix.tingyu.resolver.SourceResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeAudioEngine implements BackgroundContinuation.Host {
    /**
     * The one engine for the process. get() creates it lazily and releaseIfPresent() releases and
     * clears it. The static accessors below read it without locking, so each of them first checks
     * for null and for an empty sourceId.
     */
    private static NativeAudioEngine instance;

    /**
     * Builds the engine from the application context rather than the caller's context, so an
     * Activity passed in is not held by the process-wide instance. Later calls return the same
     * engine until releaseIfPresent() clears it.
     */
    public static NativeAudioEngine get(Context context) {
        if (instance == null) instance = new NativeAudioEngine(context.getApplicationContext());
        return instance;
    }

    /**
     * True once a prepare or adopt command has bound a source id. detach and release set sourceId
     * back to empty, and that is what "inactive" means throughout this class.
     */
    public static boolean isActive() {
        return instance != null && !instance.sourceId.isEmpty();
    }

    /**
     * Uses desiredPaused, the requested intent, rather than the player's isPlaying. It therefore
     * stays true while the player buffers, while it retries after an error, or while the queue has
     * ended and the engine is waiting for more items.
     */
    public static boolean isPlaybackActive() {
        return instance != null && !instance.sourceId.isEmpty() && !instance.desiredPaused;
    }

    /**
     * Reports QueueSupervision's waiting flag, which is set while the engine has asked for more
     * queue items and is holding playback open for them.
     */
    public static boolean isWaitingForNext() {
        return instance != null && instance.supervision.waiting();
    }

    /**
     * Off the main looper it returns only the cached songKey and does not touch the player, since
     * player calls here are kept to the main looper. On the main looper it prefers the current
     * MediaItem's mediaId, which can be ahead of songKey just after an automatic transition. Any
     * exception from the player falls back to the cached key.
     */
    public static String currentKey() {
        if (instance == null || instance.sourceId.isEmpty()) return "";
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return instance.songKey == null ? "" : instance.songKey;
        }
        try {
            MediaItem item = instance.player.getCurrentMediaItem();
            return item == null ? instance.songKey : item.mediaId;
        } catch (Throwable ignored) {
            return instance.songKey == null ? "" : instance.songKey;
        }
    }

    /**
     * Returns a copy of the current item's tag, so callers can add or change keys without touching
     * the tag object held inside the queued MediaItem. songKey, position in milliseconds (clamped
     * at 0) and playing are added on top. Unlike currentKey it does not check the looper before
     * reading the player. It returns null when no engine exists or the engine is detached.
     */
    public static JSObject currentTrackTag() {
        NativeAudioEngine engine = instance;
        if (engine == null || engine.sourceId.isEmpty()) return null;
        ExoPlayer player = engine.player;
        MediaItem item = player.getCurrentMediaItem();
        JSObject tag = item == null || item.localConfiguration == null ||
            !(item.localConfiguration.tag instanceof JSObject)
                ? new JSObject()
                : copy((JSObject) item.localConfiguration.tag);
        tag.put("songKey", item == null ? engine.songKey : item.mediaId);
        tag.put("position", Math.max(0, player.getCurrentPosition()));
        tag.put("playing", player.isPlaying());
        return tag;
    }

    /**
     * Only answers for the song the engine is currently on; any other key gets -1. Media3 reports
     * an unknown duration as C.TIME_UNSET, which is negative, so the duration > 0 test maps that
     * case to -1 as well.
     */
    public static long durationMsFor(String songKey) {
        NativeAudioEngine engine = instance;
        if (
            engine == null || engine.sourceId.isEmpty() ||
            songKey == null || !songKey.equals(engine.songKey)
        ) return -1;
        long duration = engine.player.getDuration();
        return duration > 0 ? duration : -1;
    }

    /**
     * A negative target is clamped to 0. The seek runs inline on the main looper, otherwise it is
     * posted, so true means "scheduled", not "done". The seeked event is marked external because
     * the request came from outside the JS bridge.
     */
    public static boolean mediaSeek(long positionMs) {
        if (!isActive()) return false;
        NativeAudioEngine engine = instance;
        Runnable action = () -> {
            engine.player.seekTo(Math.max(0, positionMs));
            engine.emit("seeked", true);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else engine.main.post(action);
        return true;
    }

    /**
     * Returns {positionMs, 1 or 0 for playing}. It returns null when detached, when called off the
     * main looper, or when the requested key is not the current song, so a caller polling for an
     * older track gets nothing instead of another song's clock.
     */
    public static long[] mediaClock(String requestedKey) {
        NativeAudioEngine engine = instance;
        if (
            !isActive() || Looper.myLooper() != Looper.getMainLooper() ||
            !engine.songKey.equals(requestedKey)
        ) return null;
        return new long[] {
            Math.max(0, engine.player.getCurrentPosition()),
            engine.player.isPlaying() ? 1 : 0,
        };
    }

    /**
     * Uses the same guards as mediaClock, but the fallback is the neutral speed 1 instead of null.
     */
    public static float mediaSpeed(String requestedKey) {
        NativeAudioEngine engine = instance;
        if (
            !isActive() || Looper.myLooper() != Looper.getMainLooper() ||
            !engine.songKey.equals(requestedKey)
        ) return 1f;
        return engine.player.getPlaybackParameters().speed;
    }

    /**
     * "next" is only handled directly when called on the main looper and the player has a next
     * item. In every other case "next" fails the list check below and returns false. play, pause,
     * stop and toggle go through NativeTransportIntent.resolve, which is given the paused intent
     * and playWhenReady and produces the action string for transport().
     */
    public static boolean mediaAction(String action) {
        if (!isActive()) return false;
        if (
            action.equals("next") && Looper.myLooper() == Looper.getMainLooper() &&
            instance.player.hasNextMediaItem()
        ) {
            instance.player.seekToNextMediaItem();
            return true;
        }
        if (!Arrays.asList("play", "pause", "stop", "toggle").contains(action)) return false;
        NativeAudioEngine engine = instance;
        // The runner may run later through post(), so it checks that the same engine is still
        // installed and still bound before acting. This keeps a queued media-button press from
        // reaching an engine that was released or detached in the meantime.
        Runnable runner = () -> {
            if (instance != engine || engine.sourceId.isEmpty()) return;
            engine.transport(NativeTransportIntent.resolve(
                action, engine.desiredPaused, engine.player.getPlayWhenReady()),
                true);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) runner.run();
        else engine.main.post(runner);
        return true;
    }

    /**
     * Only answers on the main looper. The "diagnostics" snapshot adds mixer, DSP, format and
     * queue-supervision fields but leaves out the uri. Each call also advances eventRevision.
     */
    public static JSObject diagnosticSnapshot() {
        if (!isActive() || Looper.myLooper() != Looper.getMainLooper()) return null;
        return instance.snapshot("diagnostics", false);
    }

    /**
     * Marked external. In shuffle mode the "session-reuse" type also carries the shuffle order, so
     * a bridge that reattaches can rebuild the order the engine is already playing.
     */
    public static JSObject peekRecoveryState() {
        if (!isActive() || Looper.myLooper() != Looper.getMainLooper()) return null;
        return instance.snapshot("session-reuse", true);
    }

    /**
     * Releases the player, audio callbacks and posted work, then clears the static instance so the
     * next get() builds a fresh engine with a new engineSessionId.
     */
    public static void releaseIfPresent() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }

    /**
     * Only the first delay is read here, for the first lyric retry. The later delays come from
     * LyricRetryPolicy.delayFor in lyricRetryTick.
     */
    private static final long[] LYRIC_RETRY_MS = LyricRetryPolicy.RETRY_DELAYS_MS;
    /**
     * Caps how often a stale-anchor rejection in applyQueue asks JS for a new window.
     * staleNudges++ < 5 allows requests while the counter is 0 to 4, so five requests in all. The
     * sixth stale window only re-arms the tick. The counter resets on an accepted window or a
     * media item transition.
     */
    private static final int MAX_STALE_NUDGES = 5;

    private final Context context;
    /**
     * Every delayed task goes through this handler: heartbeat, supervision ticks, lyric retries,
     * error retries, decoder-offer timeouts and fades. release() removes all of them at once with
     * removeCallbacksAndMessages(null).
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A partial wake lock that keeps the CPU up while playback hands over to the next track. It is
     * not reference counted, so one release() drops it however many timed acquire() calls came
     * before. It is null when no PowerManager is available, and every use checks for that.
     */
    private final PowerManager.WakeLock handoffWake;
    /**
     * Kept as a field so release() can unregister the same callback instance that the constructor
     * registered.
     */
    private final AudioDeviceCallback deviceCallback;
    /**
     * activeDeck, player and spectrum are replaced together in the mixer's promote callback.
     * player is kept equal to activeDeck.player, and engineListener is moved from the old player
     * to the new one as part of the swap.
     */
    NativeAudioDeck activeDeck;
    ExoPlayer player;
    Player.Listener engineListener;
    PlaybackSpectrumProcessor spectrum;
    /**
     * Remembered apart from the spectrum object so that a promoted deck's spectrum can be given
     * the same enabled flag the engine was last configured with.
     */
    boolean analysisRequested;
    /**
     * Applied to each deck's processing chain together with the track's replay gain, both at
     * configure time and on every item transition.
     */
    JSObject equalizerSettings = new JSObject();
    /**
     * 1 means unity gain. It is overwritten from the item tag on each transition, and from the
     * payload when configure carries a replayGain key.
     */
    private double replayGain = 1;
    /**
     * Still null while the constructor registers engineListener, which is why the listener
     * callbacks and configure() check it for null before use.
     */
    private NativeMixController mixer;
    private final NativeAudioOutputPolicy outputPolicy = new NativeAudioOutputPolicy();
    private final QueueSupervision supervision = new QueueSupervision();
    private boolean interactive = true;

    private Consumer<JSObject> listener;
    /**
     * Volatile because the static accessors may read it from other threads. Empty means detached.
     * Delayed callbacks capture its value as their owner and do nothing if it has changed by the
     * time they run.
     */
    volatile String sourceId = "";
    /**
     * The song for which a "clock" snapshot last carried the shuffle order. Clock snapshots attach
     * the order once per song instead of once a second.
     */
    private String shuffleClockKey = "";
    private String songKey = "";
    /**
     * Random for each engine instance and sent in every snapshot, so the receiver can tell when
     * the engine was recreated and its revision counter restarted.
     */
    private final String engineSessionId = UUID.randomUUID().toString();
    /**
     * Incremented by every snapshot() call, including snapshots that are built but then not
     * delivered.
     */
    private long eventRevision;
    float volume = 1f;
    private boolean fade = true;
    /**
     * The paused or playing intent, as opposed to the player's momentary state. It starts true, is
     * set to false by play, KEEP_WINDOW and REPLACE_CURRENT, and gates retries, skips, handoff
     * wake locks and supervision.
     */
    boolean desiredPaused = true;
    /**
     * Set on the first STATE_ENDED seen while playback is wanted, so the 20-second handoff wake
     * lock is taken once per song instead of on every later event batch. Cleared by item
     * transitions and by a full prepare.
     */
    private boolean endedHandoff;
    private int errorSkips;
    /**
     * The error reported in snapshots as errorCode and message. Retries and skips clear it, so a
     * recovered track stops reporting the old error.
     */
    private PlaybackException failure;
    /**
     * The highest command sequence accepted so far. Ordinary commands with a lower sequence are
     * refused, so a late message from an older bridge state cannot undo a newer one.
     */
    private long sequence;
    /**
     * Fade runnables capture this value and stop at their next frame once cancelFade() has
     * incremented it.
     */
    private long fadeGeneration;
    /**
     * The invalidation token for delayed work: network retries, RETRY_SAME, decoder-offer timeouts
     * and downgrade or refresh workers each capture it. Pausing, reloading, detaching, skipping
     * and claiming increment it, so any callback still pending for the old situation sees a
     * mismatch and returns.
     */
    private long retryGeneration;
    /**
     * Retries for the current song. It is passed to NativeRetryPolicy and to the skip policy, and
     * reset when a transition lands on a different key, on skips and on prepare.
     */
    private int networkRetries;
    /**
     * Counts skips made without any real playback between them. onIsPlayingChanged resets it when
     * audio actually starts, so the skip policy only sees failures in a row.
     */
    private int consecutiveSkips;
    private int skipCount;
    /**
     * Set when the policy chose MATERIALIZE_THEN_SKIP. The skip is then finished either by
     * completePendingSkip, once a continuation is adopted, or by the mixer's
     * switchToNextBackground.
     */
    private boolean skipPending;
    /**
     * Set when the sleep timer paused playback and reported in snapshots as endedBySleep. A
     * prepare command or a play transport clears it.
     */
    private boolean sleepStopped;
    private int staleNudges;
    /**
     * An elapsedRealtime deadline set by the SUSPEND decision. Until it passes,
     * handleUnplayableError logs errors and swallows them without retrying or skipping.
     */
    private long globalSuspendUntil;

    private String lastSkipReason = "";
    private String lastSkipTarget = "";
    /**
     * Records which source, song and generation a decoder-fallback offer belongs to. current()
     * later checks a claim or timeout against it.
     */
    private final DecoderFallbackOffer decoderFallback =
        new DecoderFallbackOffer();
    /**
     * True after JS claimed a decoder failure through claim-compatibility. While set,
     * tracks-changed, item-transition and rear-track updates are ignored. The next prepare clears
     * it.
     */
    boolean decoderClaimed;
    /**
     * The failure held while an offer is open. decoderTicket is its generation; it is published as
     * decoderOffer and must come back as "offer" in the claim.
     */
    private PlaybackException offeredDecoderFailure;
    private long decoderTicket;

    private long queueGeneration = -1;
    /**
     * Counters and last-diff fields written by applyQueue and reported by putQueueSupervision for
     * diagnostics.
     */
    private int queueAccepted;
    private int queueRejected;
    private int queueStale;
    private long lastQueueAppliedAt;
    private volatile int lastQueueRemoved;
    private volatile int lastQueuePreserved;
    private volatile int lastQueueAdded;
    private volatile String lastQueueDroppedAdopted = "";
    private volatile String lastQueueAddedFirst = "";
    private volatile long lastQueueDiffAtMs;

    private String lastVerdict = "none";
    /**
     * elapsedRealtime of the last command from JS. 0 means none has arrived yet, and the
     * jsSilentMs fields then report -1.
     */
    private long lastJsCommandAt;
    private int jsCommands;
    /**
     * How long JS had been silent when superviseQueue last ran, or -1 before any JS command.
     */
    private long jsSilentAtAsk = -1;

    /**
     * Re-runs queue supervision. It is scheduled from superviseQueue, rearmSupervision and the
     * stale-window or empty-window paths, and each of those removes the pending tick first so only
     * one is queued.
     */
    private final Runnable superviseTick = new Runnable() {
        @Override public void run() {
            superviseQueue("tick");
        }
    };

    /**
     * The owner song and attempt counter for the lyric retry chain. The tick asks
     * LyricRetryPolicy.shouldAsk with the owner, the current song, the lyric bridge state and the
     * attempt count, so a song change or arrived lyrics can end the chain.
     */
    private int lyricRetryAttempt = 0;
    private String lyricRetrySongKey = "";
    private final Runnable lyricRetryTick = new Runnable() {
        @Override
        public void run() {
            if (
                !LyricRetryPolicy.shouldAsk(
                    lyricRetrySongKey, songKey,
                    ColorOsLyricBridge.stateOf(songKey),
                    lyricRetryAttempt
                )
            ) return;
            // jsSilentMs is -1 when JS has never sent a command, otherwise the milliseconds since
            // its last command. The log shows whether JS was even listening when lyrics were asked
            // for.
            PlaybackDiagnostics.note("lyric-request", new JSObject()
                .put("song", PlaybackDiagnostics.anonKey(songKey))
                .put("state", "pending")
                .put("retry", lyricRetryAttempt + 1)
                .put(
                    "jsSilentMs",
                    NativeAudioEngine.this.lastJsCommandAt == 0 ? -1
                        : SystemClock.elapsedRealtime()
                        - NativeAudioEngine.this.lastJsCommandAt
                ));
            emit("lyric-request", false);
            // The attempt is incremented before the lookup, so the first rescheduled delay is
            // delayFor(1), after the initial LYRIC_RETRY_MS[0]. A non-positive delay ends the
            // chain.
            lyricRetryAttempt += 1;
            long next = LyricRetryPolicy.delayFor(lyricRetryAttempt);
            if (next > 0) main.postDelayed(this, next);
        }
    };
    /**
     * Emits a "clock" snapshot and refreshes the rear track once a second for as long as
     * needsClock() holds. The onEvents handler removes it and posts it again, so only one chain
     * runs at a time.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            if (sourceId.isEmpty()) return;
            emit("clock", false);
            syncRearTrack();
            if (needsClock()) main.postDelayed(this, 1000);
        }
    };
    /**
     * The song for which a quality downgrade was already tried. It limits each song to one
     * downgrade attempt.
     */
    private String downgradeTriedKey = "";

    /**
     * The order matters. Diagnostics start first, then the device callback and wake lock, then the
     * primary deck; engineListener is attached before the mixer exists, and the mixer is built
     * last.
     */
    private NativeAudioEngine(Context appContext) {
        context = appContext;
        PlaybackTestDiagnostics.note(
            "engine-create-start",
            new JSObject()
        );
        PlaybackDiagnostics.initialize(appContext);
        AudioManager audioManager =
            (AudioManager) appContext.getSystemService(
                Context.AUDIO_SERVICE
            );
        deviceCallback =
            new AudioDeviceCallback() {
                // Records only the device type codes, keyed type0 to type7, and at most eight
                // devices, so the diagnostics note stays small.
                private JSObject describe(AudioDeviceInfo[] devices) {
                    JSObject safe = new JSObject();
                    for (int index = 0;
                        index < Math.min(8, devices.length); index += 1) {
                        safe.put("type" + index, devices[index].getType());
                    }
                    return safe;
                }

                @Override
                public void onAudioDevicesAdded(
                    AudioDeviceInfo[] devices
                ) {
                    PlaybackDiagnostics.note(
                        "audio-devices-added",
                        describe(devices)
                    );
                }

                @Override
                public void onAudioDevicesRemoved(
                    AudioDeviceInfo[] devices
                ) {
                    PlaybackDiagnostics.note(
                        "audio-devices-removed",
                        describe(devices)
                    );
                }
            };
        if (audioManager != null) audioManager.registerAudioDeviceCallback(
            deviceCallback,
            null
        );
        PowerManager power = (PowerManager) appContext.getSystemService(
            Context.POWER_SERVICE
        );
        // Tagged for the track handoff. setReferenceCounted(false) makes a single release() enough
        // even after several timed acquires.
        handoffWake = power == null ? null :
            power.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Tingyu:TrackHandoff"
            );
        if (handoffWake != null) handoffWake.setReferenceCounted(false);
        // The primary deck is built with true, while the mixer's create() builds its decks with
        // false. Both send spectrum bins to emitSpectrum.
        activeDeck = new NativeAudioDeck(appContext, true, this::emitSpectrum);
        player = activeDeck.player;
        spectrum = activeDeck.spectrum;
        DiagnosticLog.event(
            "playback",
            "info",
            "media3-engine-created",
            null
        );
        // One listener instance serves whichever deck is active. promote() detaches it from the
        // old player and attaches it to the new one, so the tail deck fading out reports nothing.
        engineListener = new Player.Listener() {
            @Override
            public void onTracksChanged(Tracks tracks) {
                // While JS owns a claimed decoder failure, or the engine is detached, track
                // changes emit no audio-spec.
                if (decoderClaimed || sourceId.isEmpty()) return;
                emit("audio-spec", false);
            }

            @Override
            public void onPlaybackParametersChanged(
                PlaybackParameters parameters
            ) {
                syncRearTrack();
                emit("clock", false);
                FoliaPlaybackService.nativePlaybackChanged(true);
            }

            @Override
            public void onMediaItemTransition(
                MediaItem item,
                int reason
            ) {
                // Only items that carry a JSObject tag drive engine state. songKey moves to the
                // new item here, and that is how native auto-advance becomes visible to the rest
                // of the engine.
                if (decoderClaimed || sourceId.isEmpty() || item == null ||
                    item.localConfiguration == null ||
                    !(item.localConfiguration.tag instanceof JSObject)) return;
                JSObject tag = (JSObject) item.localConfiguration.tag;
                // The retry count is reset only when the key really changes, so a repeat of the
                // same song keeps counting toward the retry limit.
                if (!item.mediaId.equals(songKey)) networkRetries = 0;
                songKey = item.mediaId;
                endedHandoff = false;
                staleNudges = 0;
                // The item's own replay gain, default 1, is applied to the active deck together
                // with the current equalizer.
                replayGain = tag.optDouble("replayGain", 1);
                activeDeck.processing.configure(equalizerSettings, replayGain);
            // When the playlist reports that the current position changed its stored order, the
            // order, loop flag and song are captured here on the main looper and then written on
            // the persistence executor. The worker therefore does not read live playlist state. A
            // failed write is only noted as save-failed.
            if (NativePlaylist.get().observeCurrent(
                songKey, reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
            )) {
                PlaybackSessionPersistence restoreStore =
                    PlaybackSessionPersistence.get(context);
                JSONArray restoreOrder =
                    NativePlaylist.get().orderKeys();
                boolean restoreLoop = NativePlaylist.get().loopAll();
                String restoreSong = songKey;
                restoreStore.ioExecutor.execute(() -> {
                    try {
                        restoreStore.store.nativeOrder(
                            restoreOrder, "shuffle",
                            restoreLoop, restoreSong
                        );
                    } catch (Exception ignored) {
                        PlaybackSessionPersistence.note(
                            "save-failed", ""
                        );
                    }
                });
            }
            // An automatic advance counts as a boundary where a pending offload preference may be
            // applied (the stopped argument is true).
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO)
                applyOutputPolicy(true);
            // getNextMediaItemIndex follows repeat and shuffle rules and returns -1 when there is
            // none. The bounds check keeps getMediaItemAt in range, and the key found is given to
            // the lyric bridge as the song to protect.
            int aheadIndex = player.getNextMediaItemIndex();
            String ahead = aheadIndex >= 0 &&
                aheadIndex < player.getMediaItemCount() ?
                player.getMediaItemAt(aheadIndex).mediaId : null;
            ColorOsLyricBridge.protectAhead(ahead);
            PlaybackDiagnostics.note("lyric-lookup", new JSObject()
                .put("song", PlaybackDiagnostics.anonKey(songKey))
                .put("mediaItemId", PlaybackDiagnostics.anonKey(songKey))
                .put("state", ColorOsLyricBridge.stateOf(songKey))
                .put("cached", ColorOsLyricBridge.cachedCount())
                .put(
                    "lastPublishAgeMs",
                    ColorOsLyricBridge.lastPublishAgeMs()
                )
                .put(
                    "takeover",
                    ((JSObject) item.localConfiguration.tag)
                        .optBoolean("nativeContinuation", false)
                )
                .put("index", player.getCurrentMediaItemIndex())
                .put(
                    "ahead",
                    ahead == null ? "" :
                        PlaybackDiagnostics.anonKey(ahead)
                ));
            FoliaPlaybackService.publishQueuedTrack(
                context, tag, player.getPlayWhenReady()
            );
            // A REPEAT transition, or an AUTO transition onto the key the rear track already
            // holds, is a replay and uses repeatNative. Any other transition binds the new song
            // with bindNative.
            if (!sourceId.isEmpty() && !decoderClaimed) {
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT ||
                    (reason ==
                        Player.MEDIA_ITEM_TRANSITION_REASON_AUTO &&
                        songKey.equals(RearNativeTrack.songKey()))) {
                    RearNativeTrack.repeatNative(
                        sourceId,
                        songKey,
                        tag
                    );
                } else {
                    RearNativeTrack.bindNative(
                        sourceId,
                        songKey,
                        tag
                    );
                }
            }
            RearNativeTrack.onDuration(
                durationMsFor(songKey)
            );
            RearNativeTrack.onPlayback(
                player.getPlayWhenReady() &&
                    player.isPlaying(),
                Math.max(
                    0,
                    player.getCurrentPosition()
                )
            );
            RearLyricsTrace.record(
                context,
                "media3-track",
                "song="
                + PlaybackDiagnostics.anonKey(
                    RearNativeTrack.songKey()
                )
                    + ", epoch="
                    + RearNativeTrack.epoch()
                    + ", title="
                    + tag.optString("title", "")
                    + ", index="
                    + player.getCurrentMediaItemIndex()
                    + ", playing="
                    + (
                        player.getPlayWhenReady() &&
                            player.isPlaying()
                    )
            );
            scheduleSongInfo(item);
                // If lyrics for the new song are still pending, JS is asked once now and the retry
                // chain starts. Otherwise any chain left over from the previous song is cancelled.
                if ("pending".equals(
                    ColorOsLyricBridge.stateOf(songKey)
                )) {
                    PlaybackDiagnostics.note("lyric-request",
                        new JSObject()
                        .put(
                            "song",
                            PlaybackDiagnostics.anonKey(songKey)
                        )
                        .put("state", "pending")
                        .put(
                            "index",
                            player.getCurrentMediaItemIndex()
                        )
                        .put(
                            "jsSilentMs",
                            NativeAudioEngine.this
                                .lastJsCommandAt == 0
                                ? -1
                                : SystemClock
                                .elapsedRealtime()
                                - NativeAudioEngine.this
                                .lastJsCommandAt
                        )
                    );
                    emit("lyric-request", false);
                    scheduleLyricRetry(songKey);
                } else {
                    main.removeCallbacks(lyricRetryTick);
                }
                PlaybackDiagnostics.note("queue-transition", new JSObject()
                    .put("reason", reason).put("song", PlaybackDiagnostics.anonKey(songKey))
                    .put("index", player.getCurrentMediaItemIndex())
                    .put("items", player.getMediaItemCount())
                    .put("remaining", Math.max(0, player.getMediaItemCount() - player.getCurrentMediaItemIndex() - 1)));
                // Emitted as external so JS can follow the native advance, and supervision then
                // checks whether the queue that is left needs more items.
                emit("queue-transition", true);
                superviseQueue("transition");
            }

            @Override public void onIsPlayingChanged(boolean isPlaying) {
                // Real playback resets both the error skip count and the run of skips, so the skip
                // policy's limits only count failures that follow one another with no success
                // between them.
                if (isPlaying) errorSkips = 0;
            if (isPlaying) consecutiveSkips = 0;
            syncRearTrack();
            }

            @Override public void onPlayWhenReadyChanged(
                boolean ready, int reason
            ) {
                // Losing playWhenReady cancels any mix in progress. Media3 reports
                // END_OF_MEDIA_ITEM when playback paused itself at the end of an item, and the
                // sleep timer is told that a track boundary was reached.
                if (!ready && mixer != null) mixer.cancel();
                if (!ready && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) {
                    SleepTimerController.get(context).boundary();
                }
                PlaybackDiagnostics.note("play-when-ready", new JSObject()
                    .put("playWhenReady", ready)
                    .put("reason", reason)
                    .put("suppression", player.getPlaybackSuppressionReason())
                    .put("song", PlaybackDiagnostics.anonKey(songKey)));
                RearNativeTrack.onPlayback(ready && player.isPlaying(), player.getCurrentPosition());
            }

            @Override public void onPlaybackSuppressionReasonChanged(
                int reason
            ) {
                PlaybackDiagnostics.note("suppression", new JSObject()
                    .put("reason", reason).put("playing", player.isPlaying())
                    .put("song", PlaybackDiagnostics.anonKey(songKey)));
            }

            @Override public void onEvents(
                Player eventPlayer, Player.Events events
            ) {
                // The mixer is woken on every event batch. The rest only runs for batches that
                // contain a state, playing, play-when-ready, error, timeline or discontinuity
                // change.
                if (mixer != null) mixer.wake();
                if (events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_IS_PLAYING_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_PLAYER_ERROR,
                    Player.EVENT_TIMELINE_CHANGED,
                    Player.EVENT_POSITION_DISCONTINUITY
                )) {
                    // A sleep timer set to stop at the end of a track gets its boundary when the
                    // player runs out while it is waiting.
                    if (eventPlayer.getPlaybackState() ==
                        Player.STATE_ENDED &&
                        SleepTimerController.get(context).waiting()) {
                        SleepTimerController.get(context).boundary();
                    }
                    if (
                        eventPlayer.getPlaybackState() ==
                            Player.STATE_ENDED &&
                            !desiredPaused && !sourceId.isEmpty() &&
                            !endedHandoff
                    ) {
                        // The first end of playback while play is wanted takes the wake lock for
                        // up to 20 seconds. The device then stays awake while supervision and
                        // background continuation refill the queue.
                        endedHandoff = true;
                        if (handoffWake != null) handoffWake.acquire(20_000);
                    }
                    // Real playback or an error ends the handoff, so the lock is released early
                    // instead of timing out.
                    if (eventPlayer.isPlaying() ||
                        eventPlayer.getPlayerError() != null) releaseHandoff();
                    // Exhausted means the player ended and has no next index. This case feeds the
                    // queue-exhausted note, the continuation progress note and a "drained"
                    // supervision pass.
                    boolean exhausted =
                        eventPlayer.getPlaybackState() ==
                            Player.STATE_ENDED &&
                            eventPlayer.getNextMediaItemIndex() < 0;
                    if (
                        exhausted && !desiredPaused &&
                            !sourceId.isEmpty()
                    ) {
                        PlaybackDiagnostics.note(
                            "queue-exhausted",
                            new JSObject()
                                .put(
                                    "song",
                                    PlaybackDiagnostics
                                        .anonKey(songKey)
                                )
                                .put(
                                    "positionMs",
                                    Math.max(
                                        0,
                                        eventPlayer
                                            .getCurrentPosition()
                                    )
                                )
                                .put(
                                    "index",
                                    eventPlayer
                                        .getCurrentMediaItemIndex()
                                )
                                .put(
                                    "items",
                                    eventPlayer
                                        .getMediaItemCount()
                                )
                                .put(
                                    "playWhenReady",
                                    eventPlayer
                                        .getPlayWhenReady()
                                )
                                .put(
                                    "suppression",
                                    eventPlayer
                                        .getPlaybackSuppressionReason()
                                )
                                .put(
                                    "continues",
                                    supervision.continues()
                                )
                        );
                    }
                    noteNativeContinuationProgress(
                        eventPlayer,
                        exhausted
                    );
                    if (
                        eventPlayer.getPlaybackState() ==
                            Player.STATE_READY
                    ) syncRearTrack();
                    RearNativeTrack.onBuffering(
                        eventPlayer.getPlaybackState() ==
                            Player.STATE_BUFFERING
                    );
                    // Supervision runs when the queue drained, so more items can be requested, and
                    // when the player is READY, to check the remaining count after loads and
                    // timeline changes.
                    if (
                        exhausted ||
                            eventPlayer.getPlaybackState() ==
                            Player.STATE_READY
                    ) {
                        superviseQueue(
                            exhausted ? "drained" : "events"
                        );
                    }
                    // Paused or ended playback counts as a boundary where a changed offload
                    // preference may be applied.
                    if (
                        !eventPlayer.getPlayWhenReady() ||
                            eventPlayer.getPlaybackState() ==
                            Player.STATE_ENDED
                    ) {
                        applyOutputPolicy(true);
                    }
                    emit("state", false);
                    // The heartbeat is restarted from scratch so that only one once-a-second chain
                    // exists, and it is not started while paused, ended or failed.
                    main.removeCallbacks(heartbeat);
                    if (needsClock()) main.postDelayed(heartbeat, 1000);
                }
            }

            @Override public void onPlayerError(
                PlaybackException error
            ) {
                // Diagnostics are gathered first: HTTP status, host, quality prefix, redirect and
                // proxy hints, upstream status and URL age. Then recovery is tried in order:
                // network retry, decoder-fallback offer, unplayable handling. Only if all of them
                // decline is the error recorded and emitted.
                PlaybackTestDiagnostics.error("player-error", error);
                int httpStatus = httpStatusOf(error);
                // A found HTTP status means the failure happened while opening the URL; otherwise
                // it is logged as a read or unknown failure.
                String phase = httpStatus > 0 ? "url-open" :
                    "read-or-unknown";
                Uri uri = player.getCurrentMediaItem() == null ||
                    player.getCurrentMediaItem().localConfiguration == null ?
                    null : player.getCurrentMediaItem()
                    .localConfiguration.uri;
                Object currentTag = uri == null ? null :
                    player.getCurrentMediaItem().localConfiguration.tag;
                JSObject tag = currentTag instanceof JSObject
                    ? (JSObject) currentTag : null;
                // adoptedAt is an elapsedRealtime stamp put into tags by adoption, downgrade and
                // refresh. urlAgeMs shows how old the resolved URL was when it failed, and is -1
                // if the tag has no stamp.
                long adoptedAt = tag == null ? 0 :
                    (long) tag.optDouble("adoptedAt", 0);
                PlaybackDiagnostics.note("player-error", new JSObject()
                    .put("code", error.errorCode)
                    .put("name", error.getErrorCodeName())
                    .put("song", PlaybackDiagnostics.anonKey(songKey))
                    .put(
                        "positionMs",
                        Math.max(
                            0,
                            player.getCurrentPosition()
                        )
                    )
                    .put(
                        "index",
                        player.getCurrentMediaItemIndex()
                    )
                    .put(
                        "items",
                        player.getMediaItemCount()
                    )
                    .put(
                        "remaining",
                        Math.max(
                            0,
                            player.getMediaItemCount() -
                                player.getCurrentMediaItemIndex() -
                                1
                        )
                    )
                    .put("retries", networkRetries)
                    .put(
                        "httpStatus",
                        httpStatus > 0 ?
                        (Object) httpStatus : "?"
                    )
                    .put(
                        "host",
                        uri == null ? "" :
                            String.valueOf(uri.getHost())
                    )
                    .put(
                        "qualityPrefix",
                        uri == null ? "" :
                            QqResolver.prefixFromFilename(
                                String.valueOf(
                                    uri.getLastPathSegment()
                                )
                            )
                    )
                    .put("phase", phase)
                    .put(
                        "redirectSeen",
                        redirectSeen(error)
                    )
                    .put(
                        "proxied",
                        uri != null &&
                            "127.0.0.1".equals(
                                String.valueOf(uri.getHost())
                            )
                    )
                    .put(
                        "upstreamStatus",
                        upstreamStatusOf(error)
                    )
                    .put(
                        "urlAgeMs",
                        adoptedAt > 0 ?
                            SystemClock.elapsedRealtime() -
                                adoptedAt : -1
                    )
                );
                // Network retries wait attempt * 400 ms: 400 ms for the first, 800 ms for the
                // second. Each retry increments retryGeneration, so a later error's retry replaces
                // an earlier pending one, and pausing or reloading cancels it.
                if (!desiredPaused && NativeRetryPolicy.canRetry(
                    error.errorCode, networkRetries
                )) {
                    int attempt = ++networkRetries;
                    String owner = sourceId;
                    long generation = ++retryGeneration;
                    PlaybackTestDiagnostics.note(
                        "network-retry",
                        new JSObject().put("attempt", attempt).put("code", error.errorCode)
                    );
                    main.postDelayed(() -> {
                        if (generation != retryGeneration || !sourceId.equals(owner) ||
                            desiredPaused) return;
                        failure = null;
                        player.prepare();
                        player.play();
                    }, attempt * 400L);
                    return;
                }
                // Decoder errors are offered to JS only while a listener is attached and play is
                // wanted. JS has 1500 ms to claim the failure through claim-compatibility.
                // Incrementing retryGeneration drops any pending network retry.
                if (listener != null && !desiredPaused &&
                    DecoderFallbackOffer.decoderError(
                        error.errorCode
                    )) {
                    String owner = sourceId;
                    String ownerSong = songKey;
                    long generation = ++retryGeneration;
                    offeredDecoderFailure = error;
                    decoderClaimed = false;
                    decoderTicket = generation;
                    decoderFallback.begin(
                        owner, ownerSong, generation
                    );
                    emit("decoder-offer", false);
                    main.postDelayed(() -> {
                        // The timeout only acts if the offer is still current for this source,
                        // song and generation, and still unclaimed. After that it falls back to
                        // normal unplayable handling, and records the error only if that declines.
                        if (
                            !decoderFallback.current(
                                sourceId, songKey, generation,
                                retryGeneration, desiredPaused
                            ) || !owner.equals(sourceId) ||
                                !ownerSong.equals(songKey)
                        ) return;
                        decoderFallback.clear();
                        offeredDecoderFailure = null;
                        PlaybackDiagnostics.note(
                            "decoder-offer-timeout",
                            new JSObject().put(
                                "code",
                                error.errorCode
                            )
                        );
                        if (!handleUnplayableError(error)) {
                            failure = error;
                            emit("error", false);
                        }
                    }, 1500);
                    return;
                }
                if (handleUnplayableError(error)) return;
                failure = error;
                emit("error", false);
            }

            @Override public void onPositionDiscontinuity(
                Player.PositionInfo previous,
                Player.PositionInfo current,
                int reason
            ) {
                // Only user seeks cancel the mix and emit seeked. Other discontinuities, such as
                // an automatic advance, just refresh the rear track.
                if (reason != Player.DISCONTINUITY_REASON_SEEK) {
                    syncRearTrack();
                    return;
                }
                if (mixer != null) mixer.cancel();
                syncRearTrack();
                emit("seeked", false);
            }
        };
        player.addListener(engineListener);
        mixer = new NativeMixController(
            main, new NativeMixController.Callback() {
            // The token for the internal background skip. nextGeneration starts a new one, and
            // later calls are refused unless they carry the latest token.
            private long internalSkipGeneration;

            // The two-deck crossfade: a silent warm deck is built and configured here, then
            // promoted to be the engine's player while the old deck fades out as the tail.
            @Override public NativeAudioDeck deck() { return activeDeck; }
            @Override public NativeAudioDeck create() { return new NativeAudioDeck(context, false, NativeAudioEngine.this::emitSpectrum); }
            @Override public float volume() { return volume; }
            @Override public boolean allowed() { return !desiredPaused && !decoderClaimed && !sourceId.isEmpty(); }
            // JSObject tags are JSONObjects, so queued items get their own replay gain on the warm
            // deck. Any other tag falls back to unity gain.
            @Override public void configure(NativeAudioDeck deck, MediaItem item) {
                Object tag = item.localConfiguration == null ? null : item.localConfiguration.tag;
                deck.processing.configure(equalizerSettings, tag instanceof JSONObject ? ((JSONObject) tag).optDouble("replayGain", 1) : 1);
            }
            // The listener is removed before the swap and added after it, so the fading tail deck
            // sends no events. The sleep timer is attached to the new player, and a synthetic AUTO
            // transition runs the same bookkeeping as a natural advance: songKey, rear track,
            // lyrics and supervision.
            @Override public void promote(NativeAudioDeck deck) {
                player.removeListener(engineListener);
                activeDeck.focus(false);
                activeDeck = deck; player = deck.player; spectrum = deck.spectrum;
                spectrum.enabled = analysisRequested;
                deck.focus(true);
                player.addListener(engineListener);
                attachSleepTimer();
                player.play();
                engineListener.onMediaItemTransition(player.getCurrentMediaItem(), Player.MEDIA_ITEM_TRANSITION_REASON_AUTO);
            }

            // Every mixer state is emitted to JS. Apart from mix-rejected, the engine's player is
            // muted while the mixer reports overlapping audio and set back to the user volume
            // otherwise.
            @Override public void state(
                String name, String reason, int remainingMs,
                boolean overlapping
            ) {
                emit(name, false);
                if (!"mix-rejected".equals(name))
                    NativeAudioEngine.this.player.setVolume(
                        overlapping ? 0 : volume
                    );
            }

            // Activation here advances the same player to its next item instead of swapping decks.
            // It is refused when the engine is detached, paused or has nothing next.
            @Override public boolean activate(long token, int durationMs) {
                if (sourceId.isEmpty() || desiredPaused) return false;
                int nextIndex = player.getNextMediaItemIndex();
                if (nextIndex < 0) return false;
                player.seekToNextMediaItem();
                return true;
            }

            @Override public boolean overlapping() {
                return false;
            }

            @Override public void finish(long token) {
            }

            @Override public boolean active() { return false; }

            // Sets the current player's volume straight to the level the mixer asks for, narrowed
            // to a float.
            @Override public void fade(double level) {
                player.setVolume((float) level);
            }

            @Override public void cancelMix(long token) {
            }

            @Override public boolean internalSkipRequested() {
                return skipPending;
            }

            @Override public long nextGeneration() {
                return ++internalSkipGeneration;
            }

            @Override public long currentGeneration() {
                return internalSkipGeneration;
            }

            // A background skip can only start while play is wanted, the engine is bound, and the
            // player has a next item.
            @Override public boolean canStartInternalSkip() {
                return !desiredPaused && !sourceId.isEmpty() &&
                    player.getNextMediaItemIndex() >= 0;
            }

            @Override public boolean canActivateInternalSkip(
                long token
            ) {
                // Activation needs the latest token, a pending skip, and a player that is READY
                // but has playWhenReady false, that is, loaded and held without playing.
                return token == internalSkipGeneration &&
                    skipPending && !desiredPaused && !sourceId.isEmpty() &&
                    !player.getPlayWhenReady() &&
                    player.getPlaybackState() == Player.STATE_READY &&
                    player.getNextMediaItemIndex() >= 0;
            }

            @Override public boolean switchToNextBackground(
                long token
            ) {
                // Needs an item that physically follows the current index in the list, not merely
                // getNextMediaItemIndex. Example: index 4 in a 5-item list has 5 <= 5 and is
                // refused.
                if (
                    token != internalSkipGeneration ||
                        !skipPending || desiredPaused || sourceId.isEmpty() ||
                        player.getMediaItemCount() <=
                        player.getCurrentMediaItemIndex() + 1
                ) return false;
                MediaItem incoming = player.getMediaItemAt(
                    player.getCurrentMediaItemIndex() + 1
                );
                String from = songKey;
                // The next item is moved to its start and paused, so it is staged but silent. Its
                // tag is published with playing false, and the skip counters are updated the same
                // way executeSkip does.
                player.seekToDefaultPosition(
                    player.getCurrentMediaItemIndex() + 1
                );
                player.pause();
                FoliaPlaybackService.publishQueuedTrack(
                    context,
                    (JSObject) incoming.localConfiguration.tag,
                    false
                );
                skipPending = false;
                ++consecutiveSkips;
                ++skipCount;
                ++errorSkips;
                failure = null;
                networkRetries = 0;
                ++retryGeneration;
                noteSkip(lastSkipReason, PlaybackDiagnostics.anonKey(from));
                PlaybackDiagnostics.note("internal-skip-switched",
                    new JSObject().put("from", PlaybackDiagnostics.anonKey(from))
                        .put("to", PlaybackDiagnostics.anonKey(songKey)));
                return true;
            }
        }
        );
        PlaybackTestDiagnostics.note("engine-create-ready", new JSObject());
    }

    /**
     * Any older chain is removed first, so only one chain runs, and it belongs to the given song.
     * The attempt count restarts at 0. A null or empty owner just cancels.
     */
    private void scheduleLyricRetry(String owner) {
        main.removeCallbacks(lyricRetryTick);
        lyricRetrySongKey = owner == null ? "" : owner;
        lyricRetryAttempt = 0;
        if (!lyricRetrySongKey.isEmpty()) {
            main.postDelayed(
                lyricRetryTick, LYRIC_RETRY_MS[0]
            );
        }
    }

    /**
     * Does nothing while detached or while JS owns a claimed decoder failure. It pushes the
     * current item, its playing state, position and speed, and the raw duration to the rear track.
     * Any exception is swallowed so that player callbacks which call this keep running.
     */
    final void syncRearTrack() {
        try { if (!sourceId.isEmpty() && !decoderClaimed) {
            MediaItem item = player.getCurrentMediaItem();
            if (item != null) {
                RearNativeTrack.bindNative(
                    sourceId, item.mediaId,
                    item.localConfiguration != null &&
                        item.localConfiguration.tag instanceof JSObject ?
                        (JSObject) item.localConfiguration.tag : null
                );
                RearNativeTrack.onPlayback(
                    player.isPlaying(),
                    Math.max(0, player.getCurrentPosition()),
                    player.getPlaybackParameters().speed
                );
                RearNativeTrack.onDuration(
                    player.getDuration()
                );
            }
        } } catch (Throwable ignored) { }
    }

    /**
     * A new callback replaces any previous one, so there is one bridge consumer at a time.
     */
    public void listen(Consumer<JSObject> callback) {
        listener = callback;
        PlaybackLifecycle.noteBridge(true);
    }

    /**
     * The sleep timer's stop callback pauses without a fade, and the finally block restores the
     * fade flag even if transport throws. sleepStopped lets snapshots report endedBySleep. It is
     * called after each full prepare and after a deck promotion, so the timer always watches the
     * live player.
     */
    final void attachSleepTimer() {
        SleepTimerController.get(context).attach(
            player,
            () -> {
                sleepStopped = true;
                boolean previous = fade;
                fade = false;
                try {
                    transport(
                        "pause", true
                    );
                } finally {
                    fade = previous;
                }
            }
        );
    }

    /**
     * Only the callback that is currently attached can detach, so a late unlisten from an older
     * bridge does not cut off a newer one.
     */
    public void unlisten(Consumer<JSObject> callback) {
        if (listener == callback) {
            listener = null;
            PlaybackLifecycle.noteBridge(false);
        }
    }

    public JSObject command(JSObject payload) {
        String action =
            payload.optString("action");
        // A prepare clears the sleep stop before anything else, so the new track's snapshots no
        // longer report endedBySleep.
        if (action.equals("prepare")) sleepStopped = false;
        String ownerId = payload.optString("id");
        long nextSequence = payload.optLong("sequence");
        // Every command counts as a sign of life from JS and feeds the jsSilentMs diagnostics.
        lastJsCommandAt =
            SystemClock.elapsedRealtime();
        jsCommands += 1;
        PlaybackLifecycle.noteJsCommand();
        if ("claim-compatibility".equals(action)) {
            String compatibilityKey = payload.optString("songKey");
            long compatibilityOffer = payload.optLong("offer", -1);
            // A claim is accepted only when a failure is on offer, the source matches, the
            // sequence is not older, the key matches both songKey and the player's current item,
            // and the fallback tracker says the offer ticket is still current.
            if (
                offeredDecoderFailure == null ||
                    !sourceId.equals(ownerId) ||
                    nextSequence < sequence ||
                    !songKey.equals(compatibilityKey) ||
                    !currentKey().equals(compatibilityKey) ||
                    !decoderFallback.current(
                        ownerId, compatibilityKey, compatibilityOffer,
                        retryGeneration, desiredPaused
                    )
            ) return new JSObject().put("accepted", false);
            sequence = nextSequence;
            // Incrementing the generation makes the pending 1500 ms offer timeout return without
            // acting.
            retryGeneration += 1;
            decoderFallback.clear();
            decoderClaimed = true;
            failure = offeredDecoderFailure;
            offeredDecoderFailure = null;
            BackgroundContinuation.get().cancel();
            // Playback is paused and the intent becomes paused, so no retry, skip or background
            // continuation runs on, and the error is emitted as external for JS to handle.
            desiredPaused = true;
            cancelFade();
            RearNativeTrack.handoff(sourceId);
            player.pause();
            PlaybackDiagnostics.note(
                "decoder-offer-claimed",
                new JSObject()
                    .put("code", failure.errorCode)
                    .put(
                        "song",
                        PlaybackDiagnostics.anonKey(
                            compatibilityKey
                        )
                    )
            );
            emit("error", true);
            return new JSObject().put("accepted", true);
        }
        if (action.equals("prepare")) {
            // A new prepare ends any decoder hand-off state from the previous track.
            decoderClaimed = false;
            decoderFallback.clear();
            offeredDecoderFailure = null;
            if (ownerId.isEmpty()) throw new IllegalArgumentException("Missing source identity");
            String uri =
                payload.optString("uri");
            Uri parsed = Uri.parse(uri);
            // Only http, https, content and file URIs are played. Any other scheme throws
            // IllegalArgumentException back to the caller before any state changes.
            if (!Arrays.asList(
                "http", "https", "content", "file"
            ).contains(parsed.getScheme())) {
                throw new IllegalArgumentException(
                    "Unsupported native audio URI"
                );
            }
            MediaItem current =
                player.getCurrentMediaItem();
            // Adopt attaches JS to what native is already playing and never changes the player. If
            // the current item already has the offered key and URI, the payload is applied as
            // configuration. Otherwise a queue-transition snapshot is returned so JS can follow
            // the native item.
            if (payload.optBoolean("adopt")) {
                sourceId = ownerId;
                sequence = nextSequence;
                syncRearTrack();
                if (current != null && current.localConfiguration != null &&
                    current.mediaId.equals(payload.optString("songKey")) &&
                    current.localConfiguration.uri.equals(parsed)) {
                    configure(payload);
                    emit("load", false);
                    return new JSObject()
                        .put("accepted", true);
                }
                return new JSObject()
                    .put("accepted", true)
                    .put(
                        "state",
                        snapshot(
                            "queue-transition",
                            true
                        )
                    );
            }
            PlaybackTestDiagnostics.note("prepare", new JSObject()
                .put("scheme", parsed.getScheme())
                .put("host", parsed.getHost()));
            String requestedSongKey = payload.optString("songKey");
            // PrepareGuard compares the current item's key and URI with the requested ones.
            // KEEP_WINDOW and REPLACE_CURRENT are handled below; any other result falls through to
            // a full reload.
            PrepareGuard.Action guard = PrepareGuard.decide(
                current != null && current.localConfiguration != null ?
                    current.mediaId : "",
                current != null && current.localConfiguration != null ?
                    current.localConfiguration.uri.toString() : "",
                requestedSongKey, uri
            );
            PlaybackDiagnostics.note("prepare-guard", new JSObject()
                .put("action", guard.name().toLowerCase(Locale.US))
                .put("song", PlaybackDiagnostics.anonKey(
                    requestedSongKey))
                .put("itemsBefore", player.getMediaItemCount())
                .put("index", player.getCurrentMediaItemIndex()));
            // The item is kept and the play intent is restored, but play() is not called here, so
            // the player's own playWhenReady is left as it is.
            if (guard == PrepareGuard.Action.KEEP_WINDOW) {
                configure(payload);
                sourceId = ownerId;
                sequence = nextSequence;
                failure = null;
                errorSkips = 0;
                desiredPaused = false;
                syncRearTrack();
                emit("load", false);
                PlaybackDiagnostics.note(
                    "prepare-kept-window",
                    new JSObject()
                        .put("items", player.getMediaItemCount())
                        .put(
                            "remaining",
                            Math.max(0,
                                player.getMediaItemCount() -
                                    player.getCurrentMediaItemIndex() - 1)
                        )
                );
                return new JSObject().put("accepted", true);
            }
            // Only the URI at the current index is swapped, with the whole payload as the new tag,
            // so the items queued after it survive. Preparing and playing start the new URI
            // straight away.
            if (guard == PrepareGuard.Action.REPLACE_CURRENT) {
                configure(payload);
                MediaItem replacement = new MediaItem.Builder()
                    .setUri(parsed)
                    .setMediaId(requestedSongKey)
                    .setTag(copy(payload))
                    .build();
                sourceId = ownerId;
                sequence = nextSequence;
                failure = null;
                networkRetries = 0;
                errorSkips = 0;
                desiredPaused = false;
                player.replaceMediaItem(Math.max(0,
                    player.getCurrentMediaItemIndex()), replacement);
                player.prepare();
                player.play();
                scheduleSongInfo(player.getCurrentMediaItem());
                emit("load", false);
                PlaybackDiagnostics.note(
                    "prepare-replaced-current",
                    new JSObject()
                        .put("items", player.getMediaItemCount())
                        .put(
                            "remaining",
                            Math.max(0,
                                player.getMediaItemCount() -
                                    player.getCurrentMediaItemIndex() - 1)
                        )
                );
                return new JSObject().put("accepted", true);
            }
            // For a full reload sourceId is emptied first. Listener callbacks triggered by pause
            // and setMediaItem see a detached engine, so they neither bind the old source's rear
            // track nor emit. It is restored right after setMediaItem.
            mixer.cancel();
            sourceId = "";
            songKey = requestedSongKey;
            endedHandoff = false;
            sequence = nextSequence;
            failure = null;
            networkRetries = 0;
            retryGeneration += 1;
            desiredPaused = true;
            cancelFade();
            player.pause();
            BackgroundContinuation
                .get()
                .cancel();
            // The old queue's continuation verdict and any wait are cleared, and the pending tick
            // is dropped, so the new track starts supervision fresh.
            supervision.continuation(
                false,
                supervision.generation()
            );
            supervision.satisfied();
            errorSkips = 0;
            main.removeCallbacks(superviseTick);
            configure(payload);
            // setMediaItem replaces the whole list with this one item at the requested start
            // position, with negatives clamped to 0. desiredPaused stays true, so playback waits
            // for a later "play" command.
            player.setMediaItem(
                new MediaItem.Builder()
                    .setUri(parsed)
                    .setMediaId(songKey)
                    .setTag(copy(payload))
                    .build(),
            Math.max(
                    0,
                    payload.optLong("position")
                )
            );
            sourceId = ownerId;
            player.prepare();
            syncRearTrack();
            attachSleepTimer();
            FoliaPlaybackService.publishQueuedTrack(
                context, payload, false
            );
            scheduleSongInfo(player.getCurrentMediaItem());
            emit("load", false);
        } else if ("queue".equals(action)) {
            return applyQueue(payload);
        } else {
            // All other commands need the bound source id and a sequence no lower than the last
            // one. Equal is accepted: after sequence 5, another 5 passes and 4 is refused.
            if (
                !sourceId.equals(ownerId) ||
                    nextSequence < sequence
            ) return new JSObject().put("accepted", false);
            sequence = nextSequence;
            switch (action) {
                case "play" -> {
                    transport(
                        "play", false
                    );
                    noteLiveness("play");
                }
                case "pause" -> transport(
                    "pause", false
                );
                case "stop" -> transport(
                    "stop", false
                );
                // Clamped to 0 to 1, and 1 when the key is missing. Cancelling the fade stops a
                // running fade-in from overwriting the new level on its next frame.
                case "volume" -> {
                    volume = (float) Math.max(
                        0,
                        Math.min(
                            1,
                            payload.optDouble("volume", 1)
                        )
                    );
                    cancelFade();
                    if (!mixer.overlapping()) player.setVolume(volume);
                }
                // A seek cancels any mix in progress, and a negative position is clamped to 0.
                case "seek" -> {
                    mixer.cancel();
                    player.seekTo(
                        Math.max(
                            0,
                            payload.optLong("position")
                        )
                    );
                }
                case "configure" -> configure(payload);
                case "snapshot" -> {
                    noteLiveness("snapshot");
                    return new JSObject()
                        .put("accepted", true)
                        .put(
                            "state",
                            snapshot("snapshot", true)
                        );
                }
                // Detach clears the queue and every binding but keeps the engine, so a later
                // prepare can reuse it. The intent becomes paused and the generation moves on
                // before the stop, so pending retries see the change.
                case "detach" -> {
                    mixer.cancel();
                    RearNativeTrack.clear();
                    BackgroundContinuation
                        .get()
                        .cancel();
                    desiredPaused = true;
                    ++retryGeneration;
                    cancelFade();
                    PlaybackDiagnostics.note(
                        "engine-detach",
                        new JSObject()
                            .put(
                                "song",
                                PlaybackDiagnostics
                                    .anonKey(songKey)
                            )
                            .put(
                                "positionMs",
                                Math.max(
                                    0,
                                    player.getCurrentPosition()
                                )
                            )
                    );
                    sourceId = "";
                    player.stop();
                    player.clearMediaItems();
                    RearNativeTrack.clear();
                    SleepTimerController
                        .get(context)
                        .nativeDetached();
                    main.removeCallbacks(
                        heartbeat
                    );
                    supervision.continuation(
                        false,
                        supervision.generation()
                    );
                    supervision.satisfied();
                    main.removeCallbacks(
                        superviseTick
                    );
                }
                default -> throw new IllegalArgumentException(
                    "Unknown native playback command"
                );
            }
        }
        return new JSObject().put("accepted", true);
    }

    /**
     * Appends a natively resolved next track. It rejects stale requests, a paused or detached
     * engine, tracks dropped from the playlist, keys already queued from the current index on, and
     * non-http(s) URIs; each rejection is logged with its reason.
     */
    void adoptContinuation(
        NativePlaylist.Track track, String contentUri,
        long requestId, long generation
    ) {
        if (track == null || contentUri == null || contentUri.isEmpty()) return;
        if (!BackgroundContinuation.get().isCurrentRequest(requestId, track.songKey)) return;
        if (desiredPaused || sourceId.isEmpty()) {
            PlaybackDiagnostics.note("continuation-rejected", new JSObject()
                .put("song", PlaybackDiagnostics.anonKey(track.songKey))
                .put("reason", "paused-or-detached"));
            return;
        }
        if (!NativePlaylist.get().contains(track.songKey)) {
            PlaybackDiagnostics.note("continuation-rejected", new JSObject()
                .put("song", PlaybackDiagnostics.anonKey(track.songKey))
                .put("reason", "dropped-from-playlist")
                .put("generation", generation)
                .put("generationNow", NativePlaylist.get().generation()));
            return;
        }
        if (queueContainsInternal(track.songKey)) {
            PlaybackDiagnostics.note("continuation-rejected", new JSObject()
                .put("song", PlaybackDiagnostics.anonKey(track.songKey))
                .put("reason", "duplicate")
                .put("requestId", requestId));
            return;
        }
        Uri uri = Uri.parse(contentUri);
        if (!Arrays.asList("http", "https").contains(uri.getScheme())) {
            PlaybackDiagnostics.note("continuation-rejected", new JSObject()
                .put("song", PlaybackDiagnostics.anonKey(track.songKey))
                .put("reason", "bad-uri"));
            return;
        }
        // The tag is built from the playlist track in the same shape JS tags use, plus
        // nativeContinuation and an adoptedAt stamp, so refresh, pruning and URL-age diagnostics
        // can recognise adopted items.
        JSObject tag = new JSObject();
        tag.put("songKey", track.songKey);
        tag.put("title", track.title);
        tag.put("artist", track.artist);
        tag.put("album", track.album);
        tag.put("duration", track.durationMs);
        tag.put("artwork", track.artwork);
        tag.put("coverUrl", track.artwork);
        tag.put("providerId", track.providerId);
        tag.put("mediaId", track.mediaId);
        tag.put("nativeContinuation", true);
        tag.put("adoptedAt", SystemClock.elapsedRealtime());
        // Read before the append, so the decision below reflects whether the player had already
        // run out.
        boolean wasEnded = player.getPlaybackState() == Player.STATE_ENDED;
        player.addMediaItem(new MediaItem.Builder()
            .setUri(uri).setMediaId(track.songKey).setTag(tag).build());
        int remaining = Math.max(0, player.getMediaItemCount() - player.getCurrentMediaItemIndex() - 1);
        PlaybackDiagnostics.note("continuation-adopt", new JSObject()
            .put("song", PlaybackDiagnostics.anonKey(track.songKey))
            .put("requestId", requestId)
            .put("index", player.getCurrentMediaItemIndex())
            .put("items", player.getMediaItemCount())
            .put("remaining", remaining)
            .put("wasEnded", wasEnded));
        // An ended player is restarted on the new item. Otherwise supervision stops asking only
        // once more than one item remains: index 3 of 5 leaves 1 and keeps asking, index 2 of 5
        // leaves 2 and is satisfied. A pending skip then moves onto the adopted track.
        if (wasEnded) resumeFromWindow();
        else if (remaining > 1) supervision.satisfied();
        if (skipPending) completePendingSkip(track.songKey);
    }

    private boolean canResolveNatively(NativePlaylist.Track track) {
        return track != null && ResolverRegistry.get().canResolveNatively(track);
    }

    /**
     * Walks the cause chain up to eight levels for Media3's InvalidResponseCodeException and
     * returns its status. It returns 0 when there is none.
     */
    static int httpStatusOf(Throwable error) {
        Throwable current = error;
        for (int depth = 0; current != null && depth < 8; depth += 1) {
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                return ((HttpDataSource.InvalidResponseCodeException) current).responseCode;
            }
            current = current.getCause();
        }
        return 0;
    }

    /**
     * Takes the first Retry-After value found, matched without regard to case, in delta-seconds
     * form only: "120" gives 120000 ms. A value that does not parse is skipped. It returns 0 once
     * the first response exception is found, even if no usable header was on it.
     */
    static long retryAfterMsOf(Throwable error) {
        Throwable current = error;
        for (int depth = 0; current != null && depth < 8;
            depth += 1, current = current.getCause()) {
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                Map<String, List<String>> headers =
                    ((HttpDataSource.InvalidResponseCodeException) current).headerFields;
                if (headers == null) return 0;
                for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                    if (header.getKey() == null || !"retry-after".equalsIgnoreCase(header.getKey()) ||
                        header.getValue() == null || header.getValue().isEmpty()) continue;
                    try {
                        return Long.parseLong(header.getValue().get(0).trim()) * 1000L;
                    } catch (NumberFormatException ignored) {
                    }
                }
                return 0;
            }
        }
        return 0;
    }

    /**
     * A Location header on the failed response is taken as a sign that a redirect was involved.
     */
    static boolean redirectSeen(Throwable error) {
        return !upstreamHeader(error, "location").isEmpty();
    }

    /**
     * Returns the first value of the named header from the first response exception in the cause
     * chain, matching the name without regard to case. It returns "" when there is no such
     * exception, no headers or no match.
     */
    static String upstreamHeader(Throwable error, String wanted) {
        Throwable current = error;
        for (int depth = 0; current != null && depth < 8;
            depth += 1, current = current.getCause()) {
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                Map<String, List<String>> headers =
                    ((HttpDataSource.InvalidResponseCodeException) current).headerFields;
                if (headers == null) return "";
                for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                    if (header.getKey() == null || !wanted.equalsIgnoreCase(header.getKey()) ||
                        header.getValue() == null || header.getValue().isEmpty()) continue;
                    return header.getValue().get(0);
                }
                return "";
            }
        }
        return "";
    }

    /**
     * Reads the numeric X-Tingyu-Upstream-Status header, or -1 when it is missing or not an
     * integer.
     */
    static int upstreamStatusOf(Throwable error) {
        String value = upstreamHeader(error, "X-Tingyu-Upstream-Status");
        if (value.isEmpty()) return -1;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static String providerOf(NativePlaylist playlist, String key) {
        NativePlaylist.Track track = playlist.trackFor(key);
        return track == null ? "" : track.providerId;
    }

    /**
     * The quality prefix comes from the file name in the current URI's last path segment. It is ""
     * without an item.
     */
    private String currentQualityPrefix() {
        MediaItem item = player.getCurrentMediaItem();
        if (item == null || item.localConfiguration == null) return "";
        return QqResolver.prefixFromFilename(
            String.valueOf(item.localConfiguration.uri.getLastPathSegment())
        );
    }

    /**
     * Returns true when the error has been handled, by suspending, retrying, downgrading or
     * skipping, so the caller must not report it. False hands it back to be recorded. While a
     * global suspension is active every error is swallowed.
     */
    private boolean handleUnplayableError(PlaybackException error) {
        if (desiredPaused || sourceId.isEmpty()) return false;
        if (SystemClock.elapsedRealtime() < globalSuspendUntil) {
            PlaybackDiagnostics.note("player-error-suspended", new JSObject()
                .put("code", error.errorCode)
                .put("song", PlaybackDiagnostics.anonKey(songKey))
                .put("resumeInMs", globalSuspendUntil - SystemClock.elapsedRealtime()));
            return true;
        }
        NativePlaylist playlist = NativePlaylist.get();
            // A step is computed only when the playlist knows the current song, and it is used to
            // judge whether the next track can be resolved natively.
            NativePlaylist.Step step = playlist.canDecide(songKey)
                ? playlist.advance(songKey) : null;
            boolean queuedNext = player.getNextMediaItemIndex() >= 0;
            boolean canMaterialize =
                step != null && step.hasTrack() && canResolveNatively(step.track);
            boolean candidateReserve = playlist.remainingAfter(songKey) > 0;
            int httpStatus = httpStatusOf(error);
            String currentPrefix = currentQualityPrefix();
            String nextPrefix = QqResolver.nextLowerPrefix(currentPrefix);
            // A Netease lower level is looked up only when QQ offers no lower prefix and the
            // song's provider is "netease". Either result makes a downgrade possible, but only
            // once per song.
            String lowerLevel = nextPrefix.isEmpty() &&
                "netease".equals(providerOf(playlist, songKey)) ?
                NeteaseResolver.lowerLevelFor(songKey) : "";
            boolean downgradeAvailable =
                (!nextPrefix.isEmpty() || !lowerLevel.isEmpty()) &&
                    !downgradeTriedKey.equals(songKey);
            PlaybackSkipPolicy.Facts facts =
                new PlaybackSkipPolicy.Facts(error.errorCode, networkRetries, consecutiveSkips, playlist.mode(),
                    desiredPaused, sourceId.isEmpty(), queuedNext,
                    canMaterialize, candidateReserve);
            facts.httpStatus = httpStatus;
            facts.retryAfterMs = retryAfterMsOf(error);
            facts.canDowngrade = downgradeAvailable;
            // This is true exactly when this song already used its downgrade: once tried,
            // downgradeAvailable is false, so the expression reduces to the tried-key check.
            facts.downgradeTried = !downgradeAvailable &&
                downgradeTriedKey.equals(songKey);
            PlaybackSkipPolicy.Decision decision = PlaybackSkipPolicy.decide(facts);
            lastSkipReason = decision.reason;
            PlaybackDiagnostics.note("skip-decision", new JSObject()
                .put("code", error.errorCode)
                .put("song", PlaybackDiagnostics.anonKey(songKey))
                .put("httpStatus", httpStatus > 0 ? (Object) httpStatus : "?")
                .put("action", decision.action.name().toLowerCase(Locale.US))
                .put("reason", decision.reason)
                .put("retries", networkRetries)
                .put("consecutiveSkips", consecutiveSkips)
                .put("skipCount", skipCount)
                .put("hasNext", queuedNext)
                .put("canMaterializeNext", canMaterialize)
                .put("candidates", candidateReserve)
                .put("mode", playlist.mode().name().toLowerCase(Locale.US))
                .put("target", step != null && step.hasTrack()
                    ? PlaybackDiagnostics.anonKey(step.track.songKey) : ""));
            switch (decision.action) {
                case STOP:
                    return false;
                case SUSPEND:
                    // Errors are swallowed for 60 seconds after this, and the current error is
                    // still reported once.
                    globalSuspendUntil =
                        SystemClock.elapsedRealtime() + 60_000L;
                    failure = error;
                    emit("error", false);
                    return true;
                case RETRY_SAME: {
                    int attempt = ++networkRetries;
                    String owner = sourceId;
                    long generation = ++retryGeneration;
                    String song = songKey;
                    // Waits max(400, attempt * 800) ms: 800 ms for the first retry, 1600 ms for
                    // the second. Adopted items first try to re-resolve a fresh URL; other items
                    // are just prepared and played again.
                    main.postDelayed(() -> {
                        if (generation != retryGeneration || !sourceId.equals(owner) || desiredPaused) return;
                        PlaybackDiagnostics.note("skip-retry", new JSObject()
                            .put("attempt", attempt)
                            .put("song", PlaybackDiagnostics.anonKey(song))
                            .put("reason", decision.reason));
                        if (refreshCurrentItemBeforeRetry(song, generation, owner)) return;
                        failure = null;
                        player.prepare();
                        player.play();
                    }, Math.max(400, attempt * 800L));
                    return true;
                }
                // Asks background continuation to resolve a next track. The skip finishes once it
                // is adopted, through completePendingSkip, or through the mixer's background
                // switch.
                case MATERIALIZE_THEN_SKIP:
                    skipPending = true;
                    BackgroundContinuation.get().consider(this, "skip-unplayable");
                    return true;
                case DOWNGRADE_RETRY: {
                    NativePlaylist.Track track = playlist.trackFor(songKey);
                    String owner = songKey;
                    downgradeTriedKey = owner;
                    // A QQ prefix is turned into its quality token; otherwise the Netease level
                    // found above is used.
                    String targetQuality = nextPrefix.isEmpty()
                        ? lowerLevel
                        : QqResolver.qualityTokenForPrefix(nextPrefix);
                    // Resolving may touch the network or the LX runtime, so it runs on a worker as
                    // the retry refresh does; the result is applied on the main looper.
                    long downgradeGeneration = ++retryGeneration;
                    String downgradeSource = sourceId;
                    Thread downgradeWorker = new Thread(() -> {
                    SourceResolution resolved = null;
                    try {
                        resolved = track == null ? null : ResolverRegistry.get().resolve(track, targetQuality);
                    } catch (Throwable ignored) {
                    }
                    final SourceResolution resolution = resolved;
                    main.post(() -> {
                    // The result only applies if nothing newer happened while resolving: same
                    // generation, same source, still playing.
                    if (downgradeGeneration != retryGeneration || !sourceId.equals(downgradeSource) || desiredPaused) return;
                    if (resolution == null || !resolution.ok()) {
                        PlaybackDiagnostics.note("quality-downgrade-failed",
                            new JSObject()
                                .put("song", PlaybackDiagnostics.anonKey(owner))
                                .put("reason", resolution == null ? "no-track" : resolution.reason)
                                .put("nextPrefix", nextPrefix));
                        // A downgrade that cannot be used falls back to skipping when something is
                        // queued next, and otherwise reports the original error.
                        if (queuedNext) {
                            executeSkip("downgrade-unavailable");
                            return;
                        }
                        { failure = error; emit("error", false); return; }
                    }
                    MediaItem item = player.getCurrentMediaItem();
                    if (item == null || item.localConfiguration == null) { failure = error; emit("error", false); return; }
                    String playableUri;
                    try {
                        playableUri = BackgroundContinuation.get()
                            .registerForPlayback(resolution);
                    } catch (Exception failed) {
                        PlaybackDiagnostics.note("quality-downgrade-failed",
                            new JSObject()
                                .put("song", PlaybackDiagnostics.anonKey(owner))
                                .put("reason", "register")
                                .put("nextPrefix", nextPrefix));
                        if (queuedNext) {
                            executeSkip("downgrade-unavailable");
                            return;
                        }
                        { failure = error; emit("error", false); return; }
                    }
                    // The tag is copied and re-stamped, and the item keeps its mediaId, so only
                    // the URI changes at the current index before preparing again.
                    JSObject tag = copy((JSObject)
                        item.localConfiguration.tag);
                    tag.put("adoptedAt", SystemClock.elapsedRealtime());
                    MediaItem replacement = new MediaItem.Builder()
                        .setUri(Uri.parse(playableUri))
                        .setMediaId(item.mediaId)
                        .setTag(tag)
                        .build();
                    int index = Math.max(0, player.getCurrentMediaItemIndex());
                    player.replaceMediaItem(index, replacement);
                    player.prepare();
                    player.play();
                    PlaybackDiagnostics.note("quality-downgrade",
                        new JSObject()
                            .put("song", PlaybackDiagnostics.anonKey(owner))
                            .put("from", currentPrefix).put("to", nextPrefix)
                            .put("httpStatus", httpStatus > 0 ? (Object) httpStatus : "?"));
                    });
                    }, "tingyu-quality-downgrade");
                    downgradeWorker.setDaemon(true);
                    downgradeWorker.start();
                    return true;
                }
                default:
                    executeSkip(decision.reason);
                    return true;
            }
    }

    /**
     * Only items adopted as native continuations are re-resolved. It returns false for other
     * items, or when no resolver handles the track, and the caller then retries the old URL. With
     * the user's quality preference, the worker either swaps in a fresh URL or falls back to
     * retrying the old one when resolving or registering fails.
     */
    private boolean refreshCurrentItemBeforeRetry(String owner, long generation, String expectedSource) {
        MediaItem item = player.getCurrentMediaItem();
        Object currentTag = item == null || item.localConfiguration == null
            ? null : item.localConfiguration.tag;
        if (!(currentTag instanceof JSObject) ||
            !((JSObject) currentTag).optBoolean("nativeContinuation", false)) return false;
        NativePlaylist.Track track = NativePlaylist.get().trackFor(owner);
        if (track == null || !ResolverRegistry.get().canResolveNatively(track)) return false;
        String quality = QualityPreference.get();
        Thread worker = new Thread(() -> {
            SourceResolution resolution = null;
            try {
                resolution = ResolverRegistry.get().resolve(track, quality);
            } catch (Throwable ignored) {
            }
            final SourceResolution result = resolution;
            main.post(() -> {
                if (generation != retryGeneration || !sourceId.equals(expectedSource) || desiredPaused) return;
                MediaItem current = player.getCurrentMediaItem();
                if (current == null || current.localConfiguration == null) return;
                if (result == null || !result.ok()) {
                    PlaybackDiagnostics.note("retry-refresh", new JSObject()
                        .put("song", PlaybackDiagnostics.anonKey(owner))
                        .put("refreshed", false)
                        .put("reason", result == null
                            ? "resolve-crashed" : result.reason));
                    failure = null;
                    player.prepare();
                    player.play();
                    return;
                }
                String uri;
                try {
                    uri = BackgroundContinuation.get().registerForPlayback(result);
                } catch (Exception failed) {
                    PlaybackDiagnostics.note("retry-refresh", new JSObject()
                        .put("song", PlaybackDiagnostics.anonKey(owner))
                        .put("refreshed", false)
                        .put("reason", "register:" + failed.getClass().getSimpleName()));
                    failure = null;
                    player.prepare();
                    player.play();
                    return;
                }
                JSObject tag = copy((JSObject) current.localConfiguration.tag);
                tag.put("adoptedAt", SystemClock.elapsedRealtime());
                MediaItem replacement = new MediaItem.Builder()
                    .setUri(Uri.parse(uri))
                    .setMediaId(current.mediaId)
                    .setTag(tag)
                    .build();
                int index = Math.max(0, player.getCurrentMediaItemIndex());
                player.replaceMediaItem(index, replacement);
                PlaybackDiagnostics.note("retry-refresh", new JSObject()
                    .put("song", PlaybackDiagnostics.anonKey(owner))
                    .put("refreshed", true)
                    .put("quality", result.quality)
                    .put("proxy", result.proxy()));
                failure = null;
                player.prepare();
                player.play();
            });
        }, "tingyu-retry-refresh");
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    /**
     * Does nothing when paused or when nothing follows. After an error the player is idle, so
     * besides seeking to the next item it must be prepared and played again.
     */
    private void executeSkip(String reason) {
        if (desiredPaused ||
            player.getNextMediaItemIndex() < 0) return;
        ++consecutiveSkips;
        ++skipCount;
        ++errorSkips;
        failure = null;
        networkRetries = 0;
        ++retryGeneration;
        noteSkip(
            reason,
            PlaybackDiagnostics.anonKey(songKey)
        );
        player.seekToNextMediaItem();
        player.prepare();
        player.play();
    }

    /**
     * The pending flag is cleared before the guard, so a refused skip does not linger and fire on
     * a later adoption.
     */
    private void completePendingSkip(String adoptedKey) {
        skipPending = false;
        if (
            desiredPaused || player.getNextMediaItemIndex() < 0
        ) return;
        ++consecutiveSkips;
        ++skipCount;
        ++errorSkips;
        failure = null;
        networkRetries = 0;
        ++retryGeneration;
        noteSkip(
            lastSkipReason,
            PlaybackDiagnostics.anonKey(songKey)
        );
        PlaybackDiagnostics.note(
            "skip-decision",
            new JSObject()
                .put(
                    "action",
                    "skip-after-native-enqueue"
                )
                .put("reason", lastSkipReason)
                .put(
                    "adopted",
                    PlaybackDiagnostics.anonKey(
                        adoptedKey
                    )
                )
                .put("skipCount", skipCount)
        );
        player.seekToNextMediaItem();
        player.prepare();
        player.play();
    }

    private String songProvider() {
        NativePlaylist.Track track =
            NativePlaylist.get().trackFor(songKey);
        return track == null ? "" : track.providerId;
    }

    private String selectedSourceId() {
        NativePlaylist.Track track =
            NativePlaylist.get().trackFor(songKey);
        return track == null ? "" : track.sourceId;
    }

    /**
     * Reports the resolver for the track that playlist.advance yields from the current song, not
     * for the current song itself, and "none" when there is no such track or resolver.
     */
    private String actualResolverId() {
        NativePlaylist playlist = NativePlaylist.get();
        NativePlaylist.Step step =
            playlist.canDecide(songKey)
                ? playlist.advance(songKey)
                : null;
        if (step != null && step.hasTrack()) {
            SourceResolver resolver =
                ResolverRegistry.get().forTrack(step.track);
            return resolver == null ? "none" : resolver.id();
        }
        return "none";
    }

    /**
     * True when the playlist's next step from the current song has a track a native resolver can
     * handle.
     */
    private boolean nativeReady() {
        NativePlaylist playlist = NativePlaylist.get();
        NativePlaylist.Step step =
            playlist.canDecide(songKey)
                ? playlist.advance(songKey)
                : null;
        return step != null &&
            step.hasTrack() && canResolveNatively(
            step.track
        );
    }

    /**
     * && binds tighter than ||, so a pending skip alone makes this true. Otherwise it needs at
     * most one item left, play wanted, and background continuation currently resolving.
     */
    private boolean awaitingNativeResolution() {
        int remaining =
            player.getMediaItemCount() -
                player.getCurrentMediaItemIndex() - 1;
        return skipPending || remaining <= 1 &&
            !desiredPaused &&
            BackgroundContinuation.get().isResolving();
    }

    private void noteSkip(String reason, String song) {
        lastSkipTarget = song;
        PlaybackDiagnostics.note("queue-skip-error", new JSObject()
            .put("reason", reason).put("song", song)
            .put("skipCount", skipCount)
            .put("consecutiveSkips", consecutiveSkips)
            .put("index", player.getCurrentMediaItemIndex())
            .put("items", player.getMediaItemCount())
            .put("remaining", Math.max(0, player.getMediaItemCount() - player.getCurrentMediaItemIndex() - 1)));
    }

    /**
     * The BackgroundContinuation.Host view of the engine, which the continuation reads to decide
     * when to resolve and adopt tracks.
     */
    @Override public String currentSongKey() { return currentKey(); }
    @Override public boolean desiredPaused() { return desiredPaused; }
    @Override public int remaining() {
        return Math.max(0, player.getMediaItemCount() - player.getCurrentMediaItemIndex() - 1);
    }
    @Override public boolean ended() { return player.getPlaybackState() == Player.STATE_ENDED; }
    @Override public long msSinceJsWindow() {
        return lastQueueAppliedAt == 0 ? -1
            : SystemClock.elapsedRealtime() - lastQueueAppliedAt;
    }
    @Override public boolean queueContains(String key) { return queueContainsInternal(key); }
    @Override public void adopt(NativePlaylist.Track track, String uri, long requestId, long generation) {
        adoptContinuation(track, uri, requestId, generation);
    }
    /**
     * Re-arms the supervision tick with a floor of 1500 ms: a requested delay of 500 still waits
     * 1500.
     */
    @Override public void rearmSupervision(long delayMs) {
        supervision.rearm(SystemClock.elapsedRealtime());
        main.removeCallbacks(superviseTick);
        main.postDelayed(superviseTick, Math.max(1500, delayMs));
    }
    @Override public void runOnMain(Runnable task) { main.post(task); }

    /**
     * Scans from the current index to the end, so the current item counts but already played items
     * do not. Null and empty keys are never found.
     */
    private boolean queueContainsInternal(String key) {
        if (key == null || key.isEmpty()) return false;
        for (int index = player.getCurrentMediaItemIndex();
            index < player.getMediaItemCount(); index += 1) {
            MediaItem item =
                player.getMediaItemAt(index);
            if (item != null && key.equals(item.mediaId)) return true;
        }
        return false;
    }

    private static boolean isAdoptedContinuation(
        MediaItem item
    ) {
        if (
            item == null ||
                item.localConfiguration == null
        ) return false;
        Object tag =
            item.localConfiguration.tag;
        return tag instanceof JSObject &&
            ((JSObject) tag).optBoolean(
                "nativeContinuation",
                false
            );
    }

    private boolean hasAdoptedAhead() {
        for (int index =
            player.getCurrentMediaItemIndex() + 1;
            index < player.getMediaItemCount();
            index += 1) {
            if (isAdoptedContinuation(
                player.getMediaItemAt(index)
            )) return true;
        }
        return false;
    }

    /**
     * Hops to the main looper before touching the player, and swallows any failure so callers from
     * other components are not affected.
     */
    public static void scheduleSongInfoForCurrent() {
        try {
            NativeAudioEngine engine = instance;
            if (engine == null || engine.sourceId.isEmpty() || engine.player == null) return;
            if (Looper.myLooper() != Looper.getMainLooper()) {
                engine.main.post(NativeAudioEngine::scheduleSongInfoForCurrent);
                return;
            }
            engine.scheduleSongInfo(engine.player.getCurrentMediaItem());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sends the current song and up to two following ones to the song-info loader, all stamped
     * with the loader's current generation. The player's queued items come first, then playlist
     * lookahead fills any gap. Missing artwork is filled from the playlist, and any failure is
     * recorded rather than thrown.
     */
    private void scheduleSongInfo(MediaItem item) {
        try {
            if (
                item == null || item.localConfiguration == null ||
                    !(item.localConfiguration.tag instanceof JSObject)
            ) return;
            SongInfoLoader loader = SongInfoLoader.attach(context);
            int generation = loader.generation();
            SongInfo current = SongInfo.fromTag(
                (JSObject) item.localConfiguration.tag,
                generation
            );
            if (current == null) return;
            current = withPlaylistArtwork(current);
            // Take up to two upcoming items from the player queue.
            java.util.ArrayList<SongInfo> upcoming =
                new java.util.ArrayList<>(2);
            int current_index = player.getCurrentMediaItemIndex();
            for (int i = current_index + 1;
                i < player.getMediaItemCount() && upcoming.size() < 2;
                i++) {
                MediaItem u = player.getMediaItemAt(i);
                if (u == null || u.localConfiguration == null ||
                    !(u.localConfiguration.tag instanceof JSObject)) continue;
                SongInfo info = SongInfo.fromTag(
                    (JSObject) u.localConfiguration.tag, generation);
                if (info != null) upcoming.add(withPlaylistArtwork(info));
            }
            upcoming = fillUpcomingFromPlaylist(
                current, upcoming, generation
            );
            loader.onTrackChanged(current, upcoming);
        } catch (Throwable error) {
            try {
                CrashDiagnostics.record(
                    context,
                    "engine-songinfo",
                    "main",
                    error
                );
                PlaybackDiagnostics.note(
                    "songinfo-failure",
                    new JSObject()
                        .put(
                            "source",
                            "engine-schedule"
                        )
                        .put(
                            "error",
                            error.getClass()
                                .getSimpleName()
                        )
                );
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Starts looking ahead one past the items already collected and tries at most 16 positions. It
     * drops the current song and keys already collected, and stops early when the playlist has
     * nothing more. Example: with none collected, position 1 gives X (added), 2 repeats the
     * current song (dropped), 3 gives Y, and it stops at two.
     */
    static ArrayList<SongInfo> fillUpcomingFromPlaylist(
        SongInfo current, ArrayList<SongInfo> upcoming, int generation
    ) {
        int lookahead = upcoming.size() + 1;
        for (int attempt = 0; upcoming.size() < 2 && attempt < 16; attempt += 1) {
            NativePlaylist.Track candidate =
                NativePlaylist.get().lookahead(current.songKey, lookahead);
            if (candidate == null) break;
            SongInfo info = SongInfo.fromTrack(candidate, generation);
            if (info != null) {
                boolean duplicate = info.songKey.equals(current.songKey);
                for (SongInfo queued : upcoming) {
                    if (duplicate) break;
                    duplicate = queued.songKey.equals(info.songKey);
                }
                if (!duplicate) upcoming.add(info);
            }
            lookahead += 1;
        }
        return upcoming;
    }

    private SongInfo withPlaylistArtwork(SongInfo info) {
        if (info == null || !info.artworkUrl.isEmpty()) return info;
        String artwork = NativePlaylist.get()
            .artworkFor(info.songKey);
        if (artwork == null || artwork.isEmpty()) return info;
        PlaybackDiagnostics.note("artwork-uri",
            new JSObject()
                .put(
                    "song",
                    PlaybackDiagnostics.anonKey(
                        info.songKey
                    )
                )
                .put("state", "from-playlist"));
        return info.withArtwork(artwork);
    }

    /**
     * Applies a queue window from JS. It rejects an older generation, builds items from up to 1000
     * entries, asks QueueLedger whether the window fits the anchor, refreshes gain and transition
     * on items already queued, prunes and replaces the queued tail, and updates supervision.
     */
    private JSObject applyQueue(JSObject payload) {
        String anchor = payload.optString("songKey");
        JSONArray input = payload.optJSONArray("tracks");
        QueueSupervision.Continuation verdict =
            QueueSupervision.Continuation.parse(payload.has("verdict") ? payload.optString("verdict") : null,
                payload.optBoolean("continues", true));
        long callGeneration = payload.optLong("generation", -1);
        if (callGeneration >= 0 && callGeneration < supervision.generation()) {
            ++queueStale;
            ++queueRejected;
            PlaybackDiagnostics.note("queue-stale-generation", new JSObject()
                .put("generation", callGeneration)
                .put("generationNow", supervision.generation())
                .put("song", PlaybackDiagnostics.anonKey(songKey)));
            return new JSObject().put("accepted", false).put("reason", "stale-generation");
        }
        java.util.ArrayList<MediaItem> items = new java.util.ArrayList<>();
        java.util.ArrayList<String> keys = new java.util.ArrayList<>();
        int rejected = 0;
        String removedAdopted = "";
        if (input != null) for (int index = 0;
            index < Math.min(1000, input.length());
            index += 1) {
            JSONObject raw = input.optJSONObject(index);
            // Reading stops at the first entry that is not an object; later entries are ignored
            // and not counted as rejected.
            if (raw == null) break;
            Uri uri = Uri.parse(raw.optString("uri"));
            if (!Arrays.asList(
                "http", "https", "content", "file"
            ).contains(uri.getScheme()) ||
                raw.optString("songKey").isEmpty()) {
                ++rejected;
                continue;
            }
            // The raw entry is copied into a JSObject so the instanceof JSObject tag checks
            // elsewhere in the engine recognise it. artwork and coverUrl are mirrored so whichever
            // one was given fills the other.
            JSObject tag = copy(raw);
            if (tag.optString("artwork", "").isEmpty() &&
                !tag.optString("coverUrl", "").isEmpty()) {
                tag.put("artwork", tag.optString("coverUrl"));
            }
            if (tag.optString("coverUrl", "").isEmpty() &&
                !tag.optString("artwork", "").isEmpty()) {
                tag.put("coverUrl", tag.optString("artwork"));
            }
            items.add(
                new MediaItem.Builder()
                    .setUri(uri)
                    .setMediaId(
                        tag.optString("songKey")
                    )
                    .setTag(tag)
                    .build()
            );
            keys.add(
                tag.optString("songKey")
            );
        }
        java.util.ArrayList<String> current =
            new java.util.ArrayList<>();
        for (
            int index = 0;
            index < player.getMediaItemCount();
            index += 1
        ) current.add(
            player
                .getMediaItemAt(index)
                .mediaId
        );
        QueueLedger.Plan plan = QueueLedger.reconcile(
            current,
            player.getCurrentMediaItemIndex(),
            anchor,
            keys
        );
        // A window that does not fit the current anchor is refused. JS is nudged for a fresh
        // window a limited number of times, and the supervision tick is re-armed for 1500 ms in
        // any case.
        if (!plan.accepted) {
            ++queueStale;
            ++queueRejected;
            PlaybackDiagnostics.note("queue-stale", new JSObject()
                .put("anchor", PlaybackDiagnostics.anonKey(anchor))
                .put("song", PlaybackDiagnostics.anonKey(songKey))
                .put("offered", items.size())
                .put("verdict", verdict.name().toLowerCase(Locale.US))
                .put("nudges", staleNudges));
            if (staleNudges++ < MAX_STALE_NUDGES) {
                requestWindow("stale-anchor");
            }
            supervision.rearm(SystemClock.elapsedRealtime());
            main.removeCallbacks(superviseTick);
            main.postDelayed(superviseTick, 1500);
            return new JSObject().put("accepted", false).put("reason", "stale-anchor");
        }
        if (callGeneration >= 0) {
            supervision.continuation(verdict, callGeneration);
        } else {
            supervision.continuation(verdict, supervision.generation());
        }
        lastVerdict = verdict.name().toLowerCase(Locale.US);
        // The first plan.trim offered items are dropped, and the rest form the tail to apply.
        int trimmed = plan.trim;
        java.util.List<MediaItem> tail =
            trimmed > 0
                ? new java.util.ArrayList<>(
                    items.subList(trimmed, items.size())
                )
                : items;
        java.util.HashMap<String, MediaItem> offered =
            new java.util.HashMap<>();
        for (MediaItem item : tail) {
            offered.put(item.mediaId, item);
        }
        // Items already queued after the current one, with the same key and URI, get the new
        // replay gain and transition written into their live tag objects. The transition listener
        // reads that gain when the item becomes current. JSONObject.put with a null value removes
        // the key, so a missing transition clears it.
        for (
            int index = player.getCurrentMediaItemIndex() + 1;
            index < player.getMediaItemCount();
            index += 1
        ) {
            MediaItem existing =
                player.getMediaItemAt(
                    index
                );
            MediaItem next = offered.get(
                existing.mediaId
            );
            if (
                next == null ||
                    existing.localConfiguration ==
                        null ||
                    next.localConfiguration == null ||
                    !existing.localConfiguration.uri.equals(
                        next.localConfiguration.uri
                    ) ||
                    !(existing.localConfiguration.tag instanceof JSONObject) ||
                    !(next.localConfiguration.tag instanceof JSONObject)
            ) continue;
            JSONObject currentTag =
                ((JSONObject) existing
                        .localConfiguration
                        .tag);
            JSONObject nextTag =
                ((JSONObject) next
                        .localConfiguration
                        .tag);
            try {
                currentTag.put(
                    "replayGain",
                    nextTag.optDouble(
                        "replayGain",
                        1
                    )
                );
                currentTag.put(
                    "transition",
                    nextTag.optJSONObject(
                        "transition"
                    )
                );
            } catch (JSONException ignored) {
            }
        }
        boolean wasEnded =
            player.getPlaybackState() == Player.STATE_ENDED;
        int removedStart = player.getCurrentMediaItemIndex() + 1;
        int playerBefore = player.getMediaItemCount();
        String firstAdded = tail.isEmpty() ? "" : tail.get(0).mediaId;
        String firstDropped = "";
        int preserved = 0;
        int removed = 0;
        // QueuePrune decides whether the part after the current item is replaced. The items it
        // keeps are read before removal, because removeMediaItems shifts indices. The offered tail
        // is added first and the kept items are appended after it. An offered item whose key
        // matches a kept one is dropped as a duplicate.
        if (!tail.isEmpty()) {
            java.util.HashSet<String> offeredKeysSnapshot = new java.util.HashSet<>();
            for (MediaItem item : tail) offeredKeysSnapshot.add(item.mediaId);
            java.util.ArrayList<String> tailKeys = new java.util.ArrayList<>();
            java.util.ArrayList<Boolean> tailAdopted = new java.util.ArrayList<>();
            for (int index = removedStart; index < player.getMediaItemCount(); index += 1) {
                MediaItem existing = player.getMediaItemAt(index);
                tailKeys.add(existing == null ? "" : existing.mediaId);
                tailAdopted.add(isAdoptedContinuation(existing));
                if (existing != null && firstDropped.isEmpty()) firstDropped = existing.mediaId;
            }
            QueuePrune.Plan pruning = QueuePrune.plan(tailKeys, tailAdopted, offeredKeysSnapshot);
            if (pruning.replace) {
                java.util.ArrayList<MediaItem> preservedItems = new java.util.ArrayList<>();
                java.util.HashSet<String> preservedKeys = new java.util.HashSet<>();
                for (int keep : pruning.keepIndices) {
                    MediaItem item = player.getMediaItemAt(removedStart + keep);
                    if (item == null) continue;
                    preservedItems.add(item);
                    preservedKeys.add(item.mediaId);
                    // The first kept item's key is what is reported as droppedAdopted in the diff
                    // fields.
                    if (removedAdopted.isEmpty()) removedAdopted = item.mediaId;
                }
                int droppedDuplicates = 0;
                java.util.ArrayList<MediaItem> filtered = new java.util.ArrayList<>();
                for (MediaItem item : tail) {
                    if (item != null && preservedKeys.contains(item.mediaId)) {
                        droppedDuplicates += 1;
                        continue;
                    }
                    filtered.add(item);
                }
                removed = player.getMediaItemCount() - removedStart;
                if (removedStart < player.getMediaItemCount())
                    player.removeMediaItems(removedStart, player.getMediaItemCount());
                player.addMediaItems(filtered);
                if (!preservedItems.isEmpty()) {
                    player.addMediaItems(preservedItems);
                    preserved = preservedItems.size();
                }
                if (droppedDuplicates > 0) {
                    PlaybackDiagnostics.note("queue-dedupe", new JSObject()
                        .put("dropped", droppedDuplicates)
                        .put("preserved", preserved));
                }
                tail = filtered;
            }
        }
        ++queueAccepted;
        lastQueueAppliedAt = SystemClock.elapsedRealtime();
        staleNudges = 0;
        int remainingAfter =
            Math.max(0,
                player.getMediaItemCount() -
                    player.getCurrentMediaItemIndex() - 1
            );
        PlaybackDiagnostics.note("queue-replenish", new JSObject()
            .put("accepted", tail.size())
            .put("rejected", rejected)
            .put("trimmed", trimmed)
            .put("removed", removed)
            .put("preserved", preserved)
            .put("items", player.getMediaItemCount())
            .put("index", player.getCurrentMediaItemIndex())
            .put("remaining", remainingAfter)
            .put(
                "verdict",
                verdict.name().toLowerCase(Locale.US)
            )
            .put("continues", supervision.continues())
            .put("generation", supervision.generation())
            .put("wasEnded", wasEnded)
            .put("emptyWindow", tail.isEmpty()));
        PlaybackDiagnostics.note("queue-diff", new JSObject()
            .put("before", playerBefore)
            .put("after", player.getMediaItemCount())
            .put("removed", removed)
            .put("preserved", preserved)
            .put("added", tail.size())
            .put("droppedFirst", PlaybackDiagnostics.anonKey(firstDropped))
            .put("droppedAdopted", PlaybackDiagnostics.anonKey(removedAdopted))
            .put("addedFirst", PlaybackDiagnostics.anonKey(firstAdded))
            .put("generation", supervision.generation())
            .put("source", "js-window"));
        lastQueueRemoved = removed;
        lastQueuePreserved = preserved;
        lastQueueAdded = tail.size();
        lastQueueDroppedAdopted = removedAdopted;
        lastQueueAddedFirst = firstAdded;
        lastQueueDiffAtMs = SystemClock.elapsedRealtime();
        // An empty window satisfies supervision when more than one item is left. Otherwise
        // supervision is re-armed so it asks again in 1500 ms.
        if (tail.isEmpty()) {
            if (remainingAfter > 1) supervision.satisfied();
            else {
                supervision.rearm(SystemClock.elapsedRealtime());
                main.removeCallbacks(superviseTick);
                main.postDelayed(superviseTick, 1500);
            }
            return new JSObject().put("accepted", true).put("remaining", remainingAfter).put("emptyWindow", true);
        }
        // If the player had run out before the window arrived, playback resumes on the first new
        // item.
        if (wasEnded) {
            resumeFromWindow();
        } else if (remainingAfter > 1) {
            supervision.satisfied();
        }
        return new JSObject()
            .put("accepted", true)
            .put("remaining", remainingAfter);
    }

    /**
     * Marks supervision satisfied in every branch. It only resumes when play is wanted, the engine
     * is bound and an item follows; it then moves to the start of that item, plays, and releases
     * the handoff wake lock.
     */
    private void resumeFromWindow() {
        if (desiredPaused || sourceId.isEmpty()) {
            supervision.satisfied();
            return;
        }
        if (player.getMediaItemCount() <=
            player.getCurrentMediaItemIndex() + 1) {
            supervision.satisfied();
            return;
        }
        supervision.satisfied();
        PlaybackDiagnostics.note("queue-resume", new JSObject()
            .put("song", PlaybackDiagnostics.anonKey(songKey))
            .put("index", player.getCurrentMediaItemIndex())
            .put("items", player.getMediaItemCount()));
        main.removeCallbacks(superviseTick);
        errorSkips = 0;
        player.seekTo(player.getCurrentMediaItemIndex() + 1,
            0);
        player.prepare();
        player.play();
        releaseHandoff();
    }

    /**
     * Does nothing while a decoder offer is still open or the engine is detached. QueueSupervision
     * turns the remaining count, ended state and intent into an action. Background continuation is
     * consulted on every pass, and the tick is rescheduled from retryDelay; a negative delay while
     * waiting means the retry budget has run out.
     */
    private void superviseQueue(String reason) {
        if (
            offeredDecoderFailure != null &&
                decoderFallback.current(
                    sourceId, songKey, decoderTicket,
                    retryGeneration, desiredPaused
                )
        ) return;
        if (sourceId.isEmpty()) return;
        final int remaining = Math.max(
            0, player.getMediaItemCount() - player.getCurrentMediaItemIndex() - 1
        );
        final boolean ended = player.getPlaybackState() == Player.STATE_ENDED;
        final QueueSupervision.Action action = supervision.evaluate(
            songKey, remaining, ended, desiredPaused,
            SystemClock.elapsedRealtime()
        );
        jsSilentAtAsk = lastJsCommandAt == 0 ? -1 :
            SystemClock.elapsedRealtime() - lastJsCommandAt;
        switch (action) {
            case REQUEST:
                PlaybackDiagnostics.note("queue-request", new JSObject()
                    .put("reason", reason).put("song", PlaybackDiagnostics.anonKey(songKey))
                    .put("remaining", remaining).put("index", player.getCurrentMediaItemIndex())
                    .put("items", player.getMediaItemCount()).put("jsSilentMs", jsSilentAtAsk));
                emit("queue-request", false);
                break;
            case WAIT:
            PlaybackDiagnostics.note("queue-wait", new JSObject()
                .put("reason", reason)
                .put("song", PlaybackDiagnostics.anonKey(songKey))
                .put("positionMs", Math.max(0, player.getCurrentPosition()))
                .put("index", player.getCurrentMediaItemIndex())
                .put("items", player.getMediaItemCount())
                .put("budget", QueueSupervision.retryBudget())
                .put("jsSilentMs", jsSilentAtAsk));
            // While waiting for items the wake lock is held up to 15 seconds and the service is
            // told playback continues, so the ended player is kept open instead of being treated
            // as stopped.
            if (handoffWake != null) handoffWake.acquire(15_000);
            FoliaPlaybackService.nativePlaybackChanged(true);
            emit("queue-wait", false);
            break;
            case RETRY:
                emit("queue-request", false);
                break;
            default:
                break;
        }
        BackgroundContinuation.get().consider(this, reason);
        long delay = supervision.retryDelay(SystemClock.elapsedRealtime());
        main.removeCallbacks(superviseTick);
        if (delay >= 0) main.postDelayed(superviseTick, delay);
        else if (supervision.waiting()) {
            PlaybackDiagnostics.note("queue-wait-exhausted", new JSObject()
                .put("song", PlaybackDiagnostics.anonKey(songKey))
                .put("retries", supervision.retries())
                .put("index", player.getCurrentMediaItemIndex())
                .put("items", player.getMediaItemCount()));
        }
    }

    /**
     * A play or snapshot command from JS can re-arm supervision when QueueSupervision decides it
     * is due; it then runs a "liveness" pass.
     */
    private void noteLiveness(String reason) {
        if (!supervision.liveness(SystemClock.elapsedRealtime())) return;
        PlaybackDiagnostics.note("queue-rearm", new JSObject()
            .put("reason", reason)
            .put("song", PlaybackDiagnostics.anonKey(songKey))
            .put("index", player.getCurrentMediaItemIndex())
            .put("items", player.getMediaItemCount())
            .put("rearms", supervision.livenessRearms()));
        superviseQueue("liveness");
    }

    /**
     * Asks JS for a fresh window without going through supervision's retry accounting.
     */
    private void requestWindow(String reason) {
        if (sourceId.isEmpty()) return;
        PlaybackDiagnostics.note(
            "queue-request",
            new JSObject()
                .put("reason", reason)
                .put("song", PlaybackDiagnostics.anonKey(songKey))
        );
        emit("queue-request", false);
    }

    /**
     * Each key is optional and keeps its previous value, except loop: a configure without "loop"
     * turns repeat off. Equalizer, gain and mix settings are applied to the active deck, and
     * volume is set unless the mixer reports overlapping audio.
     */
    private void configure(JSObject config) {
        fade = config.optBoolean("fade", fade);
        analysisRequested = config.optBoolean(
            "analysis",
            analysisRequested
        );
        spectrum.enabled = analysisRequested;
        if (
            config.optJSONObject("equalizer") != null
        ) equalizerSettings = copy(
            config.optJSONObject("equalizer")
        );
        if (config.has("replayGain")) {
            replayGain = config.optDouble("replayGain", 1);
        }
        activeDeck.processing.configure(equalizerSettings, replayGain);
        if (mixer != null) mixer.configure(config.optJSONObject("mix"));
        if (config.has("volume")) {
            volume = (float) Math.max(
                0,
                Math.min(
                    1,
                    config.optDouble("volume", volume)
                )
            );
            if (mixer == null ||
                !mixer.overlapping()) player.setVolume(volume);
        }
        player.setRepeatMode(
            config.optBoolean("loop", false)
                ? Player.REPEAT_MODE_ONE
                : Player.REPEAT_MODE_OFF
        );
        interactive = config.optBoolean(
            "interactive",
            interactive
        );
        // The output policy is told whether playback is interactive and whether spectrum, DSP or
        // mixing is in use, and may apply at once if the player is paused, idle or ended.
        outputPolicy.request(interactive,
            spectrum.enabled ||
                activeDeck.processing.needed() ||
                mixer != null && mixer.enabled());
        applyOutputPolicy(
            !player.getPlayWhenReady() ||
                player.getPlaybackState() ==
                    Player.STATE_IDLE ||
                player.getPlaybackState() ==
                    Player.STATE_ENDED
        );
    }

    /**
     * change() returns a negative value when there is nothing to apply. Otherwise its result
     * becomes the offload mode set on the player's track selection parameters.
     */
    private void applyOutputPolicy(boolean stopped) {
        int next = outputPolicy.change(stopped);
        if (next < 0) return;
        PlaybackTestDiagnostics.note("output-policy", new JSObject()
            .put("offloadPreference", next)
            .put("safeBoundary", stopped)
            .put("interactive", interactive)
            .put("analysis", spectrum.enabled));
        PlaybackDiagnostics.note("output-policy", new JSObject()
            .put("offloadPreference", next)
            .put("safeBoundary", stopped));
        player.setTrackSelectionParameters(
            player.getTrackSelectionParameters()
                .buildUpon()
                .setAudioOffloadPreferences(
                    new TrackSelectionParameters.AudioOffloadPreferences
                        .Builder()
                        .setAudioOffloadMode(next)
                        .build()
                )
                .build()
        );
    }

    /**
     * The heartbeat runs only while playback is wanted, not ended and not failed.
     */
    private boolean needsClock() {
        return player.getPlayWhenReady() &&
            player.getPlaybackState() != Player.STATE_ENDED &&
            player.getPlayerError() == null;
    }

    /**
     * Moves the fade generation on, so a running fade stops at its next frame.
     */
    final void cancelFade() { ++fadeGeneration; }

/**
 * Logs READY and ended progress only for items adopted as native continuations. An unknown
 * duration is logged as 0.
 */
private void noteNativeContinuationProgress(
        Player player, boolean ended
    ) {
        if (sourceId.isEmpty()) return;
        MediaItem item = player.getCurrentMediaItem();
        if (item == null || item.localConfiguration == null || !(item.localConfiguration.tag instanceof JSObject) ||
            !((JSObject) item.localConfiguration.tag).optBoolean("nativeContinuation")) return;
        String song = item.mediaId == null ? songKey : item.mediaId;
        long position = Math.max(0, player.getCurrentPosition());
        long duration = player.getDuration();
        if (player.getPlaybackState() == Player.STATE_READY) {
            PlaybackDiagnostics.note("continuation-ready", new JSObject()
                .put("song", PlaybackDiagnostics.anonKey(song))
                .put("positionMs", position)
                .put("durationMs", duration > 0 ? duration : 0));
        } else if (ended) {
            PlaybackDiagnostics.note(
                "continuation-completed", new JSObject()
                    .put("song", PlaybackDiagnostics.anonKey(song))
                    .put("positionMs", position)
                    .put("durationMs", duration > 0 ? duration : 0));
        }
    }

    private void releaseHandoff() {
        if (handoffWake != null && handoffWake.isHeld()) handoffWake.release();
    }

/**
 * Any action other than play or stop follows the pause path, so the resolved intent decides the
 * outcome. A paused intent cancels retries, supervision and background continuation, and releases
 * the handoff wake lock.
 */
private void transport(String action, boolean external) {
        if (!action.equals("play")) mixer.cancel();
        cancelFade();
        boolean intentPlaying = action.equals("play");
        desiredPaused = !intentPlaying; if (!intentPlaying) releaseHandoff();
        if (desiredPaused) {
            ++retryGeneration;
            main.removeCallbacks(superviseTick);
            supervision.satisfied();
            BackgroundContinuation.get().cancel();
        }
        // Stop persists a stopped position, rewinds to 0 without clearing the queue, and releases
        // the LX runtime.
        if (action.equals("stop")) {
            SleepTimerController.get(context).cancel("stopped");
            PlaybackSessionPersistence.get(context).observe(
                songKey, Math.max(0, player.getCurrentPosition()), true,
                "stop");
            player.pause();
            player.seekTo(0);
            emit("state", external);
            main.removeCallbacks(heartbeat);
            LxRuntimeHost.INSTANCE.release();
            return;
        }
        if (action.equals("play")) {
            sleepStopped = false;
            // After an error the player is idle with its item still set, so play prepares it again
            // with fresh retry counters.
            if (player.getPlaybackState() ==
                Player.STATE_IDLE &&
                player.getCurrentMediaItem() != null) {
                failure = null;
                networkRetries = 0;
                player.prepare();
            }
            mixer.wake();
            boolean shouldFade =
                fade && !player.isPlaying() &&
                    !mixer.overlapping();
            if (!mixer.overlapping()) player.setVolume(
                shouldFade ? 0 : volume
            );
            player.play();
            emit("state", external);
            // Playing an ended player clears supervision and checks the queue 200 ms later, so a
            // window or continuation can pick up from there.
            if (
                player.getPlaybackState() == Player.STATE_ENDED
            ) {
                supervision.satisfied();
                main.postDelayed(
                    () -> superviseQueue("user-play"),
                    200
                );
            }
            // The fade-in ramps from 0 to the set volume over 200 ms in 16 ms frames: after 100 ms
            // the volume is half the set level. It starts only when playback was not already
            // running and no mix overlap is active.
            if (shouldFade) {
                long generation = fadeGeneration;
                long started = SystemClock.elapsedRealtime();
                main.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (generation != fadeGeneration) return;
                            float progress = Math.min(
                                1,
                                (SystemClock.elapsedRealtime() -
                                        started) /
                                    200f
                            );
                            player.setVolume(volume * progress);
                            if (progress < 1) main.postDelayed(this, 16);
                        }
                    }
                );
            }
            return;
        }
        // The fade-out scales from the current volume down to 0 over 200 ms, then pauses and
        // restores the set volume so the next play starts at the right level. Without a fade, or
        // when not playing, it pauses at once.
        if (fade && player.isPlaying()) {
            long generation = fadeGeneration;
            long started = SystemClock.elapsedRealtime();
            float original = player.getVolume();
            main.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (generation != fadeGeneration) return;
                        float progress = Math.min(
                            1,
                            (SystemClock.elapsedRealtime() -
                                    started) /
                                200f
                        );
                        player.setVolume(
                            original * (1 - progress)
                        );
                        if (progress < 1) main.postDelayed(this, 16);
                        else {
                            player.pause();
                            player.setVolume(volume);
                            emit("state", external);
                        }
                    }
                }
            );
        } else {
            player.pause();
            player.setVolume(volume);
            emit("state", external);
        }
    }

    /**
     * Builds the state sent to JS. Position, duration and buffered are in seconds (83500 ms gives
     * 83.5), paused combines intent and playWhenReady, and eventRevision advances on each call.
     * Some types add extra fields: audio spec, decoder offer, diagnostics, queue supervision.
     */
    public JSObject snapshot(
        String type,
        boolean external
    ) {
        JSObject state = new JSObject();
        state.put("id", sourceId);
        state.put(
            "sequence",
            sequence
        );
        state.put("type", type);
        state.put(
            "external",
            external
        );
        state.put("songKey", songKey);
        state.put(
            "endedBySleep",
            sleepStopped
        );
        // && binds tighter than ||, so the order is always added for the listed types, but for
        // "clock" only when the song changed since the last clock that carried it.
        if (
            NativePlaylist.get().mode() ==
                NativePlaylist.Mode.SHUFFLE &&
                (type.equals("queue-transition") ||
                    type.equals("snapshot") ||
                    type.equals("session-reuse") ||
                    type.equals("state") ||
                    type.equals("clock") &&
                        !songKey.equals(
                            shuffleClockKey
                        ))
        ) {
            state.put("shuffleOrder", NativePlaylist.get().orderKeys()
            );
            if (type.equals("clock")) shuffleClockKey = songKey;
        }
        if (type.equals("state") || type.equals("audio-spec")) {
            JSObject spec = audioSpecSnapshot();
            if (spec != null) {
                state.put("audioSpec", spec);
            }
        }
        MediaItem item =
            player.getCurrentMediaItem();
        if (
            !type.equals("diagnostics") && item != null &&
                item.localConfiguration != null &&
                item.localConfiguration.tag instanceof JSObject
        ) state.put(
            "uri",
            item.localConfiguration.uri.toString()
        );
        state.put(
            "capturedAtMs",
            System.currentTimeMillis()
        );
        state.put(
            "capturedAtElapsedMs",
            SystemClock.elapsedRealtime()
        ).put("eventRevision", ++eventRevision)
            .put("engineSessionId", engineSessionId)
            .put(
                "trackGeneration",
                RearNativeTrack.generation()
            ).put(
            "playbackRate",
            player.getPlaybackParameters().speed
        );
        state.put(
            "position",
            Math.max(
                0,
                player.getCurrentPosition()
            ) / 1000.0
        );
        state.put(
            "duration",
            Math.max(
                0,
                player.getDuration()
            ) / 1000.0
        );
        state.put(
            "buffered",
            Math.max(
                0,
                player.getBufferedPosition()
            ) / 1000.0
        );
        state.put(
            "playing",
            player.isPlaying()
        );
        state.put(
            "paused",
            desiredPaused ||
                !player.getPlayWhenReady()
        );
        state.put(
            "status",
            player.getPlaybackState()
        );
        if (failure != null) {
            state.put(
                "errorCode",
                failure.errorCode
            );
            state.put(
                "message",
                failure.getErrorCodeName()
            );
            if (
                DecoderFallbackOffer.decoderError(
                    failure.errorCode
                )
            ) state.put(
                "compatibilityClaimed",
                decoderClaimed
            );
        }
        // For a decoder-offer event the offered failure's code and name replace any earlier error
        // fields, and the ticket is added for JS to echo back in its claim.
        if (
            "decoder-offer".equals(type) &&
                offeredDecoderFailure != null
        ) state.put(
            "decoderOffer",
            decoderTicket
        ).put(
            "errorCode",
            offeredDecoderFailure.errorCode
        ).put(
            "message",
            offeredDecoderFailure
                .getErrorCodeName()
        );
        if (type.equals("diagnostics")) {
            JSObject mixState = mixer.diagnostics();
            java.util.Iterator<String>
                mixKeys = mixState.keys();
            while (mixKeys.hasNext()) {
                String key = mixKeys.next();
                state.put(key, mixState.opt(key));
            }
            state.put(
                "nativeDsp",
                activeDeck.processing.needed()
            ).put(
                "nativeQueueItems",
                player.getMediaItemCount()
            ).put(
                "nativeQueueIndex",
                player.getCurrentMediaItemIndex()
            ).put(
                "analysis",
                spectrum.enabled
            ).put(
                "offloadPreference",
                outputPolicy.applied()
            ).put(
                "interactive",
                interactive
            ).put(
                "handoffWakeHeld",
                handoffWake != null &&
                    handoffWake.isHeld()
            );
            state.put(
                    "volume",
                    player.getVolume()
                )
                .put(
                    "playWhenReady",
                    player.getPlayWhenReady()
                )
                .put(
                    "suppressionReason",
                    player.getPlaybackSuppressionReason()
                )
                .put(
                    "audioSessionId",
                    player.getAudioSessionId()
                );
            Format audioFormat = player.getAudioFormat();
            if (audioFormat != null) {
                state
                    .put(
                        "mime",
                        audioFormat.sampleMimeType
                    )
                    .put(
                        "sampleRate",
                        audioFormat.sampleRate
                    )
                    .put(
                        "channels",
                        audioFormat.channelCount
                    )
                    .put(
                        "pcmEncoding",
                        audioFormat.pcmEncoding
                    );
            }
            putQueueSupervision(state);
        }
        if (type.startsWith("queue-")) putQueueSupervision(state);
        return state;
    }

    /**
     * Takes the first selected track in the first audio group that has one. It returns null when
     * there is none, when the mime type is unknown, or when anything throws. Bitrate is included
     * only when known and positive.
     */
    private JSObject audioSpecSnapshot() {
        try {
            Tracks tracks = player.getCurrentTracks();
            if (tracks == null) return null;
            Format selected = null;
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
                for (int i = 0; i < group.length; i += 1) {
                    if (group.isTrackSelected(i)) {
                        selected = group.getTrackFormat(i);
                        break;
                    }
                }
                if (selected != null) break;
            }
            if (selected == null || selected.sampleMimeType == null) return null;
            JSObject spec = new JSObject();
            spec.put("songKey", songKey)
                .put("sourceId", sourceId)
                .put("confirmed", true);
            spec.put("mime", selected.sampleMimeType);
            spec.put(
                "codecs",
                selected.codecs == null ? "" : selected.codecs
            );
            spec.put("sampleRate", selected.sampleRate)
                .put("channels", selected.channelCount);
            if (selected.bitrate != Format.NO_VALUE &&
                selected.bitrate > 0) {
                spec.put("bitrate", selected.bitrate);
            }
            spec.put("capturedAtMs", System.currentTimeMillis());
            android.util.Log.i(
                "TingyuQuality",
                "audio-spec mime=" + selected.sampleMimeType +
                    " codecs=" + selected.codecs +
                    " sr=" + selected.sampleRate +
                    " ch=" + selected.channelCount +
                    " bitrate=" +
                    (selected.bitrate == Format.NO_VALUE
                        ? -1 : selected.bitrate) +
                    " song=" + PlaybackDiagnostics.anonKey(songKey)
            );
            return spec;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Adds queue, skip, continuation, resolver and LX runtime details. The continuation and LX
     * snapshots are flattened with a prefix and a capitalised first letter, so "state" becomes
     * "continuationState". Failures in those optional parts are swallowed so the rest of the
     * snapshot still goes out.
     */
    private void putQueueSupervision(JSObject state) {
        state.put("queueItems", player.getMediaItemCount())
            .put("queueIndex", player.getCurrentMediaItemIndex())
            .put("queueRemaining", Math.max(0, player.getMediaItemCount() - player.getCurrentMediaItemIndex() - 1))
            .put("queueContinues", supervision.continues())
            .put("queueWaiting", supervision.waiting())
            .put("queueGeneration", supervision.generation())
            .put("queueRetries", supervision.retries())
            .put("queueAccepted", queueAccepted)
            .put("queueRejected", queueRejected)
            .put("queueStale", queueStale)
            .put("lastQueueAppliedAtMs", lastQueueAppliedAt)
            .put("errorSkips", errorSkips)
            .put("skipCount", skipCount)
            .put("consecutiveSkips", consecutiveSkips)
            .put("lastSkipReason", lastSkipReason)
            .put("lastSkipTarget", PlaybackDiagnostics.anonKey(lastSkipTarget))
            .put("skipPending", skipPending)
            .put("globalSuspendInMs",
                Math.max(0, globalSuspendUntil - SystemClock.elapsedRealtime()))
            .put("selectedPlaybackSource", selectedSourceId())
            .put("songProvider", songProvider())
            .put("actualResolver", actualResolverId())
            .put("nativeReady", nativeReady())
            .put(
                "candidateCount",
                NativePlaylist.get().size()
            )
            .put(
                "materializedMediaItemCount",
                player.getMediaItemCount()
            )
            .put(
                "awaitingNativeResolution",
                awaitingNativeResolution()
            );
        // queueHeldOpen is true when the player has ended but supervision is still waiting on a
        // verdict that says the queue continues.
        state.put("queueVerdict", lastVerdict)
            .put("queueUnknownAnswers", supervision.unknownAnswers())
            .put("queueLivenessRearms", supervision.livenessRearms())
            .put(
                "queueHeldOpen",
                player.getPlaybackState() == Player.STATE_ENDED &&
                    supervision.waiting() && supervision.continues()
            )
            .put(
                "queueBudget", QueueSupervision.retryBudget()
            )
            .put(
                "jsSilentMs",
                lastJsCommandAt == 0 ? -1
                    : SystemClock.elapsedRealtime()
                    - lastJsCommandAt
            )
            .put(
                "jsCommands",
                jsCommands
            ).put(
                "bridgeAttached",
                listener != null
            ).put(
                "jsSilentAtLastAskMs", jsSilentAtAsk
            );
        state.put(
            "queueLastRemoved", lastQueueRemoved
        ).put(
            "queueLastPreserved",
            lastQueuePreserved
        ).put(
            "queueLastAdded", lastQueueAdded
        ).put(
            "queueLastDroppedAdopted",
            lastQueueDroppedAdopted
        ).put(
            "queueLastAddedFirst",
            lastQueueAddedFirst
        ).put(
            "queueLastDiffAgeMs",
            lastQueueDiffAtMs == 0 ? -1
                : SystemClock.elapsedRealtime()
                - lastQueueDiffAtMs
        ).put(
            "queueNextAdopted",
            hasAdoptedAhead()
        );
        state.put(
                "ledgerSize",
                NativePlaylist.get().size()
            )
            .put(
                "ledgerKnowsCurrent",
                NativePlaylist.get().canDecide(songKey)
            )
            .put(
                "ledgerMode",
                NativePlaylist.get().mode().name().toLowerCase(Locale.US)
            );
        try {
            JSONObject continuation =
                BackgroundContinuation
                    .get()
                    .snapshot();
            java.util.Iterator<String> continuationKeys =
                continuation.keys();
            while (continuationKeys.hasNext()) {
                String key = continuationKeys.next();
                state.put(
                    "continuation" +
                        Character.toUpperCase(key.charAt(0)) +
                        key.substring(1),
                    continuation.opt(key)
                );
            }
        } catch (Exception ignored) {
        }
        state.put(
            "resolvers",
            ResolverRegistry.get().describe()
        );
        try {
            NativePlaylist.Track currentTrack =
                NativePlaylist.get().trackFor(songKey);
            if (currentTrack != null) {
                String sourceType =
                    currentTrack.providerId == null
                        ? ""
                        : currentTrack.providerId;
                SourceResolver resolver =
                    ResolverRegistry.get().forTrack(
                        currentTrack
                    );
                state.put(
                    "songSourceType",
                    sourceType
                ).put(
                    "songLxSource",
                    String.valueOf(LxPlatform.INSTANCE
                        .sourceFor(sourceType))
                ).put(
                    "songResolver",
                    resolver == null
                        ? "none"
                        : resolver.id()
                ).put(
                    "songResolvable",
                    ResolverRegistry
                        .get()
                        .canResolveNatively(
                            currentTrack
                        )
                );
            }
        } catch (Exception ignored) {
        }
        try {
            JSONObject lx =
                LxRuntimeHost
                    .INSTANCE
                    .snapshot();
            java.util.Iterator<String> lxKeys = lx.keys();
            while (lxKeys.hasNext()) {
                String key = lxKeys.next();
                state.put(
                    "lx" +
                        Character.toUpperCase(key.charAt(0)) +
                        key.substring(1),
                    lx.opt(key)
                );
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks the sleep timer, persists the position, and notifies the playback service. When no
     * listener is attached, queue, lyric and error asks are counted as dropped. The snapshot is
     * built only when a listener exists, and it is delivered only if the listener and source are
     * both still present afterwards.
     */
    final void emit(
        String type, boolean external
    ) {
        SleepTimerController.get(context).check();
        if (
            !sourceId.isEmpty() &&
                !"spectrum".equals(type) &&
                !"diagnostics".equals(type)
        ) {
            PlaybackSessionPersistence.get(
                context
            ).observe(
                songKey,
                Math.max(
                    0,
                    player.getCurrentPosition()
                ),
                desiredPaused ||
                    !player.getPlayWhenReady(),
                type
            );
        }
        // Clock, spectrum, diagnostics and queue-request events do not notify the service, and
        // only a seek marks the notification as a seek.
        if (
            !sourceId.isEmpty() && !type.equals("clock") &&
                !type.equals("spectrum") &&
                !type.equals("diagnostics") &&
                !type.equals("queue-request")
        ) FoliaPlaybackService.nativePlaybackChanged(type.equals("seeked"));
        if (
            listener == null &&
                ("queue-request".equals(type) || "lyric-request".equals(type) || "error".equals(type))
        ) {
            PlaybackLifecycle.noteDroppedAsk(type);
            if ("queue-request".equals(type)) {
                PlaybackDiagnostics.note(
                    "ask-dropped",
                    new JSObject()
                        .put("type", type)
                        .put(
                            "song",
                            PlaybackDiagnostics
                                .anonKey(songKey)
                        )
                        .put(
                            "items",
                            player.getMediaItemCount()
                        )
                        .put(
                            "remaining",
                            Math.max(
                                0,
                                player
                                    .getMediaItemCount() -
                                    player
                                        .getCurrentMediaItemIndex() -
                                    1
                            )
                        )
                        .put(
                            "jsSilentMs",
                            PlaybackLifecycle
                                .jsSilentMs()
                        )
                );
            }
        }
        if (listener != null) {
            JSObject state =
                snapshot(
                    type,
                    external
                );
            if (listener == null || sourceId.isEmpty()) return;
            listener.accept(state);
        }
    }

    /**
     * A shallow copy: top-level keys are copied, but nested objects and arrays are shared with the
     * source.
     */
    private static JSObject copy(JSONObject object) {
        JSObject copy = new JSObject();
        java.util.Iterator<String> keys =
            object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            copy.put(key, object.opt(key));
        }
        return copy;
    }

    /**
     * Bins may arrive from the audio pipeline, so state is read only after posting to the main
     * looper. The event is dropped if analysis was turned off, the engine detached, the source
     * changed, or no listener is attached.
     */
    final void emitSpectrum(int[] bins) {
        String owner = sourceId;
        main.post(
            () -> {
                if (
                    !spectrum.enabled ||
                        sourceId.isEmpty() ||
                        !sourceId.equals(owner) ||
                        listener == null
                ) return;
                JSObject state = snapshot(
                    "spectrum",
                    false
                );
                JSArray values = new JSArray();
                for (int value : bins) {
                    values.put(value);
                }
                state.put(
                    "spectrum",
                    values
                );
                listener.accept(state);
            }
        );
    }

    /**
     * The mixer is closed first. All posted work is removed, the bridge is dropped and the player
     * released before the spectrum tap and LX runtime. The static instance is cleared by
     * releaseIfPresent, not here.
     */
    private void release() {
        mixer.close();
        sourceId = "";
        RearNativeTrack.clear();
        SleepTimerController.get(context).detach();
        PlaybackDiagnostics.note(
            "engine-release",
            new JSObject()
                .put(
                    "song",
                    PlaybackDiagnostics.anonKey(songKey)
                )
                .put(
                    "positionMs",
                    Math.max(
                        0,
                        player.getCurrentPosition()
                    )
                )
        );
        releaseHandoff();
        AudioManager audioManager =
            (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) audioManager.unregisterAudioDeviceCallback(deviceCallback);
        cancelFade();
        main.removeCallbacksAndMessages(null);
        sourceId = "";
        listener = null;
        PlaybackLifecycle.noteBridge(false);
        player.release();
        spectrum.close();
        LxRuntimeHost.INSTANCE.release();
    }
}
