/*
 * Crossfades between two audio decks from a loop of ticks posted on the given Handler. Each tick
 * checks the active deck. When the planned start is near, it preloads the next queue item into a
 * muted warm deck. At the start point it promotes that deck and keeps the old one as a tail,
 * lowering the tail's volume while the new deck rises on equal-power curves. The queued flag keeps
 * at most one tick pending. Mixing must be enabled through configure before wake or schedule post
 * anything, and close stops further posting.
 */
package io.github.gartarix.tingyu.playback;

import android.os.Handler;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.getcapacitor.JSObject;

import java.util.ArrayList;

import org.json.JSONObject;

final class NativeMixController {
    /**
     * Gives the controller the active deck, new decks, the host volume, a gate for mixing,
     * per-item deck setup and the swap that makes a deck active.
     */
    interface Host {
        NativeAudioDeck deck();
        NativeAudioDeck create();
        float volume();
        boolean allowed();
        void configure(NativeAudioDeck deck, MediaItem item);
        void promote(NativeAudioDeck deck);
    }

    /** The engine's side: Host's decks plus its mix-state events, fades and internal skips. */
    interface Callback extends Host {
        /**
         * Receives the event name, the reason, the milliseconds left on the active deck (never
         * negative) and whether a tail deck is still fading out.
         */
        void state(String name, String reason, int remainingMs, boolean overlapping);
        boolean activate(long token, int durationMs);
        boolean overlapping();
        void finish(long token);
        boolean active();
        void fade(double level);
        void cancelMix(long token);
        boolean internalSkipRequested();
        long nextGeneration();
        long currentGeneration();
        boolean canStartInternalSkip();
        boolean canActivateInternalSkip(long token);
        boolean switchToNextBackground(long token);
    }

    private final Handler handler;
    private final Callback host;
    /**
     * The last state sent through host.state; report only fires when the current state differs
     * from it.
     */
    private String reported = "off";
    private boolean enabled;
    /**
     * Requested overlap in seconds; NativeMixPlan clamps it to between 0.8 and 30 seconds.
     */
    private double seconds = 5;
    private String mode = "automix";
    /**
     * Muted deck preloading the next item; it stays owned here until it is promoted or closed.
     */
    private NativeAudioDeck warm;
    /**
     * The previous active deck while it fades out; a non-null value means an overlap is running.
     */
    private NativeAudioDeck tail;
    /**
     * True while a tick is posted, so wake and schedule never post a second one.
     */
    private boolean queued;
    private boolean closed;
    private NativeMixPlan blend;
    /**
     * The overlap length in ms actually used, capped by the time left on the outgoing track.
     */
    private long blendLength;
    /**
     * Position of the promoted deck when the overlap began; fade progress is measured from it.
     */
    private long incomingStart;
    /**
     * The identity (current id, next id, next uri) the warm deck was built for; empty when there
     * is none.
     */
    private String warmedKey = "";
    /**
     * Identity whose preload failed; that exact identity is never preloaded again and keeps
     * reporting error while it stays current.
     */
    private String failedKey = "";
    private String state = "off";
    private String reason = "disabled";
    private int completed;

    /**
     * Clears queued first so the schedule call at the end can repost. A runtime failure in update
     * or report becomes an error state and tears down any overlap before the loop continues.
     */
    private final Runnable tick = () -> {
        queued = false;
        try { update(); report(); }
        catch (RuntimeException error) {
            state = "error";
            reason = error.getClass().getSimpleName();
            cancel();
        }
        schedule();
    };

    /** Each state change reaches the engine as a "mix-<state>" event. */
    private void report() {
        // Repeated ticks in the same state send nothing.
        if (state.equals(reported)) return;
        reported = state;
        NativeAudioDeck deck = host.deck();
        // The remaining time is clamped at zero; for example, a duration of 200000 and a position
        // of 201000 give 0.
        host.state("mix-" + state, reason, (int) Math.max(0, deck.player.getDuration() - deck.player.getCurrentPosition()), tail != null);
    }

    NativeMixController(Handler handler, Callback host) {
        this.handler = handler;
        this.host = host;
    }

    /**
     * Reads enabled (default false), seconds (default 5) and mode (default automix). Any change
     * drops the warm and tail decks first, and a non-finite seconds value falls back to 5.
     */
    void configure(JSONObject options) {
        if (options == null) return;
        boolean nextEnabled = options.optBoolean("enabled");
        double nextSeconds = options.optDouble("seconds", 5);
        String nextMode = options.optString("mode", "automix");
        if (nextEnabled != enabled || nextSeconds != seconds || !nextMode.equals(mode)) {
            cancel();
            enabled = nextEnabled;
            seconds = Double.isFinite(nextSeconds) ? nextSeconds : 5;
            mode = nextMode;
        }
        if (enabled) {
            // Unchanged options still refresh the state and post a tick when mixing is enabled; an
            // overlap kept across the call reports as overlap.
            state = tail == null ? "waiting" : "overlap";
            reason = "waiting-next-track";
            wake();
        } else {
            state = "off";
            reason = "disabled";
        }
    }

