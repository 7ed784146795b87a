/*
 * Allows a retry only for network connection failures or timeouts, and only while fewer than two
 * attempts have been made.
 */
package io.github.gartarix.tingyu.playback;

import androidx.media3.common.PlaybackException;

final class NativeRetryPolicy {
    private NativeRetryPolicy() {}

    static boolean canRetry(int errorCode, int attempts) {
        if (attempts >= 2) return false;
        return errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            || errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
    }
}
