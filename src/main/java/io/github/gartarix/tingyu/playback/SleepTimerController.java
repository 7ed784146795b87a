/*
 * Runs a sleep timer over whichever audio output currently holds the shared port: a Media3
 * ExoPlayer attached natively, or a WebView-side compatible output identified by a lease string.
 * Timing rules live in SleepTimerState. This class adds a wake-up alarm and a main-thread Handler
 * tick. It also applies a barrier that stops playback at the end of the current item while the
 * timer waits for a track boundary or a pause. Finishing sends a pause request, which can be
 * retried until three attempts are used and is marked unconfirmed after two seconds. Every change
 * is persisted to SharedPreferences and published to observers, and the state generation tags
 * alarms, pause tickets and callbacks so that stale ones are dropped.
 */
package io.github.gartarix.tingyu.playback;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.media3.exoplayer.ExoPlayer;

import com.getcapacitor.JSObject;

import io.github.gartarix.tingyu.RearNativeTrack;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

/** 原生定时器唯一协调者：状态机、AlarmManager、通道屏障和超时确认全部经由它。 */
public final class SleepTimerController {
    /**
     * Lazily created process-wide instance, bound to the application context.
     */
    private static SleepTimerController instance;
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Timer state. Its generation rises on every start, cancel and deadline-to-waiting step, and
     * that value doubles as the alarm tag and the pause ticket.
     */
    private final SleepTimerState state = new SleepTimerState();
    /**
     * Main-looper handler for the in-process deadline tick and the two-second pause timeout.
     * Start, cancel and finish clear all of its callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SleepTimerOutput output = new SleepTimerOutput();
    private final Set<Consumer<JSObject>> observers = new LinkedHashSet<>();
    private ExoPlayer player;
    private Runnable pause;
    private SleepTimerOutput.Port nativeOutput;
    private CompatibleSleepOutput compatible;
    /**
     * True from the moment the timer finishes until a pause is confirmed. While it is set the
     * barrier stays on and snapshots still report active, even though the state itself is already
     * inactive.
     */
    private boolean pausePending;
    /**
     * Reason for the last transition, reported in snapshots and diagnostics. The value
     * 'pause-unconfirmed' also stops the timeout from publishing a second time.
     */
    private String reason = "idle";
    /**
     * Generation captured at finish. Pause replies and page pause checks count only while it still
     * equals state.generation.
     */
    private long pauseTicket;
    /**
     * Pause requests sent since the last finish, attach, claim or resume. requestPause stops once
     * this reaches three.
     */
    private int pauseAttempts;
    /**
     * Counter stamped into each snapshot so receivers can order them.
     */
    private long sample;

    public static SleepTimerController get(Context context) { if (instance == null) instance = new SleepTimerController(context.getApplicationContext()); return instance; }

    private SleepTimerController(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("sleep-timer", Context.MODE_PRIVATE);
        state.generation = prefs.getLong("generation", 0L);
        // A timer left active by an ended process is not resumed. Cancelling it bumps the
        // generation again, so any alarm tagged with the old value is ignored.
        if (prefs.getBoolean("active", false)) {
            state.cancel();
            reason = "interrupted-process";
            persist();
        }
    }

    /**
     * Backed by a set, so adding the same observer twice still notifies it once, in insertion
     * order.
     */
    public void observe(Consumer<JSObject> observer) { observers.add(observer); }
    public void unobserve(Consumer<JSObject> observer) { observers.remove(observer); }

