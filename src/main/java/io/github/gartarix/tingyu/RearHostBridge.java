/*
 * Keeps one process-wide lease with a remote host binder that draws lyrics on another display,
 * with its state held in static fields that are mostly touched on the main thread. connect accepts
 * the host's binder. show pings the host and asks it to register, then opens a session under a
 * random UUID and sends SHOW through a single-thread executor, with a timeout that fails the
 * start. The host then streams events into report, which moves the session between pending, active
 * and suspended, completes the waiting callback and syncs keep-awake. release sends HIDE, and
 * clear resets everything once the host confirms or its binder dies.
 */
package io.github.gartarix.tingyu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RearHostBridge {
    /**
     * Result callback for host operations: ok is success, display is the host's display id or -1,
     * and detail is a readable reason. Callbacks from transact always arrive on the main thread.
     */
    interface Completion { void done(boolean ok, int display, String detail); }

    /**
     * Delayed steps, timeouts and event handling all run on the main looper, so they never
     * interleave with one another.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Binder calls run here, one at a time and in submission order, off the main thread.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static volatile IBinder service;
    /**
     * -1 means no registered host; acceptRegistration compares new registrations against this
     * value.
     */
    private static volatile int servicePriority = -1;
    private static volatile String hostStage = "";
    private static volatile String hostError = "";
    private static volatile String hostBuild = "";
    private static volatile String hostProcess = "";
    private static volatile String pingData = "";
    /**
     * Each probeModule call bumps this, so replies and timeouts from earlier pings drop
     * themselves.
     */
    private static int pingGeneration;
    private static volatile boolean pingAnswered;
    private static volatile String session = "";
    private static volatile String detail = disconnectedReason();
    private static volatile String renderMode = "HIDDEN";
    private static volatile boolean active;
    private static volatile boolean releasing;
    /**
     * The show completion still waiting for a ready or card-available event; non-null means a
     * start is in progress.
     */
    private static Completion pending;
    /**
     * The one scheduled fallback runnable; awaitVisibleFrame replaces it, and ready, render-mode,
     * release and clear remove it.
     */
    private static Runnable timeout;
    /**
     * Bumped by show, cancelConnecting and clear; delayed steps compare it against the value they
     * captured to detect stale work.
     */
    private static int generation;
    /**
     * Reset to 0 for each new session so the next pulse is not throttled by an earlier session's
     * probe.
     */
    private static long lastProbe;
    private static boolean powerEligible;
    private static long powerReceiptAt;
    private static volatile int display = -1;
    private static RearHostProgress progress = new RearHostProgress();
    private static final RearHostFrameWait frameWait = new RearHostFrameWait();

    static boolean connected() {
        IBinder current = service;
        return current != null && current.isBinderAlive();
    }
    static boolean hasSession() { return !session.isEmpty(); }
    static boolean active() { return active && !releasing; }
    /**
     * True when a session exists but is neither drawing, starting nor releasing, for example after
     * render-mode or an invalidating event cleared active.
     */
    static boolean renderSuspended() {
        return hasSession() && !active && pending == null && !releasing;
    }
    static boolean pending() { return hasSession() && !active && pending != null; }
    static String session() { return session; }
    static int display() { return display; }
    static String detail() { return detail; }
    static boolean handshakeSeen() { return handshakeSeen; }
    static String hostStage() { return hostStage; }
    static String hostError() { return hostError; }
    static String hostBuild() { return hostBuild; }
    static String hostProcess() { return hostProcess; }
    static String pingData() { return pingData; }
    private static volatile boolean handshakeSeen;

    static String hostStatus() {
        return "handshakeSeen=" + handshakeSeen()
                + ", priority=" + servicePriority
                + ", process=" + hostProcess()
                + ", stage=" + hostStage()
                + ", build=" + hostBuild()
                + ", error=" + hostError()
                + ", progress={" + progress.describe() + "}"
                + ", ping=" + (pingData.isEmpty() ? "<none>" : pingData);
    }

    /**
     * Every callback checks this, so work captured for an earlier session carries a different id
     * and is ignored.
     */
    static boolean matches(String candidate) {
        return RearHostPolicy.validSession(candidate)
                && candidate.equals(session);
    }

    /**
     * Only bumps the generation while no session exists. A show still waiting in its delayed step
     * then sees a mismatch, and its completion is skipped because the generations differ.
     */
    static void cancelConnecting() {
        if (!hasSession()) generation++;
    }

    /**
     * Chooses among three messages by how far contact got: register seen, ping answered without a
     * register, or no ping reply at all.
     */
    static String disconnectedReason() {
        if (handshakeSeen) {
            return "背屏中心宿主连接已断开（build 1.5.16@a52e0636），等待重新 register";
        }
        if (!pingData.isEmpty()) {
            return "背屏中心模块已加载（" + pingData + "），但 register 未到达（"
                    + "build 1.5.16@a52e0636）";
        }
        return "无 ping 应答：模块未在背屏中心进程运行（build 1.5.16@a52e0636"
                + "）；覆盖安装后需重启背屏中心或手机";
    }

    /**
     * Sends an ordered broadcast to the host package. The final result receiver stores the data
     * the host set, and a 1500 ms check logs a timeout if no answer arrived.
     */
    static void probeModule(Context context) {
        final int token = ++pingGeneration;
        pingData = "";
        pingAnswered = false;
        MAIN.postDelayed(() -> {
            if (token != pingGeneration || pingAnswered) return;
            RearLyricsTrace.record(context, "host/ping-timeout", "no ordered-broadcast result within 1500"
                    + "ms, build=1.5.16@a52e0636");
        }, 1500L);
        try {
            context.sendOrderedBroadcast(new Intent(RearHostContract.PING)
                            .setPackage(RearHostContract.TARGET)
                            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND), null,
                    new BroadcastReceiver() {
                        @Override public void onReceive(Context receiverContext, Intent intent) {
                            if (token != pingGeneration) return;
                            pingAnswered = true;
                            // The result data stays null unless a receiver set it, so null becomes
                            // the empty string.
                            pingData = getResultData() == null ? "" : getResultData();
                            RearLyricsTrace.record(context, "host/ping", "result=" + getResultCode()
                                    + ", data=" + (pingData.isEmpty() ? "<none>" : pingData)
                                    + ", build=1.5.16@a52e0636");
                        }
                    }, MAIN, 0, null, null);
        } catch (Throwable e) {
            RearLyricsTrace.record(context, "host/ping-failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    static synchronized void connect(Context context, IBinder binder, int version,
            String message, int priority, String stage, String errorText, String build, String process)
            throws Exception {
        // Rejects any binder whose protocol version or interface descriptor differs from the
        // contract, before any state changes.
        if (version != RearHostContract.VERSION || binder == null
                || !RearHostContract.DESCRIPTOR.equals(binder.getInterfaceDescriptor())) {
            throw new SecurityException("Host protocol mismatch");
        }
        handshakeSeen = true;
        // The same binder registering again only refreshes its metadata; it is not linked to death
        // a second time.
        if (service == binder) {
            servicePriority = priority; hostStage = stage; hostError = errorText;
            hostBuild = build; hostProcess = process; detail = message;
            RearLyricsTrace.record(context, "host/register-refresh", "priority=" + priority + ", " + message);
            return;
        }
        // Policy decides whether a different binder may replace the current one, given the current
        // priority, whether that binder is alive, whether a session exists, and the new priority.
        if (!RearHostPolicy.acceptRegistration(servicePriority,
                service != null && service.isBinderAlive(), hasSession(), priority)) {
            RearLyricsTrace.record(context, "host/register-ignored", "priority=" + priority
                    + ", current=" + servicePriority + ", session=" + session
                    + ", process=" + process + ", stage=" + stage);
            return;
        }
        // On binder death the handler ignores a binder that has already been replaced. It copies
        // the session id before clear empties it, so the coordinator learns which lease was lost.
        binder.linkToDeath(() -> MAIN.post(() -> {
            if (service != binder) return;
            service = null;
            servicePriority = -1;
            detail = disconnectedReason();
            final String lostSession = session;
            clear();
            RearLyricsCoordinator.get(context).hostDisconnected(lostSession);
        }), 0);
        service = binder;
        servicePriority = priority;
        hostStage = stage;
        hostError = errorText;
        hostBuild = build;
        hostProcess = process;
        // Error text is appended to the message only when it is non-empty.
        detail = message + (errorText == null || errorText.isEmpty() ? "" : "；" + errorText);
        RearLyricsTrace.record(context, "host/register", "priority=" + priority + ", " + message);
    }

    static void show(Context context, int displayId, Completion completion) {
        // Only one lease at a time: a session that is still releasing blocks a new show.
        if (hasSession()) {
            completion.done(false, display, "上一宿主会话仍在释放，禁止并行显示");
            return;
        }
        final int startGeneration = ++generation;
        RearLyricsTrace.record(context, "host/connect-request", "build=1.5.16@a52e0636"
                + ", display=" + displayId + ", connected=" + connected()
                + ", handshakeSeen=" + handshakeSeen + ", " + hostStatus());
        // The ping and the CONNECT broadcast prompt the host to register its binder during the
        // delay below.
        probeModule(context);
        context.sendBroadcast(new Intent(RearHostContract.REQUEST)
                .setPackage(RearHostContract.TARGET)
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND));
        // Runs at once when already connected; otherwise it waits 900 ms so registration can
        // arrive first. The connection is checked when the step is posted, not when it runs.
        MAIN.postDelayed(() -> {
            if (!RearHostPolicy.mayStart(startGeneration, generation,
                    RearLyricsCoordinator.get(context).canPresent())) {
                if (startGeneration == generation) {
                    completion.done(false, -1, "显示意图已取消或暂不可用");
                }
                return;
            }
            if (!connected()) {
                detail = disconnectedReason();
                RearLyricsTrace.record(context, "host/connect-miss", "build=1.5.16@a52e0636"
                        + ", handshakeSeen=" + handshakeSeen + ", " + hostStatus());
                completion.done(false, -1, detail);
                return;
            }
            // Per-session state is rebuilt before SHOW is sent, so events that arrive quickly
            // already find the new session id.
            progress = new RearHostProgress();
            frameWait.stop();
            session = UUID.randomUUID().toString();
            active = false;
            releasing = false;
            pending = completion;
            RearHostBridge.display = displayId;
            lastProbe = 0;
            final String expected = session;
            // A failed SHOW ends the start at once. A successful SHOW only records its detail,
            // because the start completes later through a ready or card-available event.
            transact(RearHostContract.SHOW, expected, false, displayId, (ok, showDisplay, showDetail) -> {
                if (startGeneration == generation && matches(expected)) {
                    detail = showDetail;
                    if (!ok) failStart(context, expected, showDetail);
                }
            });
            // Fallback after 4500 ms if neither event arrives. It does nothing once the start has
            // completed, since pending is then null.
            timeout = () -> {
                if (startGeneration != generation || !matches(expected)
                        || pending == null) return;
                failStart(context, expected, "宿主首帧未确认；最后阶段="
                        + progress.describe() + "；释放后回退独立窗口");
            };
            MAIN.postDelayed(timeout, 4500L);
        }, connected() ? 0 : 900);
    }

    /**
     * Takes the pending callback before releasing so that clear does not answer it with its
     * generic message; the caller gets this reason instead. With no callback, a confirmed release
     * tells the coordinator that the host is gone.
     */
    private static void failStart(Context context, String expected, String reason) {
        if (!matches(expected)) return;
        RearLyricsTrace.record(context, "host/start-failed", reason + ", " + progress.describe());
        final Completion callback = pending;
        pending = null;
        release((released, releasedDisplay, releaseDetail) -> {
            // An unconfirmed release keeps the session, so the reason notes that no parallel
            // fallback is allowed.
            detail = reason + (released ? "" : "；释放未确认，禁止并行回退");
            if (callback != null) callback.done(false, -1, detail);
            else if (released) {
                RearLyricsCoordinator.get(context).hostDisconnected(expected);
            }
        });
    }

    /**
     * Only NORMAL mode waits for a frame. The wait keeps its first deadline until stopped: if a
     * start at 1000 sets the deadline to 5500, a second call at 3000 schedules the check after
     * 2500.
     */
    private static void awaitVisibleFrame(Context context, String expected) {
        if (!RearHostFrameWait.requiredForMode(renderMode)) return;
        if (timeout != null) MAIN.removeCallbacks(timeout);
        final long delay = frameWait.start(SystemClock.uptimeMillis());
        timeout = () -> {
            // The expiry check is repeated when the runnable runs, so it acts only on a deadline
            // that is still armed and has passed.
            if (!matches(expected) || active || !frameWait.expired(SystemClock.uptimeMillis())) return;
            failStart(context, expected,
                    "可见系统卡片的歌词首帧未确认；" + progress.describe());
        };
        MAIN.postDelayed(timeout, delay);
    }

    static void report(Context context, String expected, String event, int eventDisplay, String eventDetail) {
        // Events are handled on main in arrival order; events for another session, or events that
        // arrive while releasing, are dropped.
        MAIN.post(() -> {
            if (!matches(expected) || releasing) return;
            if ("keep-awake".equals(event)) {
                // Keep-awake is allowed only for detail "hold" with a positive display. This
                // branch returns early, without progress, trace or window updates.
                powerEligible = "hold".equals(eventDetail) && eventDisplay > 0;
                powerReceiptAt = SystemClock.elapsedRealtime();
                if (eventDisplay > 0) display = eventDisplay;
                syncPower(context, SystemClock.elapsedRealtime());
                return;
            }
            if ("web-stage".equals(event)) {
                // Splits "name:rest" at the first colon, so "boot:ok" gives ("boot", "ok");
                // without a colon the whole text is the name and the detail is empty.
                int split = eventDetail.indexOf(":");
                progress.update(split < 0 ? eventDetail : eventDetail.substring(0, split),
                        split < 0 ? "" : eventDetail.substring(split + 1));
            } else {
                progress.update(event, eventDetail);
            }
            // The trace logs a hex hash of the session id rather than the id itself.
            RearLyricsTrace.record(context, "host/" + event, "leaseTag="
                    + Integer.toHexString(expected.hashCode()) + ", display="
                    + eventDisplay + ", " + eventDetail);
            if ("render-mode".equals(event)) {
                // Parses the mode from the detail text; anything other than AOD or NORMAL counts
                // as HIDDEN. Active is cleared and the frame wait and its timeout are cancelled.
                renderMode = eventDetail.contains("mode=AOD") ? "AOD"
                        : eventDetail.contains("mode=NORMAL") ? "NORMAL" : "HIDDEN";
                detail = eventDetail;
                active = false;
                powerEligible = false;
                frameWait.stop();
                if (timeout != null) MAIN.removeCallbacks(timeout);
            } else if ("card-available".equals(event)) {
                // The card counts as a successful start, but active is not set; only a ready event
                // marks the stage as drawn.
                detail = "已加入系统动态音乐卡片；" + eventDetail;
                if (eventDisplay > 0) display = eventDisplay;
                final Completion callback = pending;
                pending = null;
                if (callback != null && timeout != null) MAIN.removeCallbacks(timeout);
                RearLyricsCoordinator.get(context).hostReady();
                if (callback != null) callback.done(true, display, detail);
            } else if ("ready".equals(event)) {
                // When the coordinator cannot present, ready is ignored entirely, including the
                // power sync and window update below.
                if (!RearLyricsCoordinator.get(context).canPresent()) return;
                active = true;
                display = eventDisplay;
                detail = "背屏中心宿主已接管歌词舞台";
                frameWait.stop();
                if (timeout != null) MAIN.removeCallbacks(timeout);
                Completion callback = pending;
                pending = null;
                RearLyricsCoordinator.get(context).hostReady();
                if (callback != null) callback.done(true, eventDisplay, detail);
            } else if ("created".equals(event) || "rendering".equals(event)
                    || "card-selected".equals(event)) {
                if (eventDisplay > 0) display = eventDisplay;
                detail = eventDetail;
                // These events arm the visible-frame deadline while nothing has been drawn yet.
                if (!active) awaitVisibleFrame(context, expected);
            } else if ("launch".equals(event)) {
                if (eventDisplay > 0) display = eventDisplay;
                detail = eventDetail;
            } else if ("released".equals(event)) {
                detail = eventDetail;
            } else if ("user-exit".equals(event)) {
                active = false;
                powerEligible = false;
                RearLyricsCoordinator.get(context).dismissDisplaySession(expected);
            } else if ("failed".equals(event)) {
                active = false;
                powerEligible = false;
                // During a start the failure goes through failStart to the pending caller;
                // otherwise the lease is released and the coordinator is told only after the
                // release is confirmed.
                if (pending != null) failStart(context, expected, eventDetail);
                else release((ok, releasedDisplay, releaseDetail) -> {
                    if (ok) RearLyricsCoordinator.get(context).hostDisconnected(expected);
                });
            } else if (RearHostPolicy.invalidatesDrawnState(event, renderMode)) {
                active = false;
                powerEligible = false;
                detail = "宿主暂不可见：" + eventDetail;
                frameWait.stop();
                if (timeout != null) MAIN.removeCallbacks(timeout);
            }
            syncPower(context, SystemClock.elapsedRealtime());
            RearLyricsCoordinator.get(context).windowChanged();
        });
    }

    /**
     * Keep-awake needs a live, connected, non-releasing session in a visible mode with a recent
     * hold receipt. For example, a receipt at 20000 still counts at 29999 and lapses at 30000.
     */
    private static void syncPower(Context context, long now) {
        // The keep-awake receipt from the host stays valid for 10 seconds.
        RearCardKeepAwake.sync(context, session, display,
                hasSession() && connected() && !releasing && powerEligible
                        && !"HIDDEN".equals(renderMode)
                        && now - powerReceiptAt < 10000L);
    }

    static void pulse(Context context, long now) {
        syncPower(context, now);
        // Probes every 4 s while keep-awake is requested and every 10 s otherwise; only a failed
        // probe acts, by releasing the lease.
        long interval = RearCardKeepAwake.requested(context)
                ? 4000L : 10000L;
        if (!hasSession() || releasing || now - lastProbe < interval) return;
        lastProbe = now;
        final String expected = session;
        transact(RearHostContract.PROBE, expected, false, display, (ok, probeDisplay, probeDetail) -> {
            if (!matches(expected) || ok) return;
            RearLyricsTrace.record(context, "host/probe-failed", "reason=" + probeDetail
                    + ", " + progress.describe());
            detail = "宿主探测失败：" + probeDetail + "；" + progress.describe();
            release((released, releasedDisplay, releaseDetail) -> {
                if (released) RearLyricsCoordinator.get(context).hostDisconnected(expected);
            });
        });
    }

    static void release(Completion completion) {
        // With no session, release succeeds at once with display -1.
        if (!hasSession()) { completion.done(true, -1, "No host lease"); return; }
        final String expected = session;
        // Setting releasing makes report drop host events. If HIDE fails, the session and this
        // flag stay set, so show keeps refusing.
        releasing = true;
        active = false;
        RearCardKeepAwake.release();
        Runnable cleanup = timeout;
        if (cleanup != null) MAIN.removeCallbacks(cleanup);
        transact(RearHostContract.HIDE, expected, false, display, (ok, hideDisplay, hideDetail) -> {
            // A newer session took over while HIDE was running, so this result must not clear it.
            if (!matches(expected)) {
                completion.done(false, -1, "Host lease changed");
                return;
            }
            if (ok) clear();
            else detail = hideDetail;
            completion.done(ok, hideDisplay, hideDetail);
        });
    }

    /**
     * Bumping the generation invalidates delayed show steps and timeouts captured earlier, and any
     * start still waiting fails with a generic end message.
     */
    private static void clear() {
        powerEligible = false;
        powerReceiptAt = 0;
        RearCardKeepAwake.release();
        generation++;
        session = ""; active = false; releasing = false; display = -1;
        frameWait.stop();
        renderMode = "HIDDEN";
        Runnable cleanup = timeout;
        if (cleanup != null) MAIN.removeCallbacks(cleanup);
        Completion callback = pending;
        pending = null;
        if (callback != null) callback.done(false, -1, "宿主会话已结束");
    }

    // Reply layout: exception header, status (0 = success), display id, detail text.
    private static void transact(int code, String value, boolean fullWake,
            int targetDisplay, Completion completion) {
        // The binder is read on the caller's thread, so a later re-registration does not redirect
        // a transaction that is already queued.
        IBinder target = service;
        IO.execute(() -> {
            Parcel data = Parcel.obtain(); Parcel reply = Parcel.obtain();
            boolean ok = false; int remoteDisplay = -1; String detail;
            try {
                if (target == null || !target.isBinderAlive()) throw new IllegalStateException("Host disconnected");
                data.writeInterfaceToken(RearHostContract.DESCRIPTOR);
                data.writeString(value); data.writeInt(fullWake ? 1 : 0);
                data.writeInt(targetDisplay);
                // Binder transact returns false when the remote side does not handle the code.
                if (!target.transact(code, data, reply, 0)) {
                    throw new IllegalStateException("Host operation unsupported");
                }
                // readException rethrows a remote exception into the catch below; status 0 means
                // success.
                reply.readException(); ok = reply.readInt() == 0;
                remoteDisplay = reply.readInt(); detail = reply.readString();
            } catch (Exception e) {
                // Any failure becomes ok=false with display -1 and the exception type and message
                // as the detail.
                detail = e.getClass().getSimpleName() + ": " + e.getMessage();
            } finally { data.recycle(); reply.recycle(); }
            boolean finalOk = ok; int finalDisplay = remoteDisplay; String finalDetail = detail;
            // The result goes back to main, so completions can touch bridge state without locking.
            MAIN.post(() -> completion.done(finalOk, finalDisplay, finalDetail));
        });
    }
}
