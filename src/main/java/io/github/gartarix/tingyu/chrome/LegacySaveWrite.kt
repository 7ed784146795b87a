/*
 * Writes the QR image resource on the calling coroutine, to shared media when permission is
 * granted or to the app directory otherwise. It then switches to the main dispatcher for the
 * result feedback.
 */
package io.github.gartarix.tingyu.chrome

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun legacySaveWrite(
    granted: Boolean,
    context: Context,
    qrRes: Int,
    channelTag: String,
    copy: SupportCopy,
    saving: MutableState<Boolean>,
) {
    val ok =
        if (granted) {
            writeQrToMediaStore(context, qrRes, SupportLinks.qrFileName(channelTag))
        } else {
            writeQrToAppDir(context, qrRes, SupportLinks.qrFileName(channelTag))
        }
    // The feedback shows toasts and updates the Compose saving state, so it runs on Main even when
    // the write ran on a background dispatcher.
    withContext(Dispatchers.Main) {
        legacySaveAnnounce(granted, ok, context, copy, saving)
    }
}
