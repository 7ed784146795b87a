/*
 * Drives the launch splash fade and returns its alpha as Compose state. It waits until the splash
 * is active, reactReady is set and either readiness flag holds, then lets two frames pass. It then
 * either fades the native alpha or hands the fade to page script, and finally asks the page to
 * finish the splash.
 */
@file:JvmName("BrandLaunchStateKt")

package io.github.gartarix.tingyu.chrome

import android.webkit.WebView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.delay

@Composable
fun brandLaunchAlpha(
  state: BrandLaunchState,
  pageReady: Boolean,
  reduced: Boolean,
  web: WebView,
  webContentReady: Boolean = false,
): State<Float> {
  val alpha = remember { Animatable(1f) }
  // The effect restarts whenever a key changes, which cancels any fade still running.
  LaunchedEffect(state.active, state.reactReady, pageReady, webContentReady) {
    if (!state.active || !state.reactReady || (!pageReady && !webContentReady)) return@LaunchedEffect
    // Wait two frames before starting the fade.
    withFrameNanos {}
    withFrameNanos {}
    // When reduced is set, the tween lasts 0 ms, so alpha drops straight to 0.
    if (!webContentReady) alpha.animateTo(0f, tween(if (reduced) 0 else 320))
    else {
      // The native layer stays opaque while the page runs its own fade, and the 320 ms delay waits
      // for that fade to end.
      alpha.snapTo(1f)
      web.evaluateJavascript("window.__tingyuFadeSplash && window.__tingyuFadeSplash()", null)
      if (!reduced) delay(320L)
    }
    web.evaluateJavascript(
      "window.__tingyuFinishSplash && window.__tingyuFinishSplash()",
    ) {
      // Active is cleared only in the script result callback, after the finish call has run in the
      // page.
      state.active = false
    }
  }
  return alpha.asState()
}
