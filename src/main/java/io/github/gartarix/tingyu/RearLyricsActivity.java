/*
 * Shows rear-display lyrics in a full-screen WebView, but only for the launch whose session token
 * equals the static requestedSession. Other code calls prepareLaunch first and passes the returned
 * token in EXTRA_SESSION; otherwise onCreate finishes at once. Static controllers (pauseForExit,
 * setPowerSleeping, yieldToCamera, resumeFromCamera, finishIfShown) act on the one instance held
 * in shownActivity. That instance publishes immutable WindowState snapshots into lastWindowState,
 * which callers poll through windowState and isShowingOnDisplay. Layout and display events drive
 * updateViewport, which installs the renderer; syncRendererState pauses or resumes it as
 * shouldRunRenderer changes, and recoverRenderer replaces a failed one a limited number of times.
 */
package io.github.gartarix.tingyu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;

import java.util.UUID;

import org.json.JSONObject;

public final class RearLyricsActivity extends Activity {
    /**
     * Intent extra holding the session token returned by prepareLaunch; onCreate finishes and
     * onNewIntent returns early when its value is not the current requestedSession.
     */
    static final String EXTRA_SESSION = "folia_rear_session";

    /**
     * Latest snapshot written by reportWindow of the shown instance; readers get it only through
     * windowState, which also checks its session, and onDestroy clears it only when the destroyed
     * instance is still the shown one.
     */
    private static volatile WindowState lastWindowState;
    /**
     * Set in onCreate only after the session check passes, so a later valid launch replaces the
     * reference that every static controller acts on.
     */
    private static volatile RearLyricsActivity shownActivity;
    /**
     * Display the window must be on to render, consume BACK or report metrics; -1 when no launch
     * is pending, and finishIfShown sets it back to -1.
     */
    private static volatile int requestedDisplay = -1;
    /**
     * An empty value means disabled: isEnabled is false and isCurrentSession rejects every value,
     * because it refuses empty strings.
     */
    private static volatile String requestedSession = "";
    /**
     * Marks the session that yielded to the camera; it only counts while it equals
     * requestedSession, so a new prepareLaunch ends an older yield without clearing this field.
     */
    private static volatile String yieldedSession = "";