    /**
     * Refused while a compatible lease is held, so only one output owns audio at a time. The
     * port's pause runs the supplied callback and reports success at once if playWhenReady is then
     * false. The barrier is then re-applied to the new player, and a pause still pending from an
     * earlier output is retried with a fresh attempt budget.
     */
    public void attach(ExoPlayer player, Runnable pause) {
        if (compatible != null) throw new IllegalStateException("Compatible output still owns audio");
        this.player = player;
        this.pause = pause;
        nativeOutput = new SleepTimerOutput.Port() {
            public boolean ready() { return player.getCurrentMediaItem() != null; }
            public boolean playing() { return player.getPlayWhenReady(); }
            public void barrier(boolean enabled) { player.setPauseAtEndOfMediaItems(enabled); }
            public void pause(long ticket, Consumer<Boolean> result) { pause.run(); result.accept(!player.getPlayWhenReady()); }
        };
        output.attach(nativeOutput);
        pauseAttempts = 0;
        applyBarrier();
        if (pausePending) requestPause();
    }

    /**
     * Drops the native port without changing timer state. output.detach does nothing if another
     * port has been attached since.
     */
    public void nativeDetached() {
        if (nativeOutput != null) output.detach(nativeOutput);
        nativeOutput = null;
        player = null;
        pause = null;
    }

    public void detach() {
        nativeDetached();
        // Ending the native session cancels the timer unless a compatible output has taken over.
        if (compatible == null) cancel("session-ended");
    }

    public void compatibilityDestroyed(WebView view) {
        // Views that do not hold the current lease are ignored. The timer keeps running with no
        // output; only its reason changes to 'output-disconnected', and only while the timer is
        // active or a pause is pending.
        if (compatible == null || !compatible.owns(view)) return;
        RearNativeTrack.releaseCompatible(compatible.lease);
        output.detach(compatible);
        compatible = null;
        if (state.active || pausePending) { reason = "output-disconnected"; persist(); publish(); }
    }

    /**
     * Every action must carry a non-empty lease of at most 80 characters. 'claim' creates the
     * output that owns the lease; claiming again with the same lease does nothing. A claim fails
     * while the native engine is active or while another lease owns the output. Requests from any
     * other lease get accepted=false.
     */
    public JSObject compatibility(WebView view, JSObject payload) {
        String lease = payload.optString("lease");
        String action = payload.optString("action");
        if (lease.isEmpty() || lease.length() > 80) throw new IllegalArgumentException("Invalid output lease");
        boolean claim = "claim".equals(action);
        if (claim) {
            if (NativeAudioEngine.isActive()) throw new IllegalStateException("Native output not detached");
            if (compatible != null && !compatible.lease.equals(lease)) throw new IllegalStateException("Compatible output already owned");
            if (compatible == null) {
                compatible = new CompatibleSleepOutput(lease, view);
                output.attach(compatible);
                pauseAttempts = 0;
            }
        }
        if (compatible == null || !compatible.lease.equals(lease)) return new JSObject().put("accepted", false);
        // 'pause-check' lets the page ask whether the ticket it holds is still live. 'pause-ack'
        // also delivers the page's paused result to the waiting pause callback.
        if ("pause-check".equals(action) || "pause-ack".equals(action)) {
            boolean accepted = pausePending && payload.optLong("ticket", -1L) == pauseTicket && pauseTicket == state.generation;
            if (accepted && "pause-ack".equals(action)) compatible.acknowledge(pauseTicket, payload.optBoolean("paused"));
            return new JSObject().put("accepted", accepted);
        }
        if ("release".equals(action)) {
            // Release needs the page to report that it is paused. The barrier on this output is
            // lifted before the output is dropped.
            if (!payload.optBoolean("paused")) throw new IllegalStateException("Compatible output not paused");
            RearNativeTrack.releaseCompatible(lease);
            compatible.barrier(false);
            output.detach(compatible);
            compatible = null;
            return new JSObject().put("accepted", true);
        }
        long revision = payload.optLong("revision");
        // Updates are ordered by revision. A lower revision is rejected and an equal one is
        // applied again; a missing revision reads as 0. Example: after revision 7, a late update
        // carrying 6 changes nothing.
        if (revision < compatible.revision) return new JSObject().put("accepted", false);
        compatible.revision = revision;
        compatible.songKey = payload.optString("songKey");
        compatible.playing = payload.optBoolean("playing");
        RearNativeTrack.compatible(lease, compatible.songKey, payload.optString("playbackAttempt"));
        // A resume from the page restores the full three-attempt pause budget.
        if ("resume".equals(action)) pauseAttempts = 0;
        // The fields are updated first so that check sees this update's playing flag. Example: a
        // deadline passes in deadline_track mode; playing=true moves the timer to waiting, while
        // playing=false finishes it.
        check();
        applyBarrier();
        boolean blocked = pausePending;
        // 等待曲目边界时，边界事件结束定时并阻塞后续播放。
        if ("boundary".equals(action) && state.active && state.waiting) { blocked = true; boundary(); }
        // 边界事件本身不请求暂停，其余动作在暂停待定时重试。
        if (pausePending && !"boundary".equals(action)) requestPause();
        return snapshot().put("accepted", true).put("blocked", blocked);
    }

