/*
 * Hosts the Capacitor bridge and adds native startup, back handling, layout and recovery around
 * it. onCreate first asks StartupGuard whether to redirect to SafeModeActivity. Otherwise it
 * installs diagnostics, clears stale WebView caches and registers plugins before super.onCreate
 * builds the bridge. After that it routes GET requests for shared artwork from both the page and
 * its service worker, optionally attaches a native shell, and tunes the WebView. One lazily built
 * StageOrientation is shared by the key, back-dispatcher, lifecycle and renderer-guard paths.
 * Static counters let the renderer guard limit how many times recreate() runs in a row, and the
 * lifecycle callbacks forward to the orientation, the shell, a page visibility flag and throttled
 * diagnostics.
 */
package io.github.gartarix.tingyu;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSObject;
import com.getcapacitor.WebViewListener;

import io.github.gartarix.tingyu.chrome.BootSurfaceTint;
import io.github.gartarix.tingyu.chrome.BrandLaunchPlugin;
import io.github.gartarix.tingyu.chrome.BrandLaunchState;
import io.github.gartarix.tingyu.chrome.ComposeChromeHost;
import io.github.gartarix.tingyu.chrome.InterfaceAppearance;
import io.github.gartarix.tingyu.chrome.LaunchSurface;
import io.github.gartarix.tingyu.chrome.NavigationTiming;
import io.github.gartarix.tingyu.chrome.TingyuChromePlugin;
import io.github.gartarix.tingyu.coloros.FoliaColorOsLyricsPlugin;
import io.github.gartarix.tingyu.glass.TingyuGlassPlugin;
import io.github.gartarix.tingyu.diagnostics.DiagnosticBootstrap;
import io.github.gartarix.tingyu.diagnostics.DiagnosticLog;
import io.github.gartarix.tingyu.diagnostics.StartupGuard;
import io.github.gartarix.tingyu.playback.PlaybackDiagnostics;
import io.github.gartarix.tingyu.playback.PlaybackLifecycle;
import io.github.gartarix.tingyu.playback.SharedArtworkAccess;
import io.github.gartarix.tingyu.playback.TingyuPlaybackPlugin;

import java.io.File;

public class MainActivity extends BridgeActivity {
  // Persisted between launches.
  private static final String WEBVIEW_UPDATE_PREFS = "folia_webview_update";
  /**
   * Holds the package lastUpdateTime at which the caches were last cleared; a missing entry reads
   * as -1, so the first launch always clears.
   */
  private static final String WEBVIEW_UPDATE_KEY = "last_cleared_update_time";
  /**
   * Sliding window: a renderer death more than 60,000 ms after the previous one starts the count
   * again from one.
   */
  private static final long RENDERER_RECOVERY_WINDOW_MS = 60_000L;
  /**
   * Example: deaths at 0 s, 20 s, 40 s and 55 s push the count to 1, 2, 3, 4, and the fourth (4 >
   * 3) finishes the activity instead of recreating it.
   */
  private static final int MAX_BACK_TO_BACK_RENDERER_RECOVERIES = 3;
  /**
   * Null until getStageOrientation first runs; onDestroy reads the field directly so that it does
   * not build an instance just to reset it.
   */
  private StageOrientation stageOrientation;
  private BrandLaunchState brandLaunch;
  private ComposeChromeHost nativeShell;
  /**
   * Only the value "webview-init" is checked, once the WebView has been obtained in onCreate; a
   * match throws.
   */
  private String pendingStartupFault;
  /// API 33+ back-dispatcher callback forwarding back to stage orientation
  /// while the stage is landscape.
  private android.window.OnBackInvokedCallback stageBackCallback;
  /**
   * True only while a safe-mode redirect runs super.onCreate, so load() skips loading the bridge
   * for an activity that is about to finish.
   */
  private boolean enteringSafeMode = false;
  /**
   * Static so the value survives recreate(), which builds a new activity instance; it holds the
   * elapsedRealtime of the last recovery.
   */
  private static long lastWebViewRecoveryAt = 0L;
  /**
   * rendererRecoveries counts deaths in the current window; lastUserLeaveRecordAt throttles
   * user-leave logging to one record per 3,000 ms.
   */
  private static int rendererRecoveries = 0;  private long lastUserLeaveRecordAt = 0L;
  private long lastTrimMemoryRecordAt = 0L;
  /**
   * Integer.MIN_VALUE means nothing has been recorded yet, so the first qualifying trim level can
   * never be coalesced as a repeat.
   */
  private int lastTrimMemoryLevel = Integer.MIN_VALUE;

