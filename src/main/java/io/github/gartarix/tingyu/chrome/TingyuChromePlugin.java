/*
 * Bridges the web layer to a native Compose chrome host through a Capacitor plugin registered as
 * "TingyuChrome". Each JavaScript call is moved onto the UI thread and forwarded to one cached
 * ComposeChromeHost. Results come back either at once or later through a callback the host
 * invokes, which resolves the pending call. Native interactions travel the other way as "action",
 * "pageAction", "panelAction" and "stageLayout" events. Calls that go through host() obtain the
 * host when none is cached, while calls that test the field directly do nothing, or report
 * accepted false, until some earlier call has obtained it.
 */
package io.github.gartarix.tingyu.chrome;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import io.github.gartarix.tingyu.MainActivity;

import kotlin.Unit;

import org.json.JSONObject;

@CapacitorPlugin(name = "TingyuChrome")
public class TingyuChromePlugin extends Plugin {
    /**
     * Cached host: filled lazily by host(), read directly by the calls that must not create one,
     * and cleared in handleOnDestroy.
     */
    private ComposeChromeHost host;

    /**
     * Adds timing fields to an outgoing event and records gesture marks. It returns untouched
     * unless navigation timing is enabled or debug logging is on for the "TingyuNavigation" tag.
     * Because it mutates the event before notifyListeners runs, JavaScript receives
     * nativeDispatchedAt and nativeGestureId only in those cases.
     */
    private static void traceDispatch(JSObject event) {
        if (!NavigationTiming.enabled() && !Log.isLoggable("TingyuNavigation", Log.DEBUG)) return;
        event.put("nativeDispatchedAt", NavigationTiming.epochNow());
        event.put("nativeGestureId", NavigationTiming.gestureId());
        // The gesture name comes from the action: "interactionStart" gives compose-press,
        // "interactionEnd" gives compose-release, and any other action, including a missing one,
        // gives compose-click.
        String gesture = "interactionStart".equals(event.optString("action")) ? "compose-press" :
            "interactionEnd".equals(event.optString("action")) ? "compose-release" : "compose-click";
        NavigationTiming.markGesture(gesture, -1.0);
        NavigationTiming.markGesture("native-action-dispatch", -1.0);
        Log.d("TingyuNavigation", "native-dispatch at=" + System.currentTimeMillis());
    }

    /**
     * Resolves the host in a fixed order: the cached field, then the MainActivity's native shell,
     * then a new host wrapped around the bridge's WebView. The listeners below are reassigned on
     * every call, so each use re-binds callbacks to this plugin instance. That includes a shell
     * the activity created before this plugin existed.
     */
    private ComposeChromeHost host() {
        if (host == null && getActivity() instanceof MainActivity activity) host = activity.getNativeShell();
        if (host == null)
            host = new ComposeChromeHost(getBridge().getWebView(), (id, session, action, value) -> {
            var event = new JSObject();
            event.put("id", id);
            event.put("session", session);
            event.put("action", action);
            event.put("value", value);
            traceDispatch(event);
            notifyListeners("action", event);
        });
        // Replaces any action listener already on the host, so interactions are delivered through
        // this plugin's notifyListeners.
        host.setListener((id, session, action, value) -> {
            var event = new JSObject();
            event.put("id", id);
            event.put("session", session);
            event.put("action", action);
            event.put("value", value);
            traceDispatch(event);
            notifyListeners("action", event);
        });
        host.setPageListener((id, session, key, action, path, value) -> {
            var event = new JSObject();
            event.put("id", id);
            event.put("session", session);
            event.put("key", key);
            event.put("action", action);
            // The page path is sent under the "text" key, not "path"; web listeners must read
            // "text".
            event.put("text", path);
            event.put("value", value);
            traceDispatch(event);
            notifyListeners("pageAction", event);
        });
        // The layout object is converted as it is. A conversion failure drops that one event
        // rather than throwing back into the host. The Kotlin function type requires Unit as the
        // return value.
        host.setStageLayoutListener(layout -> {
            try {
                notifyListeners("stageLayout", JSObject.fromJSONObject(layout));
            } catch (Exception ignored) {
            }
            return kotlin.Unit.INSTANCE;
        });
        host.setPanelListener((id, session, key, action, choice, value) -> {
            var event = new JSObject();
            event.put("id", id);
            event.put("session", session);
            event.put("key", key);
            event.put("action", action);
            // The panel choice also travels under "text", which keeps the field layout of
            // "pageAction" and "panelAction" events the same.
            event.put("text", choice);
            event.put("value", value);
            traceDispatch(event);
            notifyListeners("panelAction", event);
        });
        return host;
    }

    private kotlin.Unit emitGraphicsMark() {
        try {
            notifyListeners("graphicsMark", JSObject.fromJSONObject(host.graphicsSnapshot()).put("at", System.currentTimeMillis()));
        } catch (Exception ignored) {
        }
        return kotlin.Unit.INSTANCE;
    }

