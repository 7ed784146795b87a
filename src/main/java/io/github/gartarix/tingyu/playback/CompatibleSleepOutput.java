/*
 * Adapts a WebView to the sleep timer's output port by calling window.__tingyuSleepOutput in the
 * page with the lease, an action, a ticket and a flag. The WebView is held weakly, so a collected
 * view makes the port not ready and makes each send report false. pause keeps one pending
 * callback, completed by acknowledge with the matching ticket, or with false when the page does
 * not accept the call. songKey, playing and revision are set by the owning code.
 */
package io.github.gartarix.tingyu.playback;

import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

import org.json.JSONObject;

/** WebView output facade for the sleep timer. */
final class CompatibleSleepOutput implements SleepTimerOutput.Port {
  final String lease;
  private final WeakReference<WebView> web;
  private long pendingTicket;
  /**
   * Only one pause can be pending; a newer pause replaces the callback, and the earlier one is
   * never called.
   */
  private Consumer<Boolean> pending;
  String songKey = "";
  boolean playing;
  long revision = -1;

  CompatibleSleepOutput(String lease, WebView web) {
    this.lease = lease;
    this.web = new WeakReference<>(web);
  }

  boolean owns(WebView candidate) {
    return web.get() == candidate;
  }

  @Override
  public boolean ready() {
    return !songKey.isEmpty() && web.get() != null;
  }

  @Override
  public boolean playing() {
    return playing;
  }

  @Override
  public void barrier(boolean enabled) {
    send("barrier", 0, enabled, null);
  }

  @Override
  public void pause(long ticket, Consumer<Boolean> done) {
    pendingTicket = ticket;
    pending = done;
    // A rejected call finishes the pause with false at once; an accepted one waits for the page to
    // call acknowledge.
    send("pause", ticket, true, accepted -> {
      if (!accepted) acknowledge(ticket, false);
    });
  }

  void acknowledge(long ticket, boolean accepted) {
    // Acknowledgements for any other ticket are ignored, and pending is cleared before the
    // callback so a re-entrant acknowledge does nothing.
    if (ticket != pendingTicket || pending == null) return;
    Consumer<Boolean> callback = pending;
    pending = null;
    callback.accept(accepted);
  }

  private void send(String action, long ticket, boolean enabled, Consumer<Boolean> callback) {
    WebView target = web.get();
    if (target == null) {
      if (callback != null) callback.accept(false);
      return;
    }
    // JSONObject.quote makes lease and action valid JS string literals; when the page function is
    // absent the guard yields undefined, whose reported value is not "true".
    String script = "window.__tingyuSleepOutput && window.__tingyuSleepOutput("
        + JSONObject.quote(lease) + ',' + JSONObject.quote(action) + ',' + ticket + ',' + enabled + ')';
    try {
      target.evaluateJavascript(script, value -> {
        // The reported result is JSON text, so a page returning true arrives as "true" and
        // anything else counts as not accepted.
        if (callback != null) callback.accept("true".equals(value));
      });
    } catch (RuntimeException ignored) {
      if (callback != null) callback.accept(false);
    }
  }
}
