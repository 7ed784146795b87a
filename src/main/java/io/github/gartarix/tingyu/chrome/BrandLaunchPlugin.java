/*
 * A Capacitor plugin that builds a BrandLaunchState when it loads and hands it to MainActivity.
 * The state is marked first-launch only for the first plugin load in the process, and reduced when
 * animations are switched off. The plugin also registers Endpoint on the WebView so page script
 * can read the launch config and report readiness. Any state changes that page calls cause are
 * posted to the UI thread.
 */
package io.github.gartarix.tingyu.chrome;

import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import io.github.gartarix.tingyu.MainActivity;
import io.github.gartarix.tingyu.diagnostics.StartupGuard;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@CapacitorPlugin(name = "BrandLaunch")
public class BrandLaunchPlugin extends Plugin {
    /**
     * Static, so it is shared by all plugin instances in the process: only the first load gets
     * false back and passes true to BrandLaunchState.
     */
    private static final AtomicBoolean processEntered = new AtomicBoolean();
    /**
     * Per instance: the first config() call from the page gets false, and every later call counts
     * as repeated.
     */
    private final AtomicBoolean documentEntered = new AtomicBoolean();
    private BrandLaunchState state;
    private boolean nativePage;

    @Override
    public void load() {
        nativePage = !StartupGuard.skipOptional();
        state = new BrandLaunchState(!processEntered.getAndSet(true));
        // An animator duration scale of exactly 0 counts as reduced motion; 1 is used when the
        // setting is missing.
        state.setReduced(Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f);
        ((MainActivity) getActivity()).setBrandLaunch(state);
        getBridge().getWebView().addJavascriptInterface(new Endpoint(), "TingyuLaunch");
    }

    // 以 TingyuLaunch 暴露给页面；同一文档再次请求配置时不再显示启动动画。
    public final class Endpoint {
        @JavascriptInterface
        public String config() {
            final boolean repeated = documentEntered.getAndSet(true);
            // JavascriptInterface methods are not called on the UI thread, so the state change is
            // posted there; show is already false for repeated calls.
            if (repeated) getActivity().runOnUiThread(() -> state.setActive(false));
            try {
                return new JSONObject()
                    .put("show", !repeated && state.getActive())
                    .put("native", nativePage)
                    .put("style", InterfaceAppearance.style(getContext()))
                    .put("mode", InterfaceAppearance.mode(getContext()))
                    .put("light", InterfaceAppearance.light(getContext()))
                    .put("reduced", state.getReduced())
                    .toString();
            } catch (Exception error) { return "{}"; }
        }

        @JavascriptInterface
        public void ready() {
            getActivity().runOnUiThread(() -> state.setReactReady(true));
        }
    }
}