    boolean enabled() { return enabled; }
    boolean overlapping() { return tail != null; }

    /**
     * Posts an immediate tick unless mixing is disabled, the controller is closed or a tick is
     * already pending.
     */
    void wake() {
        if (!enabled || closed || queued) return;
        queued = true;
        handler.post(tick);
    }

    /**
     * Keeps the loop going only while the active deck wants to play: every 100 ms while waiting,
     * and every 16 ms during an overlap so fades step finely. After a pause the loop stops until
     * wake is called again.
     */
    private void schedule() {
        if (!enabled || closed || !host.deck().player.getPlayWhenReady() || queued) return;
        queued = true;
        handler.postDelayed(tick, tail == null ? 100 : 16);
    }

    private void discardWarm() {
        if (warm != null) {
            warm.close();
            warm = null;
        }
        warmedKey = "";
    }

    /**
     * Stops pending ticks, drops the warm deck and the fading tail, and returns the active deck to
     * host volume and speed 1.
     */
    void cancel() {
        handler.removeCallbacks(tick);
        queued = false;
        discardWarm();
        NativeAudioDeck incoming = host.deck();
        NativeAudioDeck abandoned = tail;
        tail = null;
        // The tail is closed only when it is not the active deck itself, so a failed promotion
        // never closes the deck that is still playing.
        if (abandoned != null && abandoned != incoming) abandoned.close();
        blend = null;
        incoming.player.setVolume(host.volume());
        incoming.player.setPlaybackSpeed(1);
    }

    /**
     * Sets closed first so that neither wake nor schedule can post again, then cancels.
     */
    void close() {
        closed = true;
        cancel();
    }

    /**
     * Returns the JSONObject stored as the item's local tag, or null for any other item.
     */
    private static JSONObject tag(MediaItem item) {
        if (item == null || item.localConfiguration == null || !(item.localConfiguration.tag instanceof JSONObject)) return null;
        return (JSONObject) item.localConfiguration.tag;
    }

