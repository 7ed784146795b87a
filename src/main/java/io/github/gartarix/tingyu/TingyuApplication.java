/*
 * Records this process's name and diagnostic stages when the application attaches and is created.
 * Each created activity is also tagged as a main or rear entry through StartupGuard.
 */
package io.github.gartarix.tingyu;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import io.github.gartarix.tingyu.diagnostics.DiagnosticBootstrap;
import io.github.gartarix.tingyu.diagnostics.StartupGuard;

import java.io.BufferedReader;
import java.io.FileReader;

public final class TingyuApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
      // A failure here is swallowed so diagnostics setup below still runs.
      try { StartupGuard.noteProcessName(currentProcessName()); }
      catch (Throwable ignored) { /* process identity is diagnostic only */ }
        // Installed from the base context before onCreate, so diagnostics already cover the
        // application's creation.
        DiagnosticBootstrap.install(base, "app-attach");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DiagnosticBootstrap.stage("app-create");
      // Records whether the main or the rear UI created an activity in this process.
      registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity activity, Bundle state) {
          // MainActivity and SafeModeActivity count as "main"; every other activity in the process
          // counts as "rear".
          StartupGuard.noteEntry(activity instanceof MainActivity
              || activity instanceof SafeModeActivity ? "main" : "rear");
        }
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        @Override public void onActivityDestroyed(Activity activity) {}
      });
    }

  private static String currentProcessName() {
    try {
      // Application.getProcessName exists only from API 28; on older releases, or if it gives an
      // empty name, the proc file is read instead.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        final String name = Application.getProcessName();
        if (name != null && !name.isEmpty()) return name;
      }
    } catch (Throwable ignored) {
    }
    try (BufferedReader reader =
        new BufferedReader(new FileReader("/proc/self/cmdline"))) {
      final String line = reader.readLine();
      // cmdline is NUL-separated with no newline, so readLine returns the whole content, and trim
      // strips the trailing NUL characters.
      if (line != null && !line.isEmpty()) return line.trim();
    } catch (Throwable ignored) {
    }
    // "main" is the fallback when neither source yields a name.
    return "main";
  }
}
