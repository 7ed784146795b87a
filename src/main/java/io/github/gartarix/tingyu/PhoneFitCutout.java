package io.github.gartarix.tingyu;

import android.app.Activity;

/** Phone fit: edge-to-edge bars and cutout layout for the main window, then the stage's held orientation. */
final class PhoneFitCutout {
    private PhoneFitCutout() {}

    static void apply(Activity activity) {
        if (!(activity instanceof MainActivity main) || activity.isFinishing()) return;
        MainSystemBars.apply(activity);
        main.getStageOrientation().applyPhoneFitOverride();
    }
}
