package io.github.gartarix.tingyu;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The page's bridge to the native jobs no other plugin starts; its static emitters notify the page. */
@CapacitorPlugin(name = "FoliaNative")
public class FoliaNativePlugin extends Plugin {
    private static volatile FoliaNativePlugin instance;

    @Override public void load() { instance = this; }

    @Override protected void handleOnDestroy() { if (instance == this) instance = null; }

    static void emitStageOrientation(StageOrientation.State state) {
        FoliaNativePlugin plugin = instance;
        if (plugin == null) return;
        JSObject event = new JSObject();
        event.put("session", state.session);
        event.put("active", state.active);
        event.put("landscape", state.landscape);
        event.put("pending", state.pending);
        event.put("revision", state.revision);
        event.put("error", state.error);
        event.put("reason", state.reason);
        plugin.notifyListeners("stageOrientation", event);
    }

    /** True when a page listener took the back press. */
    static boolean emitBackPressed(boolean composeNeedsWebBack) {
        FoliaNativePlugin plugin = instance;
        if (plugin == null || !plugin.hasListeners("backPressed")) return false;
        plugin.notifyListeners("backPressed", new JSObject().put("composeNeedsWebBack", composeNeedsWebBack));
        return true;
    }

    static void emitMainWindowInsets(JSObject insets) {
        FoliaNativePlugin plugin = instance;
        if (plugin != null) plugin.notifyListeners("mainWindowInsets", insets, true);
    }

    static void emitMediaAction(String action) {
        FoliaNativePlugin plugin = instance;
        if (plugin != null) plugin.notifyListeners("mediaAction", new JSObject().put("action", action));
    }
}
