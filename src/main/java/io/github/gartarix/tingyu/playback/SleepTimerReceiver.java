/*
 * Hands the alarm's generation extra, or -1 if it is absent, to the controller, which ignores
 * values that do not match.
 */
package io.github.gartarix.tingyu.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class SleepTimerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        SleepTimerController.get(context).alarm(intent.getLongExtra("generation", -1L));
    }
}
