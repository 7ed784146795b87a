/*
 * Embeds a WebView lyrics stage inside a native card's container on a non-default display and
 * decides, trigger by trigger, whether that stage is hidden, held invisible during a transition,
 * or shown. attach() checks the card and display, builds a touch-filtering FrameLayout around the
 * WebView, registers display, media and content observers, and starts the page load; close()
 * undoes all of it and is the path taken on identity loss, detach, media change or failure. Every
 * trigger funnels into reconcile() on the main looper, which asks RearCardRenderPolicy.Transition
 * for a mode, bumps modeEpoch when the mode changes, and pushes the mode to the page. modeEpoch
 * tags page acknowledgements, visual-state callbacks and draw evidence so stale results are
 * dropped, and a verified onDraw in the current epoch hands card ownership to the stage and
 * reports readiness through Events.
 */
package io.github.gartarix.tingyu;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Not thread-safe on its own: state is read and written on the main looper, and the entry points
 * that can be reached from elsewhere (reconcile, close, failed) repost themselves to the main
 * handler.
 */
final class RearHostView {
    /**
     * Set as the stage's view tag; attach() refuses to add a second stage when a view with this
     * tag already exists in the container.
     */
    static final String TAG = "tingyu.rear.centre.host";
    private static final String URL =
            "https://rear.folia.local/rear-lyrics.html?nativeCard=1";

    /**
     * Main-looper handler used for every timeout, for the display and content observers, and for
     * hopping callbacks back onto the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final RearNativeCardOwner card;
    private final String session;
    private final Events events;
    private final RearAodPreference preference = new RearAodPreference();
    /**
     * Turns the snapshot of lease, binding, visibility and power inputs into a mode, a reason and
     * a remaining wait; it is queried only from reconcile().
     */
    private final RearCardRenderPolicy.Transition transition =
            new RearCardRenderPolicy.Transition();
    /**
     * Per-epoch record of whether a draw, content layout and visual state were seen; begin() is
     * called once per epoch from armDrawEvidence().
     */
    private final RearCardRenderPolicy.FrameEvidence frameEvidence =
            new RearCardRenderPolicy.FrameEvidence();
    /**
     * Filters repeated trace reports by key and counts what it held back, which trace() appends as
     * the suppressed value.
     */
    private final RearAodEvidenceGate evidenceGate = new RearAodEvidenceGate();

    private FrameLayout stage;
    private WebView renderer;
    private RearHostWebClient client;
    private ContentObserver updates;
    private DisplayManager displays;
    /**
     * Set only by the page-ready callback and cleared in close(); sendMode(), dispatch(),
     * armDrawEvidence() and touch forwarding all wait for it.
     */
    private boolean ready;
    /**
     * True while the stage is meant to be presented; show() sets it, while hide(), a pending
     * transition and close() clear it.
     */
    private boolean shown;
    private boolean closed;
    /**
     * Tracks whether WebView.onPause() is in effect so pause and resume stay paired and are not
     * repeated.
     */
    private boolean renderPaused;
    /**
     * Guards the one-time drawn/ready report; cleared on every mode change and on first show so
     * each epoch can report again.
     */
    private boolean readyReported;
    private boolean aod;
    private String trigger = "created";
    private String decisionReason = "initial";
    /**
     * Monotonic sequence, bumped on every mode change, on a forced AOD restore and in close();
     * callbacks compare against it to discard results from an older mode.
     */
    private long modeEpoch;
    /**
     * Epoch last delivered to the page, or -1 when none or when delivery threw and must be
     * retried.
     */
    private long lastSentEpoch = -1L;
    private long lastReportedEpoch = -1L;
    private long loadStartedAt;
    private long drawCount;
    /**
     * Epoch of the last traced native draw, so the native-draw trace fires once per epoch.
     */
    private long drawEpoch = -1L;
    /**
     * Epoch for which draw evidence was armed; prevents re-arming the timeout and visual-state
     * callback on repeated reconciles within one epoch.
     */
    private long requestedFrameEpoch = -1L;
    /**
     * Epoch in which WebView.onResume() was last called by show() or armDrawEvidence(), so
     * armDrawEvidence() resumes at most once per epoch.
     */
    private long resumeEpoch = -1L;
    private boolean iframeApplied;
    private boolean visualStateReady;
    private boolean layoutReady;
    /**
     * Posted with the decision's remaining wait so a pending transition is re-evaluated even when
     * no other event arrives.
     */
    private final Runnable transitionTimeout =
            () -> reconcile("transition-deadline");
    private final Runnable drawTimeout = this::checkDrawTimeout;
    private RearCardRenderPolicy.Mode mode = RearCardRenderPolicy.Mode.HIDDEN;
    /**
     * Stored by resumed() and only echoed in trace reports; it is not an input to the mode
     * decision.
     */
    private boolean resumed = true;
    /**
     * Scheduled 4500 ms after the load starts and cancelled by the page-ready callback or close().
     */
    private final Runnable preparationTimeout = this::freezePreparation;
    /**
     * Last reason attach() gave for refusing or succeeding, read through failure().
     */
    private String failure = "not attached";
    private final Set<String> bootEvents = new HashSet<>();
    /**
     * Maximum number of distinct boot event names reported per host; later names are dropped.
     */
    private static final long BOOT_EVENT_LIMIT = 48L;