  /// Register/unregister the API 33+ overlay-priority back callback as
  /// landscape enters/leaves, so system back exits landscape instead of
  /// reaching the app's other back handling.
  @SuppressWarnings("deprecation")
  private void syncStageBackCallback(boolean landscape) {
    // Below API 33 nothing is registered here; back then reaches onBackPressed or the
    // OnBackPressedDispatcher callback instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    // The null check keeps at most one callback registered, so repeated landscape=true
    // notifications add no duplicates.
    if (landscape && stageBackCallback == null) {
      stageBackCallback = () -> getStageOrientation().handleBack();
      // PRIORITY_OVERLAY puts this callback ahead of default-priority ones, so it runs before the
      // dispatcher callback added in onCreate.
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          android.window.OnBackInvokedDispatcher.PRIORITY_OVERLAY,
          stageBackCallback);
    } else if (!landscape && stageBackCallback != null) {
      getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(stageBackCallback);
      // Clearing the field lets the next entry into landscape register a fresh callback.
      stageBackCallback = null;
    }
  }

  // Hardware back key: consumed while the stage overrides phone fit.
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Both the down and the up event are consumed, so neither reaches super, and only a
    // non-canceled up calls handleBack, giving one call per press.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && getStageOrientation().overridesPhoneFit()) {
      if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
        getStageOrientation().handleBack();
      }
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onBackPressed() {
    // Platform back runs only when handleBack returns false.
    if (!getStageOrientation().handleBack()) super.onBackPressed();
  }

  StageOrientation getStageOrientation() {
    if (stageOrientation == null) {
      // The handler is on the main looper, so scheduled runnables run on the UI thread and cancel
      // can remove them by identity.
      Handler handler = new Handler(Looper.getMainLooper());
      stageOrientation = new StageOrientation(
          new StageOrientation.Host() {
            @Override public int requestedOrientation() { return MainActivity.this.getRequestedOrientation(); }
            @Override public int preferredOrientation() { return PhoneLayoutOrientation.requestedOrientation(MainActivity.this); }
            // Derived from the live configuration: a landscape configuration maps to
            // SENSOR_LANDSCAPE and anything else to SENSOR_PORTRAIT.
            @Override public int poseOrientation() { return isLandscape() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT; }
            @Override public boolean isLandscape() {
              return MainActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            }
            @Override public void requestOrientation(int orientation) { MainActivity.this.setRequestedOrientation(orientation); }
            @Override public void requestLandscape() { MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); }
            @Override public void schedule(Runnable runnable, long delayMillis) { handler.postDelayed(runnable, delayMillis); }
            @Override public void cancel(Runnable runnable) { handler.removeCallbacks(runnable); }
            // Each state change keeps the API 33 back callback in step with state.landscape and
            // forwards the state to the web side.
            @Override public void changed(StageOrientation.State state) {
              syncStageBackCallback(state.landscape);
              FoliaNativePlugin.emitStageOrientation(state);
            }
          });
    }
    return stageOrientation;
  }

  @Override
  protected void load() {
    // Skipping super.load() keeps the web app from starting during the safe-mode redirect.
    if (enteringSafeMode) return;
    super.load();
  }

  public void setBrandLaunch(BrandLaunchState launch) { brandLaunch = launch; }
  public BrandLaunchState getBrandLaunch() { return brandLaunch; }
  public ComposeChromeHost getNativeShell() { return nativeShell; }

  /// Navigation-latency instrumentation: when enabled, stamp touch-down
  /// delivery delay and record how long the dispatch takes.
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Only ACTION_DOWN is timed; for example, an event stamped 1000 ms and handled at 1012 ms
    // reports a 12 ms delivery delay. The finally block records the dispatch duration even if
    // dispatch throws.
    boolean on = NavigationTiming.enabled()
        && event.getActionMasked() == MotionEvent.ACTION_DOWN;
    long t0 = on ? android.os.SystemClock.uptimeMillis() : 0;
    if (on) NavigationTiming.beginTouch(t0 - event.getEventTime());
    try {
      return super.dispatchTouchEvent(event);
    } finally {
      if (on) NavigationTiming.markGesture(
          "touch-dispatch-return", android.os.SystemClock.uptimeMillis() - t0);
    }
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onCreate(Bundle savedInstanceState) {
    StartupGuard.noteEntry("main");
    StartupGuard.confirmMainLaunch();
    // The tingyu.fromSafeMode extra skips this check, so an activity started from safe mode cannot
    // bounce straight back into it.
    if (!getIntent().getBooleanExtra("tingyu.fromSafeMode", false)
        && StartupGuard.shouldEnterSafeMode(this)) {
      try {
        enteringSafeMode = true;
        // super.onCreate still runs, because an Activity must call it; load() is suppressed by
        // enteringSafeMode.
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SafeModeActivity.class));
        finish();
        return;
      } catch (Throwable fault) {
        // On failure the flag is reset and startup continues down the normal path below.
        enteringSafeMode = false;
        CrashDiagnostics.recordText(getApplicationContext(), "startup-guard",
            "main", "safe-mode-open-failed", String.valueOf(fault),
            "SafeModeActivity start failed");
      }
    }
    DiagnosticBootstrap.install(getApplicationContext(), "activity-create");
    injectStartupFaultIfRequested(getIntent());
    NavigationTiming.initialize(this);
    CrashDiagnostics.install(getApplicationContext());
    PlaybackDiagnostics.initialize(getApplicationContext());
    PlaybackLifecycle.noteActivity("create", true);
    // Runs before super.onCreate, so the WebView created there does not read the cleared caches.
    clearWebViewCachesAfterAppUpdate();
    if (LspRearBridge.selected(this)) LspRearBridge.request(this);

    // When true, TingyuChromePlugin is not registered and no native shell is built, so nativeShell
    // stays null and every later use checks for null.
    boolean compatibilityStartup = StartupGuard.skipOptional();
    // Register plugins before super.onCreate, which loads the bridge.
    registerPlugin(BrandLaunchPlugin.class);
    registerPlugin(FoliaNativePlugin.class);
    registerPlugin(TingyuPlaybackPlugin.class);
    if (!compatibilityStartup) registerPlugin(TingyuChromePlugin.class);
    registerPlugin(FoliaColorOsLyricsPlugin.class);
    registerPlugin(TingyuGlassPlugin.class);
    // Paint the window background before the theme and Capacitor mount.
    getWindow().setBackgroundDrawable(
        new ColorDrawable(LaunchSurface.INSTANCE.color(
            InterfaceAppearance.light(this), InterfaceAppearance.style(this))));
    BootSurfaceTint.arm();

    Log.i("TingyuEntry", "activity-create restored=" + (savedInstanceState != null));
    // The app color is selected before Capacitor/WebView initialization.
    setTheme(InterfaceAppearance.launchTheme(this));
    // Creates the bridge and WebView; every getBridge() call below depends on this having run.
    super.onCreate(savedInstanceState);
    NavigationTiming.mark("activity-create-capacitor-ready");
    CrashDiagnostics.recordText(getApplicationContext(), "activity-lifecycle", "main",
        "create", "restoredState=" + (savedInstanceState != null), "onCreate");
    DiagnosticLog.install(getApplicationContext());
    try {
      org.json.JSONObject details = new org.json.JSONObject();
      details.put("restored", savedInstanceState != null);
      details.put("sdk", android.os.Build.VERSION.SDK_INT);
      DiagnosticLog.event("lifecycle", "info", "activity-create", details);
    } catch (Exception ignored) {}
    // Must follow super.onCreate because it adds a listener to the bridge.
    installWebViewRendererGuard();
    getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
      @Override
      public android.webkit.WebResourceResponse shouldInterceptRequest(
          android.webkit.WebView view,
          android.webkit.WebResourceRequest request) {
        // Only GET requests are offered to SharedArtworkAccess; a null result or any other method
        // falls through to Capacitor's default handling.
        android.webkit.WebResourceResponse shared = "GET".equals(request.getMethod())
            ? SharedArtworkAccess.intercept(MainActivity.this.getApplicationContext(),
                request.getUrl().toString())
            : null;
        if (shared != null) return shared;
        return super.shouldInterceptRequest(view, request);
      }
    });
    // Service worker fetches do not flow through the WebViewClient; serve
    // shared artwork here, otherwise defer to Capacitor's local server.
    try {
      // Any Throwable here is swallowed so onCreate continues; service-worker requests then keep
      // the platform's default handling.
      android.webkit.ServiceWorkerController.getInstance()
          .setServiceWorkerClient(new android.webkit.ServiceWorkerClient() {
        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(
            android.webkit.WebResourceRequest request) {
          android.webkit.WebResourceResponse shared = "GET".equals(request.getMethod())
              ? SharedArtworkAccess.intercept(MainActivity.this.getApplicationContext(),
                  request.getUrl().toString())
              : null;
          if (shared != null) return shared;
          return getBridge().getLocalServer().shouldInterceptRequest(request);
        }
      });
    } catch (Throwable ignored) {
    }

    WebView webView = getBridge().getWebView();
    NavigationTiming.mark("webview-available");
    DiagnosticBootstrap.stage("webview-init");
    // The stage marker is recorded before the throw, so diagnostics show where startup stopped.
    if ("webview-init".equals(pendingStartupFault)) {
      throw new IllegalStateException("Injected startup fault at webview-init (debug build)");
    }
    if (!compatibilityStartup) {
      // Create and attach the cached native shell right after Capacitor creation.
      nativeShell = new ComposeChromeHost(
          webView,
          (stage, code, type, message) -> {
            /* Failures are ignored here; keep the bridge alive. */
          });
      // bootstrap runs right after construction, before the WebView settings below are changed.
      nativeShell.bootstrap();
      NavigationTiming.mark("cached-shell-attached");
      DiagnosticBootstrap.stage("native-shell");
    }

    WebSettings settings = webView.getSettings();
    // Allows media to start without a user gesture, and lets an https page load http subresources.
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        // With waivedWhenNotVisible false, the renderer keeps IMPORTANT priority while hidden;
        // this is API 26+ only and any error is ignored.
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
      } catch (Throwable ignored) {}
    }

    // Back: the stage orientation gets the first chance; otherwise the web
    // is asked to handle it, and if nobody does the task moves to background.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        if (getStageOrientation().handleBack()) return;
        // compose is true when the native shell needs the web to handle back.
        boolean compose = nativeShell != null && nativeShell.requiresWebBack();
        // If the web reports back as handled, stop; when compose is true, back is consumed even if
        // unhandled, so the task stays in front.
        if (FoliaNativePlugin.emitBackPressed(compose)) return;
        if (compose) return;
        CrashDiagnostics.recordText(getApplicationContext(), "activity-lifecycle",
            "main", "back-background", "Back listener unavailable; moving task to background",
            "OnBackPressedCallback");
        // Moves the task behind others instead of finishing the activity, so the bridge and page
        // stay alive.
        moveTaskToBack(true);
      }
    });
    PhoneLayoutOrientation.apply(this);
    PhoneFitCutout.apply(this);
    // Applied immediately and again at 500 and 1500 ms; restoreAdaptiveLayout also calls
    // PhoneFitCutout.apply, so the cutout is applied twice at each of those times.
    restoreAdaptiveLayout(webView);
    // Re-assert the layout once the app settles.
    webView.postDelayed(() -> restoreAdaptiveLayout(webView), 500);
    webView.postDelayed(() -> restoreAdaptiveLayout(webView), 1500);
    // Re-apply the cutout handling after the first frames.
    webView.postDelayed(() -> PhoneFitCutout.apply(this), 500);
    webView.postDelayed(() -> PhoneFitCutout.apply(this), 1500);
  }

  /// Clears the WebView's HTTP, service-worker and generic caches once per
  /// app update (lastUpdateTime change), so stale assets are not served.
  private void clearWebViewCachesAfterAppUpdate() {
    long lastUpdateTime;
    try {
      // lastUpdateTime changes on every install or update of the package.
      lastUpdateTime = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
    } catch (Exception ex) {
      CrashDiagnostics.recordText(getApplicationContext(), "webview-cache-cleanup",
          "main", "package-info-error", ex.getClass().getSimpleName() + ": " + ex.getMessage(),
          "Could not read lastUpdateTime");
      return;
    }
    SharedPreferences prefs = getSharedPreferences(WEBVIEW_UPDATE_PREFS, MODE_PRIVATE);
    // An equality test only, so any different value clears the caches, including one lower than
    // the stored value.
    if (prefs.getLong(WEBVIEW_UPDATE_KEY, -1L) == lastUpdateTime) return;
    // Recorded before deleting, so a partial deletion is not retried until the next update;
    // apply() writes asynchronously.
    prefs.edit().putLong(WEBVIEW_UPDATE_KEY, lastUpdateTime).apply();
    File webViewDataDir = new File(getDataDir(), "app_webview/Default");
    // Only these three subdirectories are deleted; other WebView data under Default is kept.
    for (String cache : new String[] {"HTTP Cache", "Service Worker", "Cache"}) {
      deleteQuietly(new File(webViewDataDir, cache));
    }
  }

  /**
   * Depth-first: children go first because File.delete fails on a non-empty directory. Every
   * result is ignored, and listFiles returns null for plain files.
   */
  private static void deleteQuietly(File path) {
    if (path == null || !path.exists()) return;
    File[] children = path.listFiles();
    if (children != null) for (File child : children) deleteQuietly(child);
    path.delete();
  }

  private void installWebViewRendererGuard() {
    getBridge().addWebViewListener(new WebViewListener() {
      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // A null detail is treated as a non-crash with priority -1.
        boolean didCrash = detail != null && detail.didCrash();
        int priority = detail == null ? -1 : detail.rendererPriorityAtExit();
        // Re-initialized before noting, as onStop and onDestroy also do.
        PlaybackDiagnostics.initialize(getApplicationContext());
        PlaybackLifecycle.noteRendererGone(didCrash);
        PlaybackDiagnostics.note("renderer-gone", new JSObject()
            .put("didCrash", didCrash)
            .put("priorityAtExit", priority)
            .put("jsSilentMs", PlaybackLifecycle.jsSilentMs()));
        CrashDiagnostics.recordText(getApplicationContext(), "webview-renderer-gone",
            "renderer", didCrash ? "renderer-crash" : "renderer-killed",
            "didCrash=" + didCrash + " priorityAtExit=" + priority,
            "Capacitor WebView renderer process ended");
        try {
          org.json.JSONObject rendererDetails = new org.json.JSONObject();
          rendererDetails.put("didCrash", didCrash);
          rendererDetails.put("priority", priority);
          DiagnosticLog.event("webview", "error", "renderer-gone", rendererDetails);
        } catch (Exception ignored) {}
        // A dead renderer cannot be repaired in place: recreate the activity.
        // Too many deaths within the recovery window finish the activity
        // instead of looping.
        long now = android.os.SystemClock.elapsedRealtime();
        runOnUiThread(() -> {
          // Nothing is done if the activity is already going away, so neither recreate nor finish
          // runs twice.
          if (isFinishing() || isDestroyed()) return;
          getStageOrientation().reset("renderer-reset", true);
          // Example: after a death at 55 s, the next death at 120 s is 65,000 ms later, so the
          // count resets and then becomes 1.
          if (now - lastWebViewRecoveryAt > RENDERER_RECOVERY_WINDOW_MS) {
            rendererRecoveries = 0;
          }
          lastWebViewRecoveryAt = now;
          rendererRecoveries += 1;
          if (rendererRecoveries > MAX_BACK_TO_BACK_RENDERER_RECOVERIES) {
            CrashDiagnostics.recordText(getApplicationContext(),
                "webview-renderer-gone", "renderer",
                "renderer-give-up",
                "rendererRecoveries=" + rendererRecoveries
                    + " windowMs=" + RENDERER_RECOVERY_WINDOW_MS,
                "finish after repeated renderer deaths");
            try {
              org.json.JSONObject giveUpDetails = new org.json.JSONObject();
              giveUpDetails.put("recoveries", rendererRecoveries);
              DiagnosticLog.event("webview", "fatal", "renderer-give-up", giveUpDetails);
            } catch (Exception ignored) {}
            finish();
            return;
          }
          // The dead WebView is destroyed before recreate() builds a new activity and bridge.
          if (view != null) view.destroy();
          CrashDiagnostics.recordText(getApplicationContext(), "webview-renderer-guard",
              "main", "recreate", "attempt=" + rendererRecoveries
                  + " didCrash=" + didCrash,
              "rebuilding activity after renderer death");
          recreate();
        });
        // The renderer death is handled here.
        return true;
      }
    });
  }

  private void updateStageActivity(boolean visible) {
    // Returns quietly before the bridge or its WebView exists.
    if (getBridge() == null || getBridge().getWebView() == null) return;
    // Sets a global flag and fires an event so page listeners can react; onResume passes true and
    // onStop passes false.
    getBridge().getWebView().evaluateJavascript(
        "window.__tingyuMainVisible="
            + visible
            + ";window.dispatchEvent(new Event('tingyu-main-stage-activity'))",
        null);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Orientation resumes first, then playback notes, the shell and the page flag.
    getStageOrientation().resume();
    PlaybackLifecycle.noteActivity("resume", true);
    if (nativeShell != null) nativeShell.resume();
    updateStageActivity(true);
    // Re-apply the layout once the activity is on screen and its insets
    // are measurable.
    if (getBridge() != null) {
      WebView webView = getBridge().getWebView();
      if (webView != null) {
        // Delayed 100 ms so that insets are measurable once the window is on screen.
        webView.postDelayed(() -> restoreAdaptiveLayout(webView), 100);
      }
    }
    // Re-evaluate the cutout with the live window.
    PhoneFitCutout.apply(this);
  }

  @Override
  protected void onUserLeaveHint() {
    long now = android.os.SystemClock.elapsedRealtime();
    // Example: a leave at 10,000 ms is logged, one at 11,500 ms only calls super, and one at
    // 13,000 ms is logged again.
    if (now - lastUserLeaveRecordAt < 3_000L) {
      super.onUserLeaveHint();
      return;
    }
    lastUserLeaveRecordAt = now;
    PlaybackDiagnostics.note("user-leave", new JSObject()
        .put("jsSilentMs", PlaybackLifecycle.jsSilentMs()));
    CrashDiagnostics.recordText(getApplicationContext(), "activity-lifecycle", "main",
        "user-leave", "User left the app (Home, Recents, or app switch)",
        "onUserLeaveHint");
    super.onUserLeaveHint();
  }

  @Override
  public void onStop() {
    getStageOrientation().stop();
    // isFinishing is false for configuration changes and plain backgrounding, so only a real exit
    // is noted as a user exit.
    if (isFinishing()) StartupGuard.noteUserExit();
    PlaybackDiagnostics.initialize(getApplicationContext());
    PlaybackLifecycle.noteActivity("stop", false);
    PlaybackDiagnostics.note("activity-stop", new JSObject()
        .put("finishing", isFinishing())
        .put("changingConfigurations", isChangingConfigurations()));
    // suspend here is the counterpart of resume in onResume.
    if (nativeShell != null) nativeShell.suspend();
    updateStageActivity(false);
    CrashDiagnostics.recordText(getApplicationContext(), "activity-lifecycle", "main", "stop",
        "isFinishing=" + isFinishing() + " changingConfigurations="
            + isChangingConfigurations(), "onStop");
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // Resets only an existing instance, with the same reset call the renderer guard uses.
    if (stageOrientation != null) stageOrientation.reset("destroy", true);
    NavigationTiming.destroy();
    PlaybackDiagnostics.initialize(getApplicationContext());
    PlaybackLifecycle.noteActivity("destroy", false);
    PlaybackDiagnostics.note("activity-destroy", new JSObject()
        .put("finishing", isFinishing())
        .put("changingConfigurations", isChangingConfigurations())
        .put("jsSilentMs", PlaybackLifecycle.jsSilentMs()));
    CrashDiagnostics.recordText(getApplicationContext(), "activity-lifecycle", "main", "destroy",
        "isFinishing=" + isFinishing() + " changingConfigurations="
            + isChangingConfigurations(), "onDestroy");
    // The bridge shuts down here; the native shell is released only afterwards.
    super.onDestroy();
    // Release the native shell after the bridge has shut down.
    if (nativeShell != null) {
      nativeShell.destroy();
      nativeShell = null;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Forwarded after super so the orientation reads the already-updated configuration.
    getStageOrientation().configurationChanged();
    if (getBridge() != null && getBridge().getWebView() != null) {
      WebView webView = getBridge().getWebView();
      // Re-measure insets and re-apply the adaptive layout for the new
      // window metrics.
      webView.post(() -> restoreAdaptiveLayout(webView));
    }
  }

  @Override
  public void onTrimMemory(int level) {
    long now = android.os.SystemClock.elapsedRealtime();
    // Levels below TRIM_MEMORY_RUNNING_LOW are dropped, and so is a repeat of the same level
    // within 10,000 ms; a new level is always recorded. super always runs.
    boolean coalesced = level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
        || (level == lastTrimMemoryLevel && now - lastTrimMemoryRecordAt < 10_000L);
    if (!coalesced) {
      lastTrimMemoryLevel = level;
      lastTrimMemoryRecordAt = now;
      PlaybackDiagnostics.note("memory-pressure", new JSObject()
          .put("level", level)
          .put("jsSilentMs", PlaybackLifecycle.jsSilentMs()));
      CrashDiagnostics.recordText(getApplicationContext(), "memory-pressure",
          "main", "trim-memory", "level=" + level, "onTrimMemory");
    }
    super.onTrimMemory(level);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (nativeShell != null) nativeShell.windowFocusChanged(hasFocus);
    if (hasFocus && getBridge() != null) {
      WebView webView = getBridge().getWebView();
      // Posts a redraw of the page once the window regains focus.
      if (webView != null) webView.post(webView::invalidate);
    }
  }

  private void restoreAdaptiveLayout(WebView webView) {
    PhoneFitCutout.apply(this);
    // If apply reports failure, setEnabled(false) turns the feature off, so later calls skip apply
    // and only re-apply the cutout.
    if (AdaptiveLayout.isEnabled(this) && !AdaptiveLayout.apply(this, webView, true)) {
      AdaptiveLayout.setEnabled(this, false);
    }
  }

  private void injectStartupFaultIfRequested(Intent intent) {
  }

}
