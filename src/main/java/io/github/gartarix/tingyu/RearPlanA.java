/*
 * Stores the rear engine choice and the user-dismissed flag in private shared preferences; a
 * process-wide override, when set, decides the engine without reading them.
 */
package io.github.gartarix.tingyu;

import android.content.Context;

final class RearPlanA {
    static final String PREFS = "rear_lyrics";
    static final String KEY_ENGINE = "rear_engine";
    static final String KEY_DISMISSED = "user_dismissed";
    static final String ENGINE_PLAN_A = "plan-a";
    static final String ENGINE_LEGACY = "legacy";

    /**
     * Null means no override; volatile so a value set on one thread is seen by others.
     */
    private static volatile Boolean override;

    private RearPlanA() {}

    /**
     * Only a stored legacy value disables; a missing or unknown value and a null context count as
     * plan A.
     */
    static boolean enabled(Context context) {
        Boolean forced = override;
        if (forced != null) return forced;
        if (context == null) return true;
        return !ENGINE_LEGACY.equals(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ENGINE, ENGINE_PLAN_A));
    }

    /**
     * Unknown stored values are reported as plan-a.
     */
    static String engine(Context context) {
        Boolean forced = override;
        if (forced != null) return forced ? ENGINE_PLAN_A : ENGINE_LEGACY;
        if (context == null) return ENGINE_PLAN_A;
        return ENGINE_LEGACY.equals(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ENGINE, ENGINE_PLAN_A))
                ? ENGINE_LEGACY : ENGINE_PLAN_A;
    }

    /**
     * Any value other than legacy is stored as plan-a. apply writes asynchronously, and the
     * override is cleared so the stored choice takes effect.
     */
    static void setEngine(Context context, String engine) {
        if (context == null) return;
        boolean legacy = ENGINE_LEGACY.equals(engine);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_ENGINE, legacy ? ENGINE_LEGACY : ENGINE_PLAN_A).apply();
        override = null;
    }

    static void markDismissed(Context context) {
        if (context == null) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_DISMISSED, true).apply();
    }

    static void clearDismissed(Context context) {
        if (context == null) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_DISMISSED, false).apply();
    }

    /**
     * False for a null context or an unset flag.
     */
    static boolean dismissed(Context context) {
        return context != null && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_DISMISSED, false);
    }

    static void overrideForTest(Boolean value) {
        override = value;
    }
}
