package io.github.gartarix.tingyu.start

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.Collections

/** Keeps every script the bridge sends to the page (replies and events), in order. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
  companion object {
    @JvmField val sent: MutableList<String> = Collections.synchronizedList(ArrayList())
  }

  @Implementation
  override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
    if (script != null) sent.add(script)
    super.evaluateJavascript(script, callback)
  }
}