    /**
     * The context comes from the card container, so the host lives in the container's window and
     * display.
     */
    RearHostView(String session, Events events, RearNativeCardOwner owner) {
        card = Objects.requireNonNull(owner, "Native MAML music card required");
        context = owner.container.getContext();
        this.session = session;
        this.events = events;
    }

    /**
     * Runs when the page has not signalled ready within the preparation window; if the stage is
     * not yet shown it pauses the renderer and reports that no ownership was taken.
     */
    private void freezePreparation() {
        if (closed || shown) return;
        pauseRenderer();
        events.report(session, "web-stage", displayId(),
                "preparation-idle:bounded preparation ended; ready=" + ready
                        + ", power=" + panelState()
                        + ", waiting for system card visibility; no ownership acquired");
    }

    /**
     * Reports each name at most once: a repeated name fails the set insertion, and after 48
     * distinct names everything is dropped.
     */
    private void boot(String name, String detail) {
        if (closed || bootEvents.size() >= BOOT_EVENT_LIMIT
                || !bootEvents.add(name)) return;
        events.report(session, "web-stage", displayId(), name + ":" + detail);
    }

    /**
     * Posted 1200 ms after attach to record the stage's attachment, visibility, alpha and size
     * once; boot() dedupes the name.
     */
    private void viewState() {
        if (renderer == null || stage == null) return;
        boot("view-state", "shown=" + shown
                + ", attached=" + renderer.isAttachedToWindow()
                + ", visible=" + renderer.isShown()
                + ", alpha=" + stage.getAlpha()
                + ", size=" + renderer.getWidth() + "x" + renderer.getHeight());
    }