    /**
     * Requires a ready output. An unknown mode name makes valueOf throw, and an out-of-range
     * duration makes start throw, before anything else changes. Outstanding pause replies are
     * invalidated and old alarms and ticks are cleared before the new generation is scheduled.
     */
    public JSObject start(String value, long ms) {
        if (!output.ready()) throw new IllegalStateException("请先选择歌曲并等待播放通道就绪");
        state.start(SleepTimerState.Mode.valueOf(value), ms, SystemClock.elapsedRealtime());
        output.invalidate();
        pausePending = false;
        reason = "started";
        cancelAlarm();
        handler.removeCallbacksAndMessages(null);
        applyBarrier();
        persist();
        publish();
        schedule();
        return snapshot();
    }

    /**
     * Same teardown as start, but the timer is left inactive. The argument becomes the reported
     * reason, for example 'session-ended' from detach.
     */
    public JSObject cancel(String value) {
        state.cancel();
        output.invalidate();
        pausePending = false;
        reason = value;
        cancelAlarm();
        handler.removeCallbacksAndMessages(null);
        applyBarrier();
        persist();
        publish();
        return snapshot();
    }

    /**
     * Each call raises sample. The output field names the compatible output first, then media3,
     * and otherwise none.
     */
    public JSObject snapshot() {
        return new JSObject().put("sample", ++sample).put("generation", state.generation)
            .put("active", state.active || pausePending).put("mode", state.mode.name())
            .put("waiting", state.waiting).put("durationMs", state.duration)
            .put("remainingMs", state.remaining(SystemClock.elapsedRealtime())).put("reason", reason)
            .put("pausePending", pausePending).put("output", compatible != null ? "compatible" : nativeOutput != null ? "media3" : "none");
    }

    /**
     * Advances the state with the current clock and playing flag. If the timer moves into waiting
     * instead of finishing, the alarm is cancelled and the barrier is turned on so that playback
     * stops at the track end, where boundary() finishes the timer.
     */
    public void check() {
        if (!state.active) return;
        boolean waiting = state.waiting;
        if (state.tick(SystemClock.elapsedRealtime(), output.playing())) finish();
        else if (waiting != state.waiting) { cancelAlarm(); applyBarrier(); persist(); publish(); }
    }

    public void boundary() { if (state.boundary()) finish(); }
    /**
     * Runs check first so the answer reflects a deadline that has already passed.
     */
    public boolean waiting() { check(); return state.active && state.waiting; }

    private void finish() {
        reason = "pause-pending";
        pausePending = true;
        pauseAttempts = 0;
        // The state was already cancelled, so this is the new generation. A later start or cancel
        // raises it again, and outstanding replies and timeouts then ignore themselves.
        pauseTicket = state.generation;
        cancelAlarm();
        handler.removeCallbacksAndMessages(null);
        applyBarrier();
        persist();
        publish();
        requestPause();
    }