    private WebView renderer;
    private FrameLayout root;
    private String session = "";
    /**
     * Number of recoverRenderer attempts in the current session; onNewIntent resets it to 0 only
     * when the session changes.
     */
    private int rendererRecoveries;
    private boolean destroyed;
    /**
     * Set by the web client's ready event; it gates the first-frame report in onDraw, resync
     * events and whether the frame allows interaction.
     */
    private boolean contentReady;
    /**
     * True while a delayed reinstall is posted; it blocks both a second recovery and
     * updateViewport's own install.
     */
    private boolean recoveryQueued;
    /**
     * Tracks whether onPause was sent to the WebView, so pause and resume events are dispatched
     * once per transition.
     */
    private boolean rendererPaused;
    /**
     * Prevents updateViewport from posting more than one pending install while root layouts
     * repeat.
     */
    private boolean rendererQueued;
    private boolean visible;
    /**
     * True after the first draw that follows readiness; start, configuration change and new intent
     * clear it so WindowState.drawn waits for a fresh frame.
     */
    private boolean drewFrame;
    private boolean backRegistered;
    private boolean opaque;
    private boolean exitRequested;
    private boolean yieldingToCamera;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Starts at -1000 so the first resync always passes the 350 ms throttle: elapsedRealtime is
     * never negative, and 0 - (-1000) = 1000 >= 350.
     */
    private long lastResyncAt = -1000L;
    private Runnable rendererRecovery;
    private DisplayManager displayManager;
    /**
     * Kept in a field so onDestroy can unregister the same callback instance it registered.
     */
    private final OnBackInvokedCallback backCallback =
        this::revealProgress;
    /**
     * Added and removed events go to onDisplayChanged, so any display change re-runs
     * updateViewport and reportWindow; the listener is registered with a main-looper handler, so
     * it runs on the UI thread.
     */
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int id) { onDisplayChanged(id); }
        @Override public void onDisplayRemoved(int id) { onDisplayChanged(id); }
        @Override public void onDisplayChanged(int id) {
            updateViewport();
            reportWindow();
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // A launch left over from the legacy LSP bridge is stale; close it.
        if (LspRearBridge.selected(this)) {
            RearLyricsTrace.record(this, "legacy-lsp-blocked", "stale Activity closed");
            finish();
            return;
        }
        // May be null when the extra is absent; isCurrentSession rejects null, so such a launch
        // finishes.
        session = getIntent().getStringExtra(EXTRA_SESSION);
        if (!isCurrentSession(session)) {
            finish();
            return;
        }
        shownActivity = this;

        // Kept on while lyrics show; pauseForExit, yieldToCamera and setPowerSleeping(true) clear
        // it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) setShowWhenLocked(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            getWindow().setAttributes(params);
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Interaction is allowed only once content is ready and rendering is allowed; exit goes
        // through the coordinator's dismissDisplaySession for this session instead of calling
        // finish directly.
        root = new RearInteractionFrame(this, new RearInteractionFrame.Actions() {
            @Override public boolean canInteract() {
                return contentReady && shouldRunRenderer();
            }
            @Override public void exit() {
                RearLyricsCoordinator.get(RearLyricsActivity.this)
                    .dismissDisplaySession(session);
            }
        });
        setContentView(root);
        // The first updateViewport usually sees a zero-sized root and installs nothing; this
        // listener re-runs it once root has a size, which is when the renderer gets created.
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateViewport());
        displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        if (displayManager != null) {
            displayManager.registerDisplayListener(displayListener, new Handler(getMainLooper()));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Back never exits rear lyrics; it only reveals progress.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
            backRegistered = true;
        }
        // Initial pass; with no size yet it only applies the pause or visibility state, and the
        // layout listener finishes the job.
        updateViewport();
        reportWindow();
        record("create", "task=" + getTaskId() + ", display=" + currentDisplayId());
    }

    /**
     * Builds a new WebView for this window, discarding any old one and clearing the ready, drawn
     * and paused flags so the new page starts from a known state.
     */
    private void installRenderer() {
        if (!shouldRunRenderer()) return;
        disposeRenderer();
        contentReady = false;
        drewFrame = false;
        rendererPaused = false;
        renderer = new WebView(this) {
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // Reports the drawn frame once per readiness cycle; comparing renderer with this
                // stops a late draw from a discarded WebView from marking the current one drawn,
                // and zero-sized draws are ignored.
                if (renderer != this || !isCurrentSession(session)
                    || exitRequested || drewFrame || !contentReady
                    || getWidth() <= 0 || getHeight() <= 0) return;
                drewFrame = true;
                reportWindow();
            }
        };
        record("renderer-created", "display=" + currentDisplayId()
            + ", density=" + getResources().getDisplayMetrics().density);
        WebSettings settings = renderer.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        // Text zoom is fixed at 100 so the system font scale does not change the page layout.
        settings.setTextZoom(100);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        renderer.setBackgroundColor(Color.BLACK);
        renderer.setHorizontalScrollBarEnabled(false);
        renderer.setVerticalScrollBarEnabled(false);
        // Long presses are consumed and long-click is disabled, so touches do not start text
        // selection or context menus.
        renderer.setOnLongClickListener(view -> true);
        renderer.setLongClickable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            renderer.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }
        // Captured so web client callbacks can check identity and ignore events from a renderer
        // that was already replaced.
        final WebView installedRenderer = renderer;
        renderer.setWebViewClient(new RearLyricsWebClient(
            getApplicationContext(), new RearLyricsWebClient.Events() {
                @Override public void ready() {
                    if (renderer != installedRenderer || destroyed || exitRequested || !isCurrentSession(session)) return;
                    // Readiness first, then an immediate resync; invalidate forces a draw so
                    // onDraw can set drewFrame and publish it.
                    contentReady = true;
                    syncRendererState("renderer-ready", true);
                    renderer.invalidate();
                    reportWindow();
                    record("renderer-ready", "Folia original visualizer mounted");
                }
                @Override public void error(String message) {
                    if (renderer != installedRenderer || destroyed || exitRequested) return;
                    record("web-error", message);
                    // Only messages prefixed with "WebView:" trigger recovery; other errors are
                    // recorded only.
                    if (message.startsWith("WebView:")) recoverRenderer(installedRenderer, "main-frame-error");
                }
                @Override public void rendererGone() {
                    // No guard here because recoverRenderer itself ignores renderers that are no
                    // longer current.
                    recoverRenderer(installedRenderer, "render-process-gone");
                }
            }));
        renderer.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                // Only ERROR-level console messages are recorded; returning true marks every
                // message as handled.
                if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    record("web-console", message.message());
                }
                return true;
            }
        });
        root.addView(renderer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        // Width and height in WindowState come from the renderer, so any resize republishes the
        // snapshot.
        renderer.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft,
                oldTop, oldRight, oldBottom) -> reportWindow());
        // The page loads right after install; contentReady is only set later by the client's ready
        // event.
        renderer.loadUrl("https://rear.folia.local/rear-lyrics.html");
    }

    /**
     * Whether the WebView may run: the Activity is live, on the requested
     * display, and the display policy allows rendering in the current state.
     */
    private boolean shouldRunRenderer() {
        // Before the decor view is attached there is no display, so the policy gets STATE_UNKNOWN.
        Display display = getWindow().getDecorView().getDisplay();
        return !destroyed && !isFinishing() && !exitRequested
            && currentDisplayId() == requestedDisplay
            && RearDisplayPolicy.render(isCurrentSession(session),
            RearLyricsCoordinator.get(this).canPresent(), yieldingToCamera,
            RearLyricsCoordinator.get(this).isSleeping(),
            display == null ? Display.STATE_UNKNOWN : display.getState());
    }

    /**
     * Keeps the WebView's running state in line with shouldRunRenderer. When rendering is not
     * allowed, a sleeping:true event is sent before onPause so the page still receives it, and
     * this happens once until the next resume. When allowed, a paused renderer is resumed, a
     * resync event is sent if content is ready and this was a resume or an immediate request, at
     * most once per 350 ms, and finally sleeping:false follows a resume. Example: immediate syncs
     * at 1000 ms and 1200 ms send one resync, since 200 < 350.
     */
    private void syncRendererState(String reason, boolean immediateSync) {
        if (renderer == null) return;
        if (!shouldRunRenderer()) {
            if (!rendererPaused) {
                renderer.evaluateJavascript("window.dispatchEvent(new CustomEvent('folia-rear-power'," +
                    "{detail:{sleeping:true}}))", null);
                renderer.onPause();
                rendererPaused = true;
                record("render-suspended", reason);
            }
            return;
        }
        boolean resumed = rendererPaused;
        if (resumed) {
            renderer.onResume();
            rendererPaused = false;
        }
        if (contentReady && (resumed || immediateSync)
            && SystemClock.elapsedRealtime() - lastResyncAt >= 350) {
            lastResyncAt = SystemClock.elapsedRealtime();
            // JSONObject.quote turns the reason into a valid JavaScript string literal inside the
            // event detail.
            renderer.evaluateJavascript("window.dispatchEvent(new CustomEvent('folia-rear-resync',{detail:{reason:"
                + JSONObject.quote(reason) + "}}))", null);
            record("render-resync", reason + ", session=" + session);
        }
        if (resumed) {
            renderer.evaluateJavascript("window.dispatchEvent(new CustomEvent('folia-rear-power',"
                + "{detail:{sleeping:false}}))", null);
        }
    }

    /**
     * Fields are cleared before the teardown, so callbacks that compare against renderer see null,
     * and WindowState reports 0x0 until a new renderer exists.
     */
    private void disposeRenderer() {
        WebView oldRenderer = renderer;
        renderer = null;
        contentReady = false;
        drewFrame = false;
        if (oldRenderer == null) return;
        root.removeView(oldRenderer);
        oldRenderer.stopLoading();
        oldRenderer.setWebChromeClient(null);
        // Swapping in a plain WebViewClient before destroy stops this page's ready, error and gone
        // events from reaching the Activity.
        oldRenderer.setWebViewClient(new WebViewClient());
        oldRenderer.destroy();
    }

    /**
     * Replaces a failed renderer after a growing delay. Post-increment counting: the first call
     * sees 0, schedules after 300 ms and the count becomes 1; the second sees 1 and schedules
     * after 600 ms; the third sees 2, so the coordinator is told the renderer is unavailable and
     * nothing is rebuilt.
     */
    private void recoverRenderer(WebView brokenRenderer, String reason) {
        if (renderer != brokenRenderer || destroyed || isFinishing()
            || exitRequested || !isCurrentSession(session) || recoveryQueued) return;
        disposeRenderer();
        // Publishes the renderer-less 0x0 state at once, so pollers stop seeing the window as
        // drawn.
        reportWindow();
        if (rendererRecoveries++ >= 2) {
            RearLyricsCoordinator.get(this).rendererUnavailable(session);
            return;
        }
        recoveryQueued = true;
        String capturedSession = session;
        record("renderer-recovery", reason + ", attempt=" + rendererRecoveries);
        rendererRecovery = () -> {
            recoveryQueued = false;
            // The delay can outlast the session or the display conditions, so both are checked
            // again before rebuilding.
            if (destroyed || !RearDisplayPolicy.matching(capturedSession, session) || !shouldRunRenderer()) return;
            installRenderer();
            updateViewport();
        };
        ui.postDelayed(rendererRecovery, 300L * rendererRecoveries);
    }

    /** Pauses and hides the renderer of the window showing the exiting session. */
    static void pauseForExit(String exitingSession) {
        // Setting exitRequested makes shouldRunRenderer false, so the later syncRendererState
        // pauses the page; the pending recovery is removed so it cannot rebuild the renderer
        // afterwards.
        RearLyricsActivity activity = shownActivity;
        if (activity == null || !RearDisplayPolicy.matching(exitingSession, activity.session)) return;
        activity.exitRequested = true;
        activity.visible = false;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (activity.rendererRecovery != null) {
            activity.ui.removeCallbacks(activity.rendererRecovery);
        }
        activity.recoveryQueued = false;
        activity.syncRendererState("display-exit", false);
        if (activity.root != null) activity.root.setVisibility(View.INVISIBLE);
        activity.reportWindow();
    }

    /**
     * Applies display conditions to the window. If rendering is not allowed it only pauses; during
     * a camera yield it changes nothing. With no renderer, it posts one install once root has a
     * size and no install or recovery is queued. Otherwise it shows and syncs the renderer, turns
     * the window opaque once, and fits the viewport.
     */
    private void updateViewport() {
        if (root == null || destroyed) return;
        if (!shouldRunRenderer()) {
            syncRendererState("display-state", false);
            return;
        }
        if (yieldingToCamera) return;
        boolean targetDisplay = currentDisplayId() == requestedDisplay;
        if (!targetDisplay) {
            if (renderer != null) renderer.setVisibility(View.INVISIBLE);
            return;
        }
        if (renderer == null) {
            if (root.getWidth() <= 0 || root.getHeight() <= 0
                || rendererQueued || recoveryQueued) return;
            rendererQueued = true;
            // Posted rather than run inline, so the install happens after the current layout pass;
            // the callback rechecks the policy because it may have changed meanwhile.
            root.post(() -> {
                rendererQueued = false;
                if (!shouldRunRenderer()) return;
                if (renderer == null) installRenderer();
                updateViewport();
            });
            return;
        }
        renderer.setVisibility(View.VISIBLE);
        syncRendererState("display-state", false);
        if (targetDisplay && !opaque) {
            // Runs once per instance, guarded by opaque; on R and later the window also stops
            // being translucent, and root becomes black.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) setTranslucent(false);
            root.setBackgroundColor(Color.BLACK);
            opaque = true;
        }
        if (targetDisplay) {
            // Hands root and renderer to RearLyricsViewportMetrics.fit, then invalidates so a draw
            // follows and reportWindow publishes the new size.
            RearLyricsViewportMetrics.fit(root, renderer);
            renderer.invalidate();
            reportWindow();
        }
    }

    private void revealProgress() {
        // Back only reveals progress on the requested display; it never closes the window.
        if (renderer != null && currentDisplayId() == requestedDisplay) {
            // Sends the reveal event only when a renderer exists; with none, BACK is still
            // consumed and does nothing.
            renderer.evaluateJavascript("window.dispatchEvent(new Event('folia-rear-reveal'))", null);
            record("back-consumed", "Revealed progress; rear lyrics stay open");
        }
    }

    /** May be called off the main thread; the change is applied on the UI thread. */
    static void setPowerSleeping(boolean sleeping) {
        // The session is captured before posting, so a post from an older session is dropped on
        // the UI thread; during a camera yield nothing changes, so the keep-screen-on flag is not
        // set again.
        RearLyricsActivity activity = shownActivity;
        if (activity == null) return;
        String capturedSession = activity.session;
        activity.runOnUiThread(() -> {
            if (activity.destroyed || activity.exitRequested
                || !isCurrentSession(capturedSession)
                || !RearDisplayPolicy.matching(capturedSession, activity.session)
                || activity.yieldingToCamera) return;
            if (sleeping) activity.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            activity.syncRendererState("cover-power", false);
        });
    }

    /**
     * Consumes BACK on the requested display and reveals progress when the
     * key is released.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Both DOWN and UP are consumed on the requested display, but only UP reveals, so one
        // press reveals once; on other displays BACK gets the default handling.
        if (currentDisplayId() == requestedDisplay && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) revealProgress();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public void onBackPressed() {
        if (currentDisplayId() == requestedDisplay) revealProgress();
        else super.onBackPressed();
    }

    @Override protected void onStart() {
        super.onStart();
        // Becoming visible clears drewFrame, so the snapshot shows drawn only after a frame is
        // drawn in the foreground.
        visible = true;
        drewFrame = false;
        syncRendererState("activity-start", true);
        updateViewport();
        reportWindow();
        record("start", "display=" + currentDisplayId());
    }

    @Override protected void onResume() {
        super.onResume();
        syncRendererState("activity-resume", true);
        updateViewport();
    }

    @Override protected void onStop() {
        // Invisibility is published before the coordinator is told; the renderer keeps running
        // while stopped unless the coordinator no longer wants the window.
        visible = false;
        reportWindow();
        record("stop", "display=" + currentDisplayId());
        if (!RearLyricsCoordinator.get(this).wanted()) syncRendererState("activity-stop", false);
        RearLyricsCoordinator.get(this).windowChanged();
        super.onStop();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String intentSession = intent.getStringExtra(EXTRA_SESSION);
        // Intents for a stale or missing session leave this instance untouched.
        if (!isCurrentSession(intentSession)) return;
        // Computed before session is overwritten; a repeat of the same session keeps its exit
        // flag, recovery count and throttle.
        boolean sameSession = RearDisplayPolicy.matching(session, intentSession);
        setIntent(intent);
        session = intentSession;
        drewFrame = false;
        // A new session resets the exit, recovery and resync state.
        if (!sameSession) {
            exitRequested = false;
            rendererRecoveries = 0;
            lastResyncAt = -1000L;
        }
        syncRendererState("new-intent", true);
        updateViewport();
        reportWindow();
        record("new-intent", "display=" + currentDisplayId());
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drewFrame = false;
        record("configuration", "display=" + currentDisplayId() + ", densityDpi="
            + newConfig.densityDpi);
        // Posted so the viewport is recomputed after the new configuration has been laid out.
        if (root != null) root.post(() -> {
            updateViewport();
            reportWindow();
        });
    }

    @Override protected void onDestroy() {
        // Set first so posted runnables and callbacks that check destroyed return without touching
        // the renderer.
        destroyed = true;
        if (rendererRecovery != null) ui.removeCallbacks(rendererRecovery);
        if (displayManager != null) displayManager.unregisterDisplayListener(displayListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backRegistered) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        record("destroy", "finishing=" + isFinishing()
            + ", changingConfiguration=" + isChangingConfigurations());
        disposeRenderer();
        // Only the current shown instance clears the static state, so destroying an older instance
        // after a newer one took over leaves the newer snapshot intact.
        if (shownActivity == this) {
            shownActivity = null;
            lastWindowState = null;
        }
        RearLyricsCoordinator.get(this).windowChanged();
        super.onDestroy();
    }

    /**
     * Overwrites a single "last_window_event" entry in the "rear_lyrics" preferences with each
     * event, and also forwards the event to RearLyricsTrace.
     */
    private void record(String event, String detail) {
        getSharedPreferences("rear_lyrics", MODE_PRIVATE).edit()
            .putString("last_window_event", event + ": " + detail).apply();
        RearLyricsTrace.record(this, event, detail);
    }

    /**
     * Must run before the Activity is launched with the returned token; each call makes a new
     * random UUID, which makes every earlier intent and snapshot stale.
     */
    static String prepareLaunch(int display) {
        RearLyricsViewportMetrics.reset();
        requestedSession = UUID.randomUUID().toString();
        requestedDisplay = display;
        return requestedSession;
    }
    static boolean isEnabled() { return !requestedSession.isEmpty(); }
    static boolean hasWindow() { return shownActivity != null; }
    static String currentSession() { return requestedSession; }
    static boolean isCurrentSession(String value) {
        return value != null && !value.isEmpty() && value.equals(requestedSession);
    }
    /**
     * Returns the snapshot only if it belongs to the expected session and that session is still
     * the requested one; otherwise null.
     */
    static WindowState windowState(String expectedSession) {
        WindowState state = lastWindowState;
        return state != null && state.session.equals(expectedSession)
            && isCurrentSession(expectedSession) ? state : null;
    }

    static WindowState windowState() {
        return windowState(requestedSession);
    }

    /**
     * A window counts as showing only when its current-session snapshot is on the given display,
     * visible, drawn and has a positive size; a visible window whose renderer is 0x0 returns
     * false.
     */
    static boolean isShowingOnDisplay(int display) {
        // A window yielding to the camera does not count as showing.
        if (!yieldedSession.isEmpty()
            && yieldedSession.equals(requestedSession)) return false;
        WindowState state = windowState();
        return state != null && state.displayId == display && state.visible
            && state.drawn && state.width > 0 && state.height > 0;
    }

    static boolean isYieldingToCamera() {
        return !yieldedSession.isEmpty()
            && yieldedSession.equals(requestedSession);
    }

    /**
     * The last window state, only while the shown Activity is not finishing
     * and that state is on the given display.
     */
    static WindowState attachedWindowOnDisplay(int display) {
        // Unlike isShowingOnDisplay, this does not require visible, drawn or a non-zero size, only
        // a non-finishing shown instance and a snapshot on that display.
        RearLyricsActivity activity = shownActivity;
        WindowState state = windowState();
        return activity != null && !activity.isFinishing()
            && state != null && state.displayId == display ? state : null;
    }

    static void finishIfShown() {
        // The statics are cleared before finish is posted, so the finishing instance fails every
        // isCurrentSession check and stops publishing snapshots.
        requestedSession = "";
        requestedDisplay = -1;
        yieldedSession = "";
        RearLyricsActivity activity = shownActivity;
        if (activity != null) activity.runOnUiThread(activity::finish);
    }

    /**
     * Hides the rear window, suspends its renderer and moves its task to the
     * back so the camera can use the display.
     */
    static void yieldToCamera() {
        // yieldedSession is set even when no window exists, so isShowingOnDisplay reports false
        // right away.
        String capturedSession = requestedSession;
        yieldedSession = capturedSession;
        RearLyricsActivity activity = shownActivity;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.destroyed || activity.exitRequested
                || !isCurrentSession(capturedSession)
                || !RearDisplayPolicy.matching(capturedSession, activity.session)) return;
            // Set before syncRendererState so shouldRunRenderer fails and the page is paused; a
            // failure of moveTaskToBack is only recorded.
            activity.yieldingToCamera = true;
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (activity.root != null) activity.root.setVisibility(View.INVISIBLE);
            activity.syncRendererState("camera-yield", false);
            if (activity.renderer != null) activity.renderer.setVisibility(View.INVISIBLE);
            try {
                activity.moveTaskToBack(true);
            } catch (RuntimeException failure) {
                activity.record("camera-yield",
                    failure.getClass().getSimpleName());
            }
        });
    }

    /** Ends a camera yield and shows the rear window again when it may present. */
    static void resumeFromCamera() {
        RearLyricsActivity activity = shownActivity;
        // With no shown instance, or when the coordinator can't present, the yield marker stays
        // set and the window stays hidden.
        if (activity == null || !RearLyricsCoordinator.get(activity).canPresent()) return;
        String capturedSession = activity.session;
        yieldedSession = "";
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.destroyed || activity.exitRequested
                || !isCurrentSession(capturedSession)
                || !RearDisplayPolicy.matching(capturedSession, activity.session)
                || !RearLyricsCoordinator.get(activity).canPresent()
                || !activity.yieldingToCamera) return;
            // Cleared before the sync and viewport pass, because the policy and updateViewport
            // both refuse to render while yielding.
            activity.yieldingToCamera = false;
            if (activity.root != null) activity.root.setVisibility(View.VISIBLE);
            if (activity.renderer != null) {
                activity.renderer.setVisibility(View.VISIBLE);
                activity.syncRendererState("camera-return", true);
            }
            activity.updateViewport();
            activity.reportWindow();
            activity.record("camera-yield-ended",
                "rear display returned to Tingyu, display=" + activity.currentDisplayId());
        });
    }

    /**
     * Falls back to the default display when the decor view is not attached yet, and returns -1
     * only if neither gives a display.
     */
    private int currentDisplayId() {
        Display display = getWindow().getDecorView().getDisplay();
        if (display == null) display = getWindowManager().getDefaultDisplay();
        return display == null ? -1 : display.getDisplayId();
    }

    /**
     * Only the shown instance with a current session publishes; metrics are captured only on the
     * requested display, and a missing renderer reports 0x0. Each call replaces the snapshot with
     * a new immutable object, so readers never see a partly updated state.
     */
    private void reportWindow() {
        if (shownActivity != this || !isCurrentSession(session)) return;
        if (renderer != null && currentDisplayId() == requestedDisplay) {
            RearLyricsViewportMetrics.capture(renderer);
        }
        lastWindowState = new WindowState(session, currentDisplayId(), getTaskId(), visible,
            drewFrame, renderer == null ? 0 : renderer.getWidth(),
            renderer == null ? 0 : renderer.getHeight());
    }

    /**
     * Immutable snapshot of one window report; session lets readers drop snapshots from older
     * launches.
     */
    static final class WindowState {
        final String session;
        final int displayId;
        final int taskId;
        final boolean visible;
        final boolean drawn;
        final int width;
        final int height;

        WindowState(String session, int displayId, int taskId, boolean visible,
                    boolean drawn, int width, int height) {
            this.session = session;
            this.displayId = displayId;
            this.taskId = taskId;
            this.visible = visible;
            this.drawn = drawn;
            this.width = width;
            this.height = height;
        }

        /**
         * Log form, with drawn shown as rendered and the renderer size as the safe viewport.
         */
        @Override public String toString() {
            return "display=" + displayId + ", task=" + taskId
                + ", visible=" + visible + ", rendered=" + drawn
                + ", safe viewport=" + width + "x" + height;
        }
    }
}