    /**
     * Only events for the container's own display trigger reconcile; additions of other displays
     * are ignored.
     */
    private final DisplayManager.DisplayListener displayListener =
            new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int id) {
                }

                @Override
                public void onDisplayRemoved(int id) {
                    if (id == displayId()) reconcile("display-state");
                }

                @Override
                public void onDisplayChanged(int id) {
                    if (id == displayId()) reconcile("display-state");
                }
            };

    String session() {
        return session;
    }

    Activity activity() {
        return RearCardContext.activity(context);
    }

    String failure() {
        return failure;
    }

    boolean closed() {
        return closed;
    }

    /**
     * Runs the checks in order and stops at the first that fails, recording the reason in failure
     * without creating any views; once views are being built, any throwable closes the partial
     * host and returns false.
     */
    boolean attach() {
        if (closed) {
            failure = "host already closed";
            return false;
        }
        if (!RearCardContext.usable(context)) {
            failure = "card context missing or owning Activity destroyed";
            return false;
        }
        if (!card.binding.associated() || !card.ownMedia()
                || !card.container.isAttachedToWindow()) {
            failure = "card identity or attachment changed";
            return false;
        }
        View host = card.container;
        Display display = host.getDisplay();
        // A null display means the container is not attached; id 0 is the default display, so only
        // a secondary display is accepted.
        if (display == null || display.getDisplayId() <= 0) {
            failure = "launcher window is not on a rear display";
            return false;
        }
        if (!(host instanceof ViewGroup)) {
            failure = "launcher decor is not a ViewGroup";
            return false;
        }
        ViewGroup group = (ViewGroup) host;
        // One stage per container: a tagged view left behind by another host blocks a second
        // attach.
        if (group.findViewWithTag(TAG) != null) {
            failure = "another Tingyu host view already exists in this window";
            return false;
        }

        try {
            // Touch-filtering container for the WebView; it keeps its own copy of the last
            // ACTION_DOWN so a tap can be replayed to the renderer.
            stage = new FrameLayout(context) {
                private MotionEvent down;
                private boolean moved;

                // Reconcile is posted instead of run inline so it executes after the framework
                // finishes propagating the visibility change.
                @Override
                public void onVisibilityAggregated(boolean isVisible) {
                    super.onVisibilityAggregated(isVisible);
                    main.post(() -> {
                        if (!closed) reconcile("visibility");
                    });
                }

                @Override
                protected void onDetachedFromWindow() {
                    if (down != null) {
                        down.recycle();
                        down = null;
                    }
                    super.onDetachedFromWindow();
                }

                // Parents always keep the right to intercept gestures.
                @Override
                public void requestDisallowInterceptTouchEvent(boolean disallow) {
                    super.requestDisallowInterceptTouchEvent(false);
                }

                // Only a tap within touch slop is forwarded to the renderer; drags and
                // multi-touch are swallowed.
                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {
                    // Returning false outside NORMAL mode or before the page is ready leaves the
                    // gesture to other children of the container.
                    if (mode != RearCardRenderPolicy.Mode.NORMAL
                            || !ready || !shown || closed) return false;
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        if (down != null) down.recycle();
                        // The event is copied because the framework recycles the dispatched event
                        // after this call returns.
                        down = MotionEvent.obtain(event);
                        moved = false;
                    } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                            && down != null) {
                        float dx = event.getX() - down.getX();
                        float dy = event.getY() - down.getY();
                        // Compares squared distance to avoid a square root; with a slop of 8 px,
                        // dx 6 and dy 6 give 72 > 64, so the gesture counts as a drag.
                        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
                        if (dx * dx + dy * dy > slop * slop) moved = true;
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                            && down != null) {
                        if (!moved && renderer != null) {
                            // Only the saved down and the up are replayed, so the WebView sees a
                            // complete tap with no intermediate moves.
                            renderer.dispatchTouchEvent(down);
                            renderer.dispatchTouchEvent(event);
                        }
                        down.recycle();
                        down = null;
                    }
                    // A second pointer or a cancel drops the saved down, so the later ACTION_UP
                    // finds no down and forwards nothing.
                    if (event.getPointerCount() > 1 ||
                            event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        moved = true;
                        if (down != null) { down.recycle(); down = null; }
                    }
                    // The event is consumed without calling super, so children of the stage
                    // receive input only through the replay above.
                    return true;
                }
            };
            if (card != null) {
                // On each media-state change: if the card no longer plays this host's media the
                // host closes and reports pause, otherwise the state is re-reconciled.
                card.watch(() -> {
                    if (closed) return;
                    if (!card.ownMedia()) {
                        // The display id is read before close() so the pause report names the
                        // display the host was on.
                        int displayId = displayId();
                        close();
                        events.report(session, "paused", displayId,
                                "selected session changed; native card restored, "
                                        + "waiting for own music business");
                    } else {
                        reconcile("media-state");
                    }
                });
            }
            stage.setTag(TAG);
            stage.setAlpha(1F);
            stage.setBackgroundColor(Color.TRANSPARENT);
            // Clickable lets the stage claim the gesture; it is not focusable and is hidden from
            // accessibility.
            stage.setClickable(true);
            stage.setFocusable(false);
            stage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            // The draw hook is where presentation is verified: it counts every draw, but evidence,
            // ownership handoff and the ready report run only while ready, shown, open and not
            // HIDDEN.
            renderer = new WebView(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    drawCount++;
                    if (closed || !ready || !shown
                            || mode == RearCardRenderPolicy.Mode.HIDDEN) return;
                    // This local State snapshot shadows the card field, so the owner is reached
                    // through RearHostView.this.card below.
                    RearSystemCardBinding.State card = RearHostView.this.card.binding.snapshot();
                    if (drawEpoch != modeEpoch) {
                        drawEpoch = modeEpoch;
                        trace("native-draw", "onDraw=true; presentation=unmeasured");
                    }
                    // recordDraw reports whether this draw counts as evidence for the current
                    // epoch; when it does, the pending draw-timeout trace is cancelled.
                    boolean drawn = frameEvidence.recordDraw(modeEpoch);
                    if (drawn) main.removeCallbacks(drawTimeout);
                    // Ownership is acquired once, on the first counted draw while the stage is
                    // attached, the container shown, the binding current and the media and root
                    // still this host's.
                    if (!RearHostView.this.card.owned() && drawn && card.current() &&
                            RearHostView.this.card.ownMedia() &&
                            RearHostView.this.card.sameRoot() &&
                            RearHostView.this.card.container.isShown() &&
                            stage.isAttachedToWindow()) {
                        try {
                            RearHostView.this.card.acquire(stage);
                            trace("handoff-acquired",
                                    "verified native draw; presentation=unmeasured");
                        } catch (Throwable error) {
                            // A failed acquire tears the host down, and returning skips the power
                            // and ready reports for this draw.
                            fail("Native draw handoff failed: "
                                    + error.getClass().getSimpleName());
                            return;
                        }
                    }
                    // Non-forced, so per-frame calls are throttled inside publishPowerEligibility.
                    if (drawn) publishPowerEligibility(false);
                    // The drawn and ready reports go out once per epoch, only when ownership is
                    // held and the WebView has non-zero size.
                    if (!readyReported && drawn
                            && RearHostView.this.card.owned()
                            && RearHostView.this.card.ownMedia()
                            && card.current()
                            && isShown() && getWidth() > 0 && getHeight() > 0) {
                        readyReported = true;
                        events.report(session, "drawn", displayId(),
                                "WebView onDraw after visual-state fence; mode=" + mode
                                        + "; epoch=" + modeEpoch
                                        + "; presentation=unmeasured");
                        events.report(session, "ready", displayId(),
                                "verified own card stage draw; not physical presentation proof");
                    }
                }
            };
            // JavaScript is required because mode, power and resync events are delivered through
            // evaluateJavascript; file and content access are off and text zoom is pinned at 100
            // so system font scaling does not change the layout.
            renderer.getSettings().setJavaScriptEnabled(true);
            renderer.getSettings().setDomStorageEnabled(true);
            renderer.getSettings().setAllowFileAccess(false);
            renderer.getSettings().setAllowContentAccess(false);
            renderer.getSettings().setMediaPlaybackRequiresUserGesture(true);
            renderer.getSettings().setTextZoom(100);
            renderer.getSettings().setUseWideViewPort(true);
            renderer.getSettings().setLoadWithOverviewMode(false);
            renderer.setBackgroundColor(Color.TRANSPARENT);
            renderer.setHorizontalScrollBarEnabled(false);
            renderer.setVerticalScrollBarEnabled(false);
            // Long presses are consumed so no selection or context menu appears.
            renderer.setOnLongClickListener(v -> true);
            renderer.setLongClickable(false);
            // Consumes any touch that reaches the WebView while the page is not ready or the host
            // is closed.
            renderer.setOnTouchListener((v, event) -> !ready || closed);

            client = new RearHostWebClient(RearHostContext.resolve(context), session, new RearHostWebClient.Events() {
                @Override
                public void ready() {
                    if (closed || !events.current(session)) return;
                    RearHostView.this.ready = true;
                    main.removeCallbacks(preparationTimeout);
                    readPreference();
                    RearHostView.this.events.report(session, "page-ready", displayId(),
                            "rear document ready; shown=" + shown
                                    + ", preparationMs=" + (SystemClock.uptimeMillis()
                                    - loadStartedAt));
                    if (shown && stage != null) stage.setAlpha(1F);
                    // Reconcile is posted so sendMode(), which waits for ready, can now deliver
                    // the mode, followed by a redraw request.
                    main.post(() -> {
                        if (closed || renderer == null) return;
                        reconcile("page-ready");
                        renderer.postInvalidateOnAnimation();
                    });
                }

                @Override
                public void failed(String message) {
                    // May be called off the main thread; fail() and close() must run on the main
                    // looper.
                    if (main.getLooper() == Looper.myLooper()) fail(message);
                    else main.post(() -> fail(message));
                }

                @Override
                public void layoutApplied(long sequence, boolean changed,
                        String detail) {
                    main.post(() -> {
                        if (closed) return;
                        trace("iframe-layout", "sequence=" + sequence
                                + ", " + detail);
                        // Layout counts only when it belongs to the current epoch, actually
                        // changed and frameEvidence accepts the content; the redraw then lets
                        // onDraw record evidence.
                        if (sequence == modeEpoch && changed
                                && frameEvidence.contentReady(sequence)
                                && renderer != null) {
                            layoutReady = true;
                            renderer.postInvalidateOnAnimation();
                        }
                    });
                }

                @Override
                public void modeApplied(long sequence, String appliedMode,
                        boolean applied, boolean outerHidden, boolean frameHidden) {
                    main.post(() -> {
                        // Acknowledgements from an older epoch or for a different mode name are
                        // dropped.
                        if (closed || sequence != modeEpoch
                                || !mode.name().equals(appliedMode)) return;
                        iframeApplied = applied;
                        trace("iframe-ack", "iframeApplied=" + applied
                                + ", documentHidden=" + outerHidden
                                + ", iframeHidden=" + frameHidden
                                + "; presentation=unmeasured");
                    });
                }

                @Override
                public void diagnostic(String name, String detail) {
                    // Page diagnostics go through boot(), so each diagnostic name is reported
                    // once.
                    main.post(() -> boot(name, detail));
                }
            });
            renderer.setWebViewClient(client);
            // Read now that the client exists; before this point readPreference() does nothing.
            readPreference();
            renderer.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage message) {
                    // Only error-level console messages are reported, with the line number and not
                    // the message text.
                    if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        boot("web-error", "console line=" + message.lineNumber()
                                + "; see boot stage, content omitted for privacy");
                    }
                    // Returning true marks the message handled, so the WebView does not log it
                    // itself.
                    return true;
                }
            });
            boot("webview-created", "javascript="
                    + renderer.getSettings().getJavaScriptEnabled());
            stage.addView(renderer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Added to the container at full size, over its existing content.
            group.addView(stage, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            stage.addOnLayoutChangeListener((view, left, top, right, bottom,
                                             oldLeft, oldTop, oldRight, oldBottom) -> {
                // Every layout change of the stage refreshes the captured viewport metrics for the
                // card.
                if (renderer != null) RearLyricsViewportMetrics.captureCard(renderer);
            });
            stage.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    // Detachment not caused by close() ends the host; during close() the flag is
                    // already set, so removing the stage does not recurse.
                    if (closed) return;
                    int display = displayId();
                    close();
                    events.report(session, "paused", display,
                            "host view detached from the launcher window");
                }
            });
            displays = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            if (displays != null) {
                // Registered on the main handler so display callbacks arrive on the thread
                // reconcile() expects.
                displays.registerDisplayListener(displayListener, main);
            }
            updates = new ContentObserver(main) {
                @Override
                public void onChange(boolean selfChange) {
                    // A state change invalidates the client's cached values before the preference
                    // is reread, then the page is told to refresh.
                    if (client != null) client.invalidate();
                    if (client != null) {
                        readPreference();
                        reconcile("preference-or-state");
                        dispatch("folia-rear-refresh", "{}");
                    }
                }
            };
            // Watches only the exact state URI, not its descendants.
            context.getContentResolver().registerContentObserver(
                    Uri.parse("content://io.github.gartarix.tingyu.rearhost/state"), false, updates);

            boot("load-url", "rear-lyrics.html");
            loadStartedAt = SystemClock.uptimeMillis();
            // The page receives a wall-clock deadline 4500 ms ahead, matching the native
            // preparation timeout; a load started at t ms carries prepareUntil=t+4500.
            renderer.loadUrl(URL + "&prepareUntil="
                    + (System.currentTimeMillis() + 4_500L));
            RearSystemCardBinding.State card = this.card.binding.snapshot();
            boot("initial-card-state", "power=" + panelState()
                    + ", center=" + card.center
                    + ", active=" + card.active
                    + ", shown=" + this.card.container.isShown()
                    + ", attached=" + stage.isAttachedToWindow()
                    + ", owned=" + this.card.owned());
            main.postDelayed(preparationTimeout, 4_500L);
            // Reports attaching while the binding is not current.
            if (!this.card.binding.current()) {
                events.report(session, "attaching", displayId(),
                        "verified hidden own music card; no drawing ownership until ready and selected");
            }
            main.postDelayed(() -> {
                if (!closed) viewState();
            }, 1_200L);
            // The initial reconcile runs before failure is set to attached, so a close during it
            // leaves closed true while attach still returns true.
            reconcile("attached");
            failure = "attached";
            return true;
        } catch (Throwable error) {
            // Any error while building views or registering observers closes whatever was created.
            failure = "host view unsupported: " + error.getClass().getSimpleName();
            close();
            return false;
        }
    }

    /**
     * Stores the native lifecycle state, which only appears in traces, and re-reconciles.
     */
    void resumed(boolean value) {
        if (closed) return;
        resumed = value;
        reconcile("native-lifecycle");
    }

    /**
     * Records the AOD command, which feeds the decision in reconcile() and the suspension test in
     * hide().
     */
    void aod(boolean command) {
        if (closed) return;
        aod = command;
        reconcile("aod-command");
    }

    void refresh() {
        if (closed) return;
        reconcile("binding-or-probe");
    }

    /**
     * Returns -1 when the container is not attached to a display.
     */
    int displayId() {
        Display display = card.container.getDisplay();
        return display == null ? -1 : display.getDisplayId();
    }

    /**
     * STATE_UNKNOWN when the container has no display.
     */
    private int panelState() {
        Display display = card.container.getDisplay();
        return display == null ? Display.STATE_UNKNOWN : display.getState();
    }

    private void readPreference() {
        if (client == null) return;
        // The client's followAod value drives preference.enabled() in reconcile() and hide().
        preference.update(client.followAod());
    }

    /**
     * Fires 2500 ms after armDrawEvidence(); when no draw was counted for the epoch it only traces
     * which stages were reached and leaves the handoff to a later draw.
     */
    private void checkDrawTimeout() {
        if (closed || !shown || !ready || frameEvidence.drawn(modeEpoch)) return;
        trace("draw-timeout", new StringBuilder()
                .append("nativeDraw=").append(drawEpoch == modeEpoch)
                .append(", layoutReady=").append(layoutReady)
                .append(", renderTreeReady=").append(visualStateReady)
                .append("; presentation=unmeasured; first-frame handoff deferred")
                .toString());
    }

    /**
     * Throttle state: the last hold value, when it was reported and for which epoch.
     */
    private boolean lastPowerHold;
    private long lastPowerReport;
    private long lastPowerEpoch = -1L;

    /**
     * Decides whether the stage keeps the screen on; skipped when the page does not ask and
     * nothing is held, since there is nothing to release.
     */
    private void publishPowerEligibility(boolean force) {
        if (stage == null) return;
        boolean keepAwakeRequested = client != null && client.keepAwakeRequested();
        if (!keepAwakeRequested && !lastPowerHold) return;
        long now = SystemClock.elapsedRealtime();
        // Non-forced calls return early while already holding in the same epoch within 4000 ms of
        // the last report, which keeps per-frame calls from onDraw cheap.
        if (!force && lastPowerHold && lastPowerEpoch == modeEpoch
                && now - lastPowerReport < 4_000L) return;
        RearSystemCardBinding.State card = this.card.binding.snapshot();
        // The hold requires the page's request plus a fully verified state: open, ready, shown,
        // owned, current lease and binding, own media and root, attached, visible, and a panel
        // that is not off.
        boolean hold = !closed && keepAwakeRequested && ready && shown && this.card.owned()
                && events.current(session) && this.card.ownMedia()
                && this.card.sameRoot() && card.current()
                && stage.isAttachedToWindow() && this.card.container.isShown()
                && panelState() != Display.STATE_OFF;
        if (stage.getKeepScreenOn() != hold) stage.setKeepScreenOn(hold);
        // Reports on a change of hold, a new epoch, or after 4000 ms; while a hold is kept across
        // draws this yields about one report every 4 seconds.
        if (hold != lastPowerHold || lastPowerEpoch != modeEpoch
                || now - lastPowerReport >= 4_000L) {
            lastPowerHold = hold;
            lastPowerReport = now;
            lastPowerEpoch = modeEpoch;
            events.report(session, "keep-awake", displayId(), hold ? "hold" : "release");
        }
    }

    /**
     * Central decision pass; any thread may call it and it reposts itself to the main looper. It
     * closes the host when identity is lost, otherwise resolves a mode and applies visibility,
     * page delivery, power and draw evidence in that order.
     */
    private void reconcile(String event) {
        if (closed || stage == null) return;
        if (Looper.myLooper() != main.getLooper()) {
            main.post(() -> reconcile(event));
            return;
        }
        trigger = event;
        // Viewport metrics are captured before the decision on every pass.
        RearLyricsViewportMetrics.captureCard(renderer);
        RearSystemCardBinding.State card = this.card.binding.snapshot();
        boolean own = this.card.ownMedia();
        boolean sameRoot = this.card.sameRoot();
        // Losing association, root or media is terminal: the host closes rather than waiting for
        // the binding to recover.
        if (!card.associated || !sameRoot || !own) {
            trace("identity-invalid", "associated=" + card.associated
                    + ", sameRoot=" + sameRoot + ", own=" + own);
            int display = displayId();
            close();
            events.report(session, "paused", display,
                    "native binding/root/media session invalid; waiting for verified rebind");
            return;
        }
        // Follow is on when the preference allows it or the page asks to keep awake; the AOD
        // command is ignored while the page keeps awake and the panel is on.
        RearCardRenderPolicy.Decision decision = transition.resolve(
                events.current(session), own, card.associated,
                card.center, card.active, stage.isAttachedToWindow()
                        && this.card.container.isAttachedToWindow(),
                this.card.container.isShown(), this.card.owned(),
                preference.enabled() || (client != null && client.keepAwakeRequested()),
                aod && (client == null || !client.keepAwakeRequested()
                        || panelState() != Display.STATE_ON),
                panelState(), SystemClock.elapsedRealtime());
        // Any earlier deadline is replaced; a positive remaining wait schedules a fresh reconcile
        // when it expires.
        main.removeCallbacks(transitionTimeout);
        if (decision.remainingMs > 0L) {
            main.postDelayed(transitionTimeout, decision.remainingMs);
        }
        // Returning from the verified AOD transition to the current card forces a new epoch even
        // if the mode is unchanged, so the page is resynced and draw evidence re-armed.
        boolean restored = "verified-aod-transition".equals(decisionReason)
                && "current-card".equals(decision.reason);
        decisionReason = decision.reason;
        // A new epoch resets every per-epoch flag, so acknowledgements, layout, visual state and
        // the ready report must be earned again.
        if (decision.mode != mode || restored) {
            mode = decision.mode;
            modeEpoch++;
            readyReported = false;
            iframeApplied = false;
            visualStateReady = false;
            layoutReady = false;
        }
        if (lastReportedEpoch != modeEpoch) {
            lastReportedEpoch = modeEpoch;
            events.report(session, "render-mode", displayId(),
                    "mode=" + mode
                            + ", seq=" + modeEpoch
                            + ", power=" + panelState()
                            + ", reason=" + decision.reason);
        }
        // Three outcomes: HIDDEN goes through hide(), which may release ownership and pause; a
        // pending wait only makes the stage invisible; otherwise the renderer is made visible and
        // shown.
        if (mode == RearCardRenderPolicy.Mode.HIDDEN) hide(decisionReason);
        else if (decision.remainingMs > 0L) {
            shown = false;
            if (stage.getVisibility() != View.INVISIBLE) {
                stage.setVisibility(View.INVISIBLE);
            }
        } else {
            renderer.setVisibility(View.VISIBLE);
            show();
        }
        // Delivery, forced power publication and draw arming each act at most once per epoch, so
        // calling them on every pass is harmless.
        sendMode();
        publishPowerEligibility(true);
        if (restored) {
            dispatch("folia-rear-resync", "{\"reason\":\"aod-transition-restored\"}");
        }
        trace("state", decision.reason);
        armDrawEvidence();
    }

    private void trace(String kind, String detail) {
        if (stage == null || renderer == null) return;
        RearSystemCardBinding.State card = this.card.binding.snapshot();
        // The key folds in mode, power, trigger, binding and visibility state, so an unchanged
        // situation with the same detail is the one the gate can suppress.
        String key = kind + "|" + mode + "|" + panelState() + "|"
                + trigger + "|"
                + card.center + "|" + card.active + "|"
                + card.bound + "|" + this.card.container.isShown()
                + "|" + this.card.owned() + "|" + renderPaused
                + "|" + preference.status() + "|" + detail;
        if (!evidenceGate.allow(key, SystemClock.uptimeMillis())) return;
        events.report(session, "web-stage", displayId(),
                "aod/" + kind
                        + ", trigger=" + trigger
                        + ", reason=" + decisionReason
                        + ", power=" + panelState()
                        + ", mode=" + mode
                        + ", seq=" + modeEpoch
                        + ", aodCommand=" + aod
                        + ", cameraPolicy=system-card"
                        + ", lease=" + events.current(session)
                        + ", center=" + card.center
                        + ", active=" + card.active
                        + ", bound=" + card.bound
                        + ", associated=" + card.associated
                        + ", attached=" + stage.isAttachedToWindow()
                        + ", shown=" + this.card.container.isShown()
                        + ", webShown=" + renderer.isShown()
                        + ", own=" + this.card.ownMedia()
                        + ", sameRoot=" + this.card.sameRoot()
                        + ", owned=" + this.card.owned()
                        + ", webPauseRequested=" + renderPaused
                        + ", webResumeEpoch=" + resumeEpoch
                        + ", nativeResumed=" + resumed
                        + ", preference=" + preference.status()
                        + ", iframeApplied=" + iframeApplied
                        + ", layoutReady=" + layoutReady
                        + ", visualState=" + visualStateReady
                        + ", draws=" + drawCount
                        + ", elapsedMs=" + SystemClock.elapsedRealtime()
                        + ", uptimeMs=" + SystemClock.uptimeMillis()
                        + ", suppressed=" + evidenceGate.takeSuppressed()
                        + ", " + detail);
    }

    /**
     * Delivers the mode once per epoch after the page is ready, then reads the receipt sequences
     * left by the outer page and its first iframe to see whether each applied it.
     */
    private void sendMode() {
        if (!ready || renderer == null || lastSentEpoch == modeEpoch) return;
        lastSentEpoch = modeEpoch;
        String detail = "{\"mode\":\"" + mode + "\",\"sequence\":" + modeEpoch + "}";
        String script = "(()=>{" +
                "window.dispatchEvent(new CustomEvent('folia-rear-mode',{detail:"
                + detail + "}));" +
                "const a=window.__foliaRearModeReceipt," +
                "b=document.querySelector('iframe')?.contentWindow?.__foliaRearModeReceipt;" +
                "return JSON.stringify({outer:a?.sequence===" + modeEpoch +
                ",iframe:b?.sequence===" + modeEpoch + "});})()";
        try {
            final long expected = modeEpoch;
            // evaluateJavascript hands back the JSON encoding of the returned string, so the
            // tokener first unwraps the quoted string and JSONObject then parses its contents.
            renderer.evaluateJavascript(script, result -> {
                // A result arriving after the epoch moved on describes an old mode and is dropped.
                if (closed || expected != modeEpoch) return;
                try {
                    JSONObject value = new JSONObject(String.valueOf(new JSONTokener(result).nextValue()));
                    iframeApplied = value.optBoolean("iframe");
                    trace("mode-delivery", "outerApplied=" + value.optBoolean("outer")
                            + ", iframeApplied=" + iframeApplied
                            + "; presentation=unmeasured");
                } catch (Exception ignored) {
                    trace("mode-delivery", "evaluation-unavailable; presentation=unmeasured");
                }
            });
        } catch (Throwable error) {
            // Clearing the sent epoch lets the next reconcile retry delivery.
            lastSentEpoch = -1L;
            trace("mode-delivery", "evaluate-failed="
                    + error.getClass().getSimpleName());
        }
    }

    /**
     * Runs once per epoch while ready, shown and not HIDDEN: resets frame evidence, starts the
     * 2500 ms draw timeout, resumes the renderer if needed and asks for a visual-state callback
     * tagged with the epoch.
     */
    private void armDrawEvidence() {
        if (!ready || !shown || renderer == null
                || mode == RearCardRenderPolicy.Mode.HIDDEN
                || requestedFrameEpoch == modeEpoch) return;
        requestedFrameEpoch = modeEpoch;
        frameEvidence.begin(modeEpoch);
        main.removeCallbacks(drawTimeout);
        main.postDelayed(drawTimeout, 2_500L);
        try {
            if (resumeEpoch != modeEpoch) {
                renderer.onResume();
                resumeEpoch = modeEpoch;
            }
            renderer.postVisualStateCallback(modeEpoch, new WebView.VisualStateCallback() {
                @Override
                public void onComplete(long sequence) {
                    // The callback's id is the epoch it was posted for, so a completion for an
                    // older mode or after hiding is ignored.
                    if (closed || sequence != modeEpoch || !shown) return;
                    visualStateReady = frameEvidence.visualReady(sequence);
                    trace("visual-state", "render-tree-ready; presentation=unmeasured");
                    renderer.postInvalidateOnAnimation();
                }
            });
        } catch (Throwable error) {
            trace("visual-state", "unavailable=" + error.getClass().getSimpleName()
                    + "; presentation=unmeasured");
        }
        // Requests a frame so onDraw can record evidence even when the content did not change.
        renderer.postInvalidateOnAnimation();
    }

    /**
     * Makes the stage visible and resumes a paused renderer; when ownership is already held it
     * refreshes it; the rendering report and page resync happen only on the transition into shown.
     */
    private void show() {
        if (closed || stage == null) return;
        if (stage.getVisibility() != View.VISIBLE) stage.setVisibility(View.VISIBLE);
        if (renderPaused) {
            renderPaused = false;
            if (renderer != null) {
                renderer.onResume();
                resumeEpoch = modeEpoch;
            }
            // The page is told it is awake only when the renderer had been paused.
            dispatch("folia-rear-power", "{\"sleeping\":false}");
        }
        if (ready && card.owned() && card.binding.current()
                && card.container.isShown()) {
            try {
                card.acquire(stage);
            } catch (Throwable error) {
                fail("Native visibility refresh failed: "
                        + error.getClass().getSimpleName());
                return;
            }
        }
        if (shown) {
            // Already shown: only keep requesting frames until the ready report for this epoch has
            // gone out.
            if (ready && !readyReported && renderer != null) {
                renderer.postInvalidateOnAnimation();
            }
            return;
        }
        shown = true;
        events.report(session, "rendering", displayId(),
                "own SmartAssistant music card visible; awaiting real stage draw");
        if (ready) {
            stage.setAlpha(1F);
            dispatch("folia-rear-resync", "{\"reason\":\"host-visible\"}");
            if (renderer != null) renderer.invalidate();
            // Clearing readyReported lets onDraw report ready again for this appearance.
            readyReported = false;
            if (renderer != null) renderer.postInvalidateOnAnimation();
        }
    }

    /**
     * Hides the stage; ownership may be kept while the panel sleeps, and a retained stage on an
     * active panel without an AOD command stays visible so its last frame remains on screen.
     */
    private void hide(String reason) {
        if (closed || stage == null) return;
        int panelState = panelState();
        // The panel counts as suspended only when following is disabled and either an AOD command
        // is active or the display is dozing.
        boolean panelSuspended = !preference.enabled() &&
                (aod || panelState == Display.STATE_DOZE ||
                        panelState == Display.STATE_DOZE_SUSPEND);
        boolean retainOwnership = RearHostPolicy.retainCardOwnership(
                events.current(session),
                this.card.ownMedia() && this.card.binding.associated(),
                stage.isAttachedToWindow() && this.card.sameRoot(),
                panelSuspended,
                this.card.binding.current() && this.card.container.isShown(),
                panelState);
        boolean frozenFrame = retainOwnership &&
                panelState == Display.STATE_ON && !aod;
        if (!retainOwnership) this.card.restore();
        boolean wasShown = shown;
        shown = false;
        if (!frozenFrame && stage.getVisibility() != View.INVISIBLE) {
            stage.setVisibility(View.INVISIBLE);
        }
        // Before the page is ready, RearHostPreparation may allow the renderer to keep loading in
        // the background; otherwise it is paused.
        boolean preinitialize = !ready && RearHostPreparation.allowed(
                SystemClock.uptimeMillis(), loadStartedAt,
                events.current(session),
                this.card.ownMedia() && this.card.sameRoot()
                        && this.card.binding.associated(),
                stage.isAttachedToWindow(), preference.enabled(), panelState);
        if (preinitialize) {
            if (renderPaused && renderer != null) {
                renderPaused = false;
                renderer.onResume();
            }
        } else pauseRenderer();
        trace("preparation", preinitialize
                ? "bounded-config-preload; no ownership requested"
                : "idle; no preload budget");
        // Only a hide that ends a shown state is reported as a pause.
        if (wasShown) events.report(session, "paused", displayId(),
                reason + "; ownershipRetained=" + retainOwnership
                        + ", frozenFrame=" + frozenFrame
                        + ", power=" + panelState
                        + "; display session unchanged");
    }

    private void pauseRenderer() {
        // The draw timeout is cancelled on every call, even when the renderer is already paused.
        main.removeCallbacks(drawTimeout);
        if (renderPaused || renderer == null) return;
        renderPaused = true;
        // The sleep event is dispatched before WebView.onPause(); it reaches the page only if it
        // is ready.
        dispatch("folia-rear-power", "{\"sleeping\":true}");
        renderer.onPause();
    }

    /**
     * No-op until the page is ready; name and detailJson are spliced into the script unescaped, so
     * callers must pass a valid event name and JSON literal.
     */
    private void dispatch(String name, String detailJson) {
        if (renderer == null || !ready) return;
        renderer.evaluateJavascript("window.dispatchEvent(new CustomEvent('"
                + name + "',{detail:" + detailJson + "}))", null);
    }

    /**
     * Closes the host and reports failure with the display id read before teardown.
     */
    private void fail(String message) {
        if (closed) return;
        int display = displayId();
        close();
        events.report(session, "failed", display, message);
    }

    /**
     * Idempotent teardown on the main looper; mode and epoch change first so pending page,
     * visual-state and draw callbacks for the old epoch are discarded.
     */
    void close() {
        if (Looper.myLooper() != main.getLooper()) {
            main.post(this::close);
            return;
        }
        if (closed) return;
        if (stage != null) {
            // Keep-screen-on is cleared and reported as released before anything else is torn
            // down.
            stage.setKeepScreenOn(false);
            events.report(session, "keep-awake", displayId(), "release");
        }
        mode = RearCardRenderPolicy.Mode.HIDDEN;
        modeEpoch++;
        // Traced before closed is set, while stage and renderer still exist to describe the final
        // state.
        trace("closing", "native restoration requested; presentation=unmeasured");
        closed = true;
        main.removeCallbacks(preparationTimeout);
        main.removeCallbacks(transitionTimeout);
        main.removeCallbacks(drawTimeout);
        if (card != null) {
            // Ownership is returned to the native card and the media watch removed; a failure in
            // removing the watch is only logged.
            card.restore();
            try {
                card.unwatch();
            } catch (Throwable error) {
                boot("web-error", "media callback cleanup "
                        + error.getClass().getSimpleName());
            }
        }
        if (displays != null) {
            try {
                displays.unregisterDisplayListener(displayListener);
            } catch (Throwable ignored) {
            }
            displays = null;
        }
        if (updates != null) {
            try {
                context.getContentResolver().unregisterContentObserver(updates);
            } catch (Throwable ignored) {
            }
            updates = null;
        }
        // Dropping the client and nulling the field first means the callbacks above see a closed
        // host with no renderer.
        client = null;
        WebView localRenderer = renderer;
        renderer = null;
        if (localRenderer != null) {
            try {
                localRenderer.stopLoading();
            } catch (Throwable ignored) {
            }
            try {
                // Swapping in a plain WebViewClient keeps load callbacks from reaching the host's
                // client during destroy.
                localRenderer.setWebViewClient(new WebViewClient());
            } catch (Throwable ignored) {
            }
            if (stage != null) {
                try {
                    stage.removeView(localRenderer);
                } catch (Throwable ignored) {
                }
            }
            try {
                localRenderer.destroy();
            } catch (Throwable ignored) {
            }
        }
        FrameLayout localStage = stage;
        stage = null;
        if (localStage != null) {
            ViewGroup parent = localStage.getParent() instanceof ViewGroup
                    ? (ViewGroup) localStage.getParent() : null;
            if (parent != null) {
                try {
                    // Removing the stage fires the detach listener, which returns early because
                    // closed is already true.
                    parent.removeView(localStage);
                } catch (Throwable ignored) {
                }
            }
            try {
                localStage.removeAllViews();
            } catch (Throwable ignored) {
            }
        }
        // Reset so a closed host reports not ready and not shown.
        ready = false;
        readyReported = false;
        shown = false;
    }

    /**
     * Callbacks to the owner: current() tells whether this session still holds the lease and gates
     * ready handling, power and the mode decision; report() carries every state change with the
     * session and display id.
     */
    interface Events {
        boolean current(String session);
        void report(String session, String state, int displayId, String detail);
    }
}
