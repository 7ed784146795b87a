/*
 * Stores the interface mode (system, light or dark) and the style in private SharedPreferences. It
 * turns the mode into light or dark by checking the system night setting when the mode is system.
 * That light/dark answer drives the status and navigation bar icons through applyBars, unless
 * route has set a stage override. Saving the appearance also updates the Android 12+
 * starting-window theme when an Activity is passed.
 */
package io.github.gartarix.tingyu.chrome;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import io.github.gartarix.tingyu.MainActivity;

public final class InterfaceAppearance {
    private static final String PREFS = "tingyu_interface_appearance_v1";
    /**
     * While true, applyBars uses stageLight in place of the stored preference; only route changes
     * it.
     */
    private static boolean stage;
    private static boolean stageLight;

    private InterfaceAppearance() {}

    public static boolean valid(String mode) {
        return "system".equals(mode) || "light".equals(mode) || "dark".equals(mode);
    }

    public static boolean resolve(String mode, boolean systemLight) {
        // Example: resolve("system", true) is true; "dark" or any other string that is not "light"
        // gives false.
        if ("system".equals(mode)) return systemLight;
        return "light".equals(mode);
    }

    public static String mode(Context context) {
        try {
            String mode = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("mode", "dark");
            // An unknown stored string falls back to "dark"; getString throws ClassCastException
            // if the key holds a non-String value.
            return valid(mode) ? mode : "dark";
        } catch (ClassCastException error) {
            return "dark";
        }
    }

    public static String style(Context context) {
        try {
            return InterfaceThemes.INSTANCE.resolve(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("style", "classic"));
        } catch (ClassCastException error) {
            return "classic";
        }
    }

    public static int launchTheme(Context context) {
        return InterfaceThemes.INSTANCE.launchTheme(style(context), mode(context));
    }

    public static boolean systemLight(Context context) {
        // Only UI_MODE_NIGHT_NO counts as light, so an undefined night mode resolves as dark.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_NO;
    }

    public static boolean light(Context context) {
        return resolve(mode(context), systemLight(context));
    }

    public static void save(Context context, String mode) {
        // Keeps the currently stored style when only the mode changes.
        save(context, mode, style(context));
    }

    public static void save(Context context, String mode, String style) {
        // The mode is checked before any write, so an invalid mode leaves the stored preferences
        // unchanged.
        if (!valid(mode)) throw new IllegalArgumentException("Invalid interface appearance");
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("mode", mode)
                .putString("style", InterfaceThemes.INSTANCE.resolve(style))
                .apply();
        if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // apply() updates the in-memory preferences at once, so launchTheme already sees the
            // new mode and style.
            int theme = launchTheme(context);
            // getSplashScreen exists from API 31; failure is only logged, and the saved
            // preferences stand.
            try { ((Activity) context).getSplashScreen().setSplashScreenTheme(theme); }
            catch (RuntimeException error) {
                Log.w("TingyuAppearance", "Starting-window theme unavailable", error);
            }
        }
    }

    public static void route(Activity activity, boolean active, boolean stageLightMode) {
        stage = active;
        stageLight = stageLightMode;
        applyBars(activity);
    }

    public static void applyBars(Activity activity) {
        // Other activities are left unchanged.
        if (!(activity instanceof MainActivity)) return;
        boolean light = stage ? stageLight : light(activity);
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(light);
        controller.setAppearanceLightNavigationBars(light);
    }
}