    /**
     * The call only reconfigures diagnostics when "enabled" is present in the payload; without it,
     * it just returns the current snapshot. Sampling is restarted after every reconfiguration,
     * including when enabled is false. A snapshot that cannot be converted is rejected with a
     * user-facing message.
     */
    @PluginMethod
    public void navigationDiagnostics(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (call.getData().has("enabled")) {
                NavigationTiming.configure(getContext(), call.getBoolean("enabled", false));
                NavigationTiming.startSampling(getActivity());
            }
            try {
                call.resolve(JSObject.fromJSONObject(NavigationTiming.snapshot()));
            } catch (Exception e) {
                call.reject("启动诊断读取失败", e);
            }
        });
    }

    /**
     * With neither mode nor style given, this is a pure read. When only one is given, the other is
     * filled from its current stored value, so it stays unchanged. The resolved state is read
     * after setAppearance, so it reflects the new values.
     */
    @PluginMethod
    public void appearance(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                var mode = call.getString("mode");
                var style = call.getString("style");
                if (mode != null || style != null) {
                    host().setAppearance(mode == null ? InterfaceAppearance.mode(getContext()) : mode,
                        style == null ? InterfaceAppearance.style(getContext()) : style);
                }
                call.resolve(appearanceState());
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    /**
     * Reports the stored mode and style together with the system's light setting and the effective
     * light flag, all read fresh from InterfaceAppearance.
     */
    private JSObject appearanceState() {
        return new JSObject()
            .put("mode", InterfaceAppearance.mode(getContext()))
            .put("style", InterfaceAppearance.style(getContext()))
            .put("systemLight", InterfaceAppearance.systemLight(getContext()))
            .put("light", InterfaceAppearance.light(getContext()));
    }

    /**
     * Web listeners are told of the new appearance state first, then the activity's system bars
     * are re-styled for the new configuration.
     */
    @Override
    protected void handleOnConfigurationChanged(Configuration config) {
        notifyListeners("appearanceChanged", appearanceState());
        InterfaceAppearance.applyBars(getActivity());
    }

    @PluginMethod
    public void probe(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                call.resolve(JSObject.fromJSONObject(host().status()));
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    /**
     * In this plugin this always rejects with a fixed message and never touches the host.
     */
    @PluginMethod
    public void graphicsProbe(PluginCall call) {
        call.reject("Graphics diagnostic build required");
    }

    private void resolveGraphicsProbe(PluginCall call) {
        try {
            call.resolve(JSObject.fromJSONObject(host().graphicsSnapshot()).put("at", System.currentTimeMillis()));
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    /**
     * Like graphicsProbe, this always rejects and changes no host state.
     */
    @PluginMethod
    public void graphicsConfigure(PluginCall call) {
        call.reject("Graphics diagnostic build required");
    }

    private void applyGraphicsConfigure(PluginCall call) {
        try {
            if (!host().graphicsConfigure(call.getString("mode", "")))
                throw new IllegalStateException("Saving experiment failed");
            call.resolve(new JSObject().put("saved", true));
            new Handler(Looper.getMainLooper()).postDelayed(() -> getActivity().recreate(), 300);
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    /**
     * The payload is parsed on the calling thread before the UI hop. A malformed payload is
     * therefore rejected without touching the host, and the UI thread only sees an already
     * prepared surface.
     */
    @PluginMethod
    public void update(PluginCall call) {
        PreparedChromeSurface surface;
        try {
            surface = PreparedChromeSurface.parse(call.getData());
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                ComposeChromeHost native_ = host();
                // The call stays pending until the host invokes this callback with its probe JSON.
                // A conversion error rejects it there, while the outer catch handles a throw
                // during host() or update itself.
                native_.update(surface, probe -> {
                    try {
                        call.resolve(JSObject.fromJSONObject(probe));
                    } catch (Exception e) {
                        call.reject(e.getMessage(), e);
                    }
                    return kotlin.Unit.INSTANCE;
                });
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    /**
     * Does not create a host: with none cached the clock data is dropped, yet the call still
     * resolves.
     */
    @PluginMethod
    public void clock(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (host != null) host.clock(call.getData());
            call.resolve();
        });
    }

    @PluginMethod
    public void openMinimalQueue(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                if (host != null) host.openNativeQueue();
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    /**
     * The payload is captured before the UI hop. "accepted" is false both when no host exists yet
     * and when the host declines the queue.
     */
    @PluginMethod
    public void minimalQueue(PluginCall call) {
        JSONObject queue = call.getData();
        getActivity().runOnUiThread(() -> {
            try {
                call.resolve(new JSObject().put("accepted",
                    host != null && host.minimalQueue(queue)));
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    @PluginMethod
    public void minimalQueueCurrent(PluginCall call) {
        JSONObject current = call.getData();
        getActivity().runOnUiThread(() -> {
            try {
                if (host != null) host.minimalQueueCurrent(current);
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    @PluginMethod
    public void minimalTools(PluginCall call) {
        JSONObject tools = call.getData();
        getActivity().runOnUiThread(() -> {
            try {
                call.resolve(new JSObject().put("accepted",
                    host != null && host.minimalTools(tools)));
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    /**
     * Page defaults to 1 when absent; like the other minimal calls, nothing opens if no host
     * exists yet.
     */
    @PluginMethod
    public void openMinimalTools(PluginCall call) {
        int page = call.getInt("page", 1);
        getActivity().runOnUiThread(() -> {
            try {
                if (host != null) host.openNativeTools(page);
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    /**
     * Unlike the minimal calls, this goes through host() and so creates a host if needed. A false
     * return becomes a rejection with a retry message, and a throw becomes a different rejection.
     */
    @PluginMethod
    public void openSleepTimer(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                if (!host().openSleepTimer()) {
                    call.reject("原生定时面板暂不可用，请稍后重试");
                    return;
                }
                call.resolve(new JSObject().put("accepted", true));
            } catch (Exception e) {
                call.reject("无法打开原生定时面板", e);
            }
        });
    }

    @PluginMethod
    public void minimalPlayerFrame(PluginCall call) {
        JSONObject frame = call.getData();
        getActivity().runOnUiThread(() -> {
            try {
                call.resolve(new JSObject().put("accepted",
                    host != null && host.minimalFrame(frame)));
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    /**
     * A missing session becomes the empty string, and that empty id is passed on to the host.
     */
    @PluginMethod
    public void minimalPlayerRelease(PluginCall call) {
        var id = call.getString("session", "");
        getActivity().runOnUiThread(() -> {
            try {
                if (host != null) host.minimalRelease(id);
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    /**
     * Two timing marks are recorded. "page-packet-parse" covers parsing alone, while
     * "page-ui-dispatch" also starts at parseStarted, so it covers parsing plus the wait for the
     * UI thread. Example: parse from 100 to 104 ms and UI run at 110 ms give 4 and 10 ms.
     */
    @PluginMethod
    public void pageUpdate(PluginCall call) {
        var parseStarted = SystemClock.elapsedRealtime();
        PreparedNativePage page;
        try {
            page = PreparedNativePage.parse(call.getData());
            NavigationTiming.mark("page-packet-parse", SystemClock.elapsedRealtime() - parseStarted);
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
            return;
        }
        var dispatchStarted = parseStarted;
        getActivity().runOnUiThread(() -> {
            NavigationTiming.mark("page-ui-dispatch", SystemClock.elapsedRealtime() - dispatchStarted);
            try {
                host().pageUpdate(page, probe -> {
                    try {
                        call.resolve(JSObject.fromJSONObject(probe));
                    } catch (Exception e) {
                        call.reject(e.getMessage(), e);
                    }
                    return kotlin.Unit.INSTANCE;
                });
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    @PluginMethod
    public void pageRemove(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (host != null) host.pageRemove(call.getString("id", ""), call.getString("session", ""));
            call.resolve();
        });
    }

    /**
     * Same parse-then-dispatch pattern as pageUpdate, but only the parse time is marked. The call
     * resolves when the host hands back its probe.
     */
    @PluginMethod
    public void panelUpdate(PluginCall call) {
        var parseStarted = SystemClock.elapsedRealtime();
        PreparedTyPanel panel;
        try {
            panel = PreparedTyPanel.parse(call.getData());
            NavigationTiming.mark("panel-packet-parse", SystemClock.elapsedRealtime() - parseStarted);
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                host().panelUpdate(panel, probe -> {
                    try {
                        call.resolve(JSObject.fromJSONObject(probe));
                    } catch (Exception failure) {
                        call.reject(failure.getMessage(), failure);
                    }
                    return kotlin.Unit.INSTANCE;
                });
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    /**
     * Missing id or session become empty strings. Nothing is removed, and the call still resolves,
     * when no host is cached.
     */
    @PluginMethod
    public void panelRemove(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (host != null) host.panelRemove(call.getString("id", ""), call.getString("session", ""));
            call.resolve();
        });
    }

    /**
     * Resolves only when the host invokes the completion callback, so the web side can await the
     * applied shell state.
     */
    @PluginMethod
    public void shell(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                host().shell(call.getData(), () -> {
                    call.resolve();
                    return kotlin.Unit.INSTANCE;
                });
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    @PluginMethod
    public void getStageLayout(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                call.resolve(JSObject.fromJSONObject(host().stageLayoutSnapshot()));
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    /**
     * Creates the host if needed and resolves once the host reports the collapse finished.
     */
    @PluginMethod
    public void collapseStage(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                host().collapseStage(() -> {
                    call.resolve();
                    return kotlin.Unit.INSTANCE;
                });
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        });
    }

    /**
     * Like pageRemove and panelRemove, this never creates a host and always resolves.
     */
    @PluginMethod
    public void remove(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (host != null) host.remove(call.getString("id", ""), call.getString("session", ""));
            call.resolve();
        });
    }

    /**
     * Lifecycle forwarding applies only to a host that already exists; pausing before any call
     * creates nothing.
     */
    @Override
    protected void handleOnPause() {
        if (host != null) host.suspend();
    }

    @Override
    protected void handleOnResume() {
        if (host != null) host.resume();
    }

    /**
     * Clearing the field after destroy makes the next host() call obtain a fresh host and re-bind
     * all listeners, instead of reusing the destroyed one.
     */
    @Override
    protected void handleOnDestroy() {
        if (host != null) host.destroy();
        host = null;
    }
}
