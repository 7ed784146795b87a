/*
 * Exposes probe, update and hide to the page and runs each on the UI thread, since they touch
 * views. The controller is created lazily and sends button clicks to the page as "navigate" events
 * carrying the slot index. hide is honoured only when its session matches the one from the last
 * update, so a hide sent with a different session leaves the current bar alone. Pausing the
 * activity suspends the glass, and destroying it tears everything down.
 */
package io.github.gartarix.tingyu.glass;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TingyuGlass")
public class TingyuGlassPlugin extends Plugin {
  private GlassNavController controller;
  private String session = "";

  private GlassNavController controller() {
    if (controller == null) {
      controller = new GlassNavController(getBridge().getWebView(), index -> {
        JSObject event = new JSObject();
        event.put("index", index);
        notifyListeners("navigate", event);
      });
    }
    return controller;
  }

  @PluginMethod
  public void probe(PluginCall call) {
    getActivity().runOnUiThread(() -> call.resolve(controller().status()));
  }

  @PluginMethod
  public void update(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      try {
        // The session is stored before the update runs, so it counts even if the update fails.
        session = call.getString("session", "");
        call.resolve(controller().update(call.getData()));
      } catch (Exception error) {
        // A failed update hides the bar instead of leaving it half placed, and rejects with the
        // exception text.
        if (controller != null) controller.hide();
        call.reject(error.toString());
      }
    });
  }

  @PluginMethod
  public void hide(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (controller != null && session.equals(call.getString("session", ""))) controller.hide();
      call.resolve();
    });
  }

  @Override
  protected void handleOnPause() {
    if (controller != null) controller.suspend();
  }

  @Override
  protected void handleOnDestroy() {
    if (controller != null) controller.destroy();
    // Cleared so that any later call builds a fresh controller.
    controller = null;
  }
}
