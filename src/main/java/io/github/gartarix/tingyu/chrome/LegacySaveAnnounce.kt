package io.github.gartarix.tingyu.chrome

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Reports the result of the legacy QR save on [kotlinx.coroutines.Dispatchers.Main]. With the
 * permission granted it goes through [saveAnnounce]; otherwise it only shows a toast for the
 * app-directory copy.
 */
internal fun legacySaveAnnounce(
    granted: Boolean,
    ok: Boolean,
    context: Context,
    copy: SupportCopy,
    saving: MutableState<Boolean>,
) {
    // With permission the result goes through saveAnnounce, which receives [saving]; the
    // toast-only branch below never touches it.
    if (granted) {
        saveAnnounce(ok, context, copy, saving)
    } else {
        toast(context, if (ok) copy.qrSavedAppDir else copy.qrSaveFailed)
    }
}