    /**
     * Each call sends one pause through the shared output and arms a two-second timeout. A
     * confirmed pause completes the timer and lifts the barrier. A refusal or a timeout only
     * records 'pause-unconfirmed' and leaves pausePending set, so attach, claim or a later page
     * update can retry.
     */
    private void requestPause() {
        if (!pausePending || pauseAttempts >= 3) return;
        pauseAttempts++;
        long ticket = pauseTicket;
        output.pause(ticket, paused -> {
            if (!pausePending || ticket != pauseTicket || ticket != state.generation) return;
            if (Boolean.TRUE.equals(paused)) { pausePending = false; reason = "completed"; applyBarrier(); persist(); publish(); }
            else { reason = "pause-unconfirmed"; persist(); publish(); }
        });
        handler.postDelayed(() -> {
            // Skipped once a reply has already marked the pause unconfirmed, so the same reason is
            // not published twice.
            if (!pausePending || ticket != pauseTicket || ticket != state.generation || "pause-unconfirmed".equals(reason)) return;
            reason = "pause-unconfirmed"; persist(); publish();
        }, 2000L);
    }

    /**
     * On while waiting for a boundary or a pause. The native port maps this to
     * pause-at-end-of-media-items.
     */
    private void applyBarrier() { output.barrier((state.active && state.waiting) || pausePending); }

    private void schedule() {
        // Only timers counting toward a deadline are scheduled; waiting timers depend on boundary
        // events.
        if (!state.active || state.waiting) return;
        long snapshot = state.generation;
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, state.deadline, alarmIntent(snapshot));
        // The tick fires after the remaining time, at least 1 ms, and is a no-op once the
        // generation has changed. After check it reschedules, which again does nothing if the
        // timer finished or moved into waiting.
        handler.postDelayed(() -> { if (snapshot != state.generation) return; check(); schedule(); }, Math.max(1L, state.remaining(SystemClock.elapsedRealtime())));
    }

    /**
     * Alarms carry the generation they were set for, so an alarm from an earlier start or cancel
     * is ignored.
     */
    public void alarm(long generation) { if (generation == state.generation) check(); }

    private PendingIntent alarmIntent(long generation) {
        Intent intent = new Intent(context, SleepTimerReceiver.class).putExtra("generation", generation);
        // A fixed request code with FLAG_UPDATE_CURRENT yields one shared PendingIntent whose
        // generation extra is overwritten by each schedule.
        return PendingIntent.getBroadcast(context, 0x69C0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void cancelAlarm() {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Extras are ignored when PendingIntents are matched, so passing -1 still cancels the
        // alarm whatever generation it carries.
        if (alarms != null) alarms.cancel(alarmIntent(-1L));
    }

    private void persist() {
        // 'active' includes a pending pause, so after a restart an unfinished pause counts as an
        // interrupted timer. deadlineWall turns the remaining time into wall-clock milliseconds;
        // for example, 90000 ms left at wall time T stores T+90000.
        prefs.edit().putLong("generation", state.generation).putBoolean("active", state.active || pausePending)
            .putString("mode", state.mode.name()).putBoolean("waiting", state.waiting)
            .putLong("deadlineElapsed", state.deadline).putLong("deadlineWall", System.currentTimeMillis() + state.remaining(SystemClock.elapsedRealtime()))
            .putLong("duration", state.duration).apply();
    }

    private void publish() {
        PlaybackDiagnostics.note("sleep-timer", new JSObject().put("generation", state.generation).put("state", reason)
            .put("mode", state.mode.name()).put("output", compatible != null ? "compatible" : nativeOutput != null ? "media3" : "none")
            .put("pausePending", pausePending).put("attempts", pauseAttempts));
        JSObject value = snapshot();
        // Iterates over a copy so observers may unobserve during the callback. An observer that
        // throws a RuntimeException is logged by class name, and the remaining observers are still
        // notified.
        for (Consumer<JSObject> observer : new ArrayList<>(observers)) {
            try { observer.accept(value); }
            catch (RuntimeException error) { PlaybackDiagnostics.note("sleep-observer-error", new JSObject().put("type", error.getClass().getSimpleName())); }
        }
    }
}