    /**
     * Runs one step. It aborts when mixing is blocked or playback is paused, advances a running
     * fade, or else plans, preloads and starts the next overlap.
     */
    private void update() {
        if (!enabled || closed) return;
        NativeAudioDeck incoming = host.deck();
        // A closed gate, a pause or suppressed playback drops any preload or overlap instead of
        // leaving it half done.
        if (!host.allowed() || !incoming.player.getPlayWhenReady() || incoming.player.getPlaybackSuppressionReason() != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
            if (tail != null || warm != null) cancel();
            state = "waiting";
            reason = "transport-or-timer";
            return;
        }
        if (tail != null) {
            if (incoming.player.getPlayerError() != null) {
                cancel();
                state = "error";
                reason = "incoming-decoder";
                return;
            }
            // Fade progress stays frozen while the incoming deck is not actually playing, for
            // example while it buffers.
            if (!incoming.player.isPlaying()) return;
            // Progress is elapsed incoming time over blendLength, guarded against division by
            // zero. For example, an incomingStart of 0, a position of 2500 and a blendLength of
            // 5000 give 0.5, which puts both decks near 0.707 of host volume.
            double progress = (incoming.player.getCurrentPosition() - incomingStart) / (double) Math.max(1, blendLength);
            host.fade(host.volume() * NativeMixPlan.incoming(progress));
            tail.player.setVolume(host.volume() * NativeMixPlan.outgoing(progress));
            // The fade ends when progress reaches 1 or when the outgoing deck reports STATE_ENDED,
            // whichever comes first.
            if (progress < 1 && tail.player.getPlaybackState() != Player.STATE_ENDED) return;
            tail.close();
            tail = null;
            blend = null;
            incoming.player.setVolume(host.volume());
            completed++;
            state = "completed";
            reason = "equal-power-overlap";
            PlaybackDiagnostics.note("native-mix-completed", diagnostics());
            return;
        }
        int next = incoming.player.getNextMediaItemIndex();
        // With repeat-one, or with no next item, there is nothing to mix into, so any preload is
        // dropped.
        if (incoming.player.getRepeatMode() == Player.REPEAT_MODE_ONE || next < 0) {
            discardWarm();
            state = "waiting";
            reason = next < 0 ? "no-resolved-next" : "repeat-one";
            return;
        }
        MediaItem currentItem = incoming.player.getCurrentMediaItem();
        MediaItem nextItem = incoming.player.getMediaItemAt(next);
        JSONObject nextTag = tag(nextItem);
        // The next track's length comes from its tag's duration, is replaced by a prepared warm
        // deck's duration, and falls back to the current track's duration.
        long upcomingDuration = nextTag == null ? 0 : nextTag.optLong("duration");
        long currentDuration = incoming.player.getDuration();
        long position = incoming.player.getCurrentPosition();
        if (warm != null && warm.player.getDuration() > 0) upcomingDuration = warm.player.getDuration();
        if (upcomingDuration <= 0) upcomingDuration = currentDuration;
        NativeMixPlan plan = NativeMixPlan.resolve(
            currentItem.mediaId,
            nextItem.mediaId,
            currentDuration,
            upcomingDuration,
            seconds,
            nextTag == null ? null : nextTag.optJSONObject("transition")
        );
        if (plan == null) {
            discardWarm();
            state = "waiting";
            reason = "unknown-duration-or-cut-plan";
            return;
        }
        // Ties a preload to this exact pair and source uri, so a reordered queue or a changed uri
        // discards the old warm deck.
        String identity = currentItem.mediaId + "\n" + nextItem.mediaId + "\n" + nextItem.localConfiguration.uri;
        if (!identity.equals(warmedKey)) discardWarm();
        // Preloading starts only when the planned start is at most 15 s away; for example, a start
        // of 180000 at position 160000 is still 20 s out, so the tick returns.
        if (plan.start - position > 15_000) return;
        if (identity.equals(failedKey)) {
            state = "error";
            reason = "preload-failed";
            return;
        }
        // Builds a muted deck holding the next item and every item after it. Index 0 is nextItem,
        // which starts at plan.entry ms, so the deck can take over with its queue intact.
        if (warm == null) {
            warm = host.create();
            warmedKey = identity;
            warm.pcm();
            warm.player.setVolume(0);
            ArrayList<MediaItem> queue = new ArrayList<>();
            for (int index = next; index < incoming.player.getMediaItemCount(); index++) queue.add(incoming.player.getMediaItemAt(index));
            host.configure(warm, nextItem);
            warm.player.setMediaItems(queue, 0, plan.entry);
            warm.player.prepare();
            state = "preloading";
            reason = plan.source;
            PlaybackDiagnostics.note("native-mix-preload", new JSObject().put("plan", plan.source).put("overlapMs", plan.length));
            return;
        }
        // A failed preload records its identity, so later ticks report error instead of rebuilding
        // the same deck.
        if (warm.player.getPlayerError() != null) {
            failedKey = identity;
            discardWarm();
            state = "error";
            reason = "preload-failed";
            return;
        }
        if (position < plan.start) return;
        if (warm.player.getPlaybackState() != Player.STATE_READY) {
            state = "preloading";
            reason = "next-not-ready";
            return;
        }
        // Refreshes the warm queue from the live one: it keeps the head item, then appends every
        // item after next, so queue edits made during preloading carry over.
        if (warm.player.getMediaItemCount() > 1) warm.player.removeMediaItems(1, warm.player.getMediaItemCount());
        for (int index = next + 1; index < incoming.player.getMediaItemCount(); index++) warm.player.addMediaItem(incoming.player.getMediaItemAt(index) );
        // The overlap cannot outlast the current track; for example, a plan length of 8000 with
        // 5000 ms left gives 5000.
        blendLength = Math.min(plan.length, Math.max(0, currentDuration - position));
        // With under 800 ms available there is too little room to blend, so the tick waits and the
        // warm deck stays.
        if (blendLength < 800) {
            state = "waiting";
            reason = "late-preload";
            return;
        }
        blend = plan;
        incomingStart = warm.player.getCurrentPosition();
        // The old deck becomes the tail and keeps playing. Pausing at the end of its item stops it
        // from rolling into its own next item, and plan.stretch sets its speed for the fade.
        tail = incoming;
        NativeAudioDeck next_player = warm;
        warm = null;
        warmedKey = "";
        incoming.spectrum.enabled = false;
        tail.player.setPauseAtEndOfMediaItems(true);
        tail.player.setPlaybackSpeed(plan.stretch);
        // If promotion fails and the new deck did not become active, that deck is closed and the
        // old one regains focus. The error is rethrown so the tick records it; cancel then finds
        // the tail equal to the active deck and leaves it open.
        try {
            host.promote(next_player);
        } catch (RuntimeException error) {
            if (host.deck() != next_player) {
                next_player.close();
                host.deck().focus(true);
            }
            throw error;
        }
        state = "overlap";
        reason = plan.source;
        PlaybackDiagnostics.note("native-mix-start", new JSObject().put("overlapMs", blendLength).put("incomingReady", next_player.player.getPlaybackState()));
    }

    /**
     * Reads the active deck's player, so host.deck() must return a deck.
     */
    JSObject diagnostics() {
        return new JSObject()
            .put("mixEnabled", enabled)
            .put("mixState", state)
            .put("mixReason", reason)
            .put("mixOverlap", tail != null)
            .put("mixCompleted", completed)
            .put("mixIncomingPlaying", host.deck().player.isPlaying())
            .put("mixTailPlaying", tail != null && tail.player.isPlaying())
            .put("mixIncomingVolume", host.deck().player.getVolume())
            .put("mixTailVolume", tail == null ? 0.0 : tail.player.getVolume());
    }
}
