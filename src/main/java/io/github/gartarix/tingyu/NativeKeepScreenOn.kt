/*
 * Keeps the screen on while either a global flag or a lyrics flag is set, applying their combined
 * result to the window of a weakly held activity on its UI thread. If no activity is attached or
 * it has been collected, the change is only stored and takes effect on the next setter or reset
 * call.
 */
package io.github.gartarix.tingyu

import android.app.Activity
import android.view.WindowManager
import java.lang.ref.WeakReference

object NativeKeepScreenOn {
  private var global = false
  private var lyrics = false
  private var activityRef: WeakReference<Activity>? = null

  fun attach(activity: Activity) {
    activityRef = WeakReference(activity)
  }

  @Synchronized
  fun setGlobal(enabled: Boolean) {
    global = enabled
    apply()
  }

  @Synchronized
  fun setLyrics(enabled: Boolean) {
    // Unlike setGlobal, this skips reapplying when the value is unchanged.
    if (lyrics == enabled) return
    lyrics = enabled
    apply()
  }

  @Synchronized
  fun reset() {
    // Clears only the lyrics flag, so a set global flag still keeps the screen on.
    lyrics = false
    apply()
  }

  private fun apply() {
    val activity = activityRef?.get() ?: return
    val keep = global || lyrics
    activity.runOnUiThread {
      if (keep) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      } else {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
    }
  }
}
