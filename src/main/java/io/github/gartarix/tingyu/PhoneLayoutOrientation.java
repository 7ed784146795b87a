package io.github.gartarix.tingyu;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/** The main window's orientation outside the stage: phones stay portrait, large screens follow the sensor. */
final class PhoneLayoutOrientation {
    private PhoneLayoutOrientation() {}

    static int requestedOrientation(Activity activity) {
        return activity.getResources().getConfiguration().smallestScreenWidthDp < 600
            ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    static void apply(Activity activity) {
        int orientation = requestedOrientation(activity);
        if (activity.getRequestedOrientation() != orientation) activity.setRequestedOrientation(orientation);
    }
}
