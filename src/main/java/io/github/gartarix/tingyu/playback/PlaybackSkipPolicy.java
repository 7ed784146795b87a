/*
 * Decides what the native player should do after a playback error. classify maps an error code,
 * and optionally an HTTP status, to a failure Kind. worthRetrying limits same-track retries to
 * non-global, non-permanent failures. decide takes a Facts bundle and walks through fixed priority
 * checks to return one Action with a short reason string. describeFailure gives a compact log
 * string for the same inputs.
 */
package io.github.gartarix.tingyu.playback;

import java.util.Locale;

public final class PlaybackSkipPolicy {

    public static final int CODE_UNSPECIFIED = 1000;
    public static final int CODE_TIMEOUT = 1002;

    public static final int CODE_IO_UNSPECIFIED = 2000;
    public static final int CODE_IO_NETWORK_CONNECTION_FAILED = 2001;
    public static final int CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002;
    public static final int CODE_IO_INVALID_HTTP_CONTENT_TYPE = 2003;
    public static final int CODE_IO_BAD_HTTP_STATUS = 2004;
    public static final int CODE_IO_FILE_NOT_FOUND = 2005;
    public static final int CODE_IO_NO_PERMISSION = 2006;
    public static final int CODE_IO_CLEARTEXT_NOT_PERMITTED = 2007;

    public static final int CODE_PARSING_CONTAINER_MALFORMED = 3001;

    public static final int CODE_DECODING_FAILED = 4001;
    public static final int CODE_DECODING_FORMAT_EXCLUDED = 4002;

    public static final int CODE_AUDIO_TRACK_INIT_FAILED = 5001;

    /**
     * decide returns STOP once this many tracks in a row have been skipped.
     */
    public static final int MAX_CONSECUTIVE_SKIPS = 3;

    /**
     * Same-track retries are allowed while trackRetries is 0 or 1.
     */
    public static final int MAX_RETRY_PER_TRACK = 2;

    private PlaybackSkipPolicy() {
    }

    public static Kind classify(int errorCode) {
        return classify(errorCode, 0);
    }

    public static Kind classify(int errorCode, int httpStatus) {
        // An HTTP status of 400 or more takes precedence over the error code. 404/410 are
        // permanent, 401/403 are auth, 429 is throttle, 5xx is transient, and any other 4xx is
        // permanent.
        if (httpStatus >= 400) {
            if (httpStatus == 404 || httpStatus == 410) {
                return Kind.PERMANENT;
            }
            if (httpStatus == 401 || httpStatus == 403) {
                return Kind.GLOBAL_AUTH;
            }
            if (httpStatus == 429) {
                return Kind.GLOBAL_THROTTLE;
            }
            if (httpStatus >= 500) {
                return Kind.TRANSIENT;
            }
            return Kind.PERMANENT;
        }
        if (errorCode == CODE_IO_FILE_NOT_FOUND) {
            return Kind.PERMANENT;
        }
        if (errorCode == CODE_IO_NO_PERMISSION) {
            return Kind.GLOBAL_AUTH;
        }
        if (errorCode == CODE_IO_NETWORK_CONNECTION_FAILED
                || errorCode == CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || errorCode == CODE_TIMEOUT
                || errorCode == CODE_IO_UNSPECIFIED
                || errorCode == CODE_IO_INVALID_HTTP_CONTENT_TYPE) {
            return Kind.TRANSIENT;
        }
        if (errorCode == CODE_PARSING_CONTAINER_MALFORMED
                || errorCode == CODE_DECODING_FAILED
                || errorCode == CODE_DECODING_FORMAT_EXCLUDED
                || errorCode == CODE_AUDIO_TRACK_INIT_FAILED) {
            return Kind.PERMANENT;
        }
        // Codes in none of the lists fall through to UNKNOWN, for example 1000, or 2004 with no
        // HTTP status.
        return Kind.UNKNOWN;
    }

    public static boolean worthRetrying(int errorCode, int trackRetries) {
        return worthRetrying(errorCode, 0, trackRetries);
    }

    public static boolean worthRetrying(int errorCode, int httpStatus, int trackRetries) {
        Kind k = classify(errorCode, httpStatus);
        // Auth and throttle failures affect every track, and permanent ones will fail again, so
        // none of them is retried. TRANSIENT and UNKNOWN are retried until the per-track limit.
        if (k == Kind.GLOBAL_AUTH || k == Kind.GLOBAL_THROTTLE || k == Kind.PERMANENT) {
            return false;
        }
        return trackRetries < MAX_RETRY_PER_TRACK;
    }

    /**
     * The checks run in a fixed order, and the first match wins: user stop, global throttle or
     * auth, quality downgrade, same-track retry, then whether a successor exists and may be
     * played.
     */
    public static Decision decide(Facts f) {
        if (f == null) {
            return new Decision(Action.STOP, "no-facts");
        }
        if (f.userPaused || f.stopped) {
            return new Decision(Action.STOP, "user-stop");
        }
        Kind k = classify(f.errorCode, f.httpStatus);
        if (k == Kind.GLOBAL_THROTTLE) {
            // The wait is clamped to between 5 s and 120 s. A retryAfterMs of 0 gives
            // "throttled-wait-5000ms", and 300000 gives "throttled-wait-120000ms".
            long wait = Math.min(120_000L, Math.max(5_000L, f.retryAfterMs));
            return new Decision(Action.SUSPEND, "throttled-wait-" + wait + "ms");
        }
        if (k == Kind.GLOBAL_AUTH) {
            return new Decision(Action.SUSPEND, "auth-or-permission");
        }
        // A downgrade is tried once, before any plain retry. An HTTP 503 is TRANSIENT, but with
        // canDowngrade set and no downgrade tried it still returns DOWNGRADE_RETRY. A network
        // timeout with no HTTP status skips this step.
        if (f.canDowngrade && !f.downgradeTried
                && (f.httpStatus >= 400
                || f.errorCode == CODE_IO_BAD_HTTP_STATUS
                || f.errorCode == CODE_IO_FILE_NOT_FOUND
                || f.errorCode == CODE_IO_NO_PERMISSION
                || k == Kind.PERMANENT)) {
            return new Decision(Action.DOWNGRADE_RETRY, "quality-downgrade");
        }
        if (worthRetrying(f.errorCode, f.httpStatus, f.trackRetries)) {
            return new Decision(Action.RETRY_SAME,
                    k == Kind.TRANSIENT ? "retry-transient" : "retry-unknown");
        }
        // hasCandidates only keeps the decision past this check. If neither hasNext nor
        // canMaterializeNext is set, the result is still STOP at the end.
        if (!f.hasNext && !f.canMaterializeNext && !f.hasCandidates) {
            return new Decision(Action.STOP, "no-playable-successor");
        }
        // Skipping makes no sense when the single repeated track cannot play.
        if (f.mode == NativePlaylist.Mode.REPEAT_ONE) {
            return new Decision(Action.STOP, "repeat-one-unplayable");
        }
        if (f.consecutiveSkips >= MAX_CONSECUTIVE_SKIPS) {
            return new Decision(Action.STOP, "too-many-consecutive-skips");
        }
        if (f.hasNext) {
            return new Decision(Action.SKIP_NEXT, "skip-unplayable");
        }
        if (f.canMaterializeNext) {
            // No next item exists yet but one can be added natively, so the caller enqueues it and
            // then skips.
            return new Decision(Action.MATERIALIZE_THEN_SKIP, "skip-after-native-enqueue");
        }
        return new Decision(Action.STOP, "successor-not-resolvable");
    }

    public static String describeFailure(int errorCode, int httpStatus) {
        Kind kind = classify(errorCode, httpStatus);
        // For example, classify inputs (2001, 0) produce "code=2001,http=?,kind=transient".
        // Locale.US keeps the lowercasing independent of the device language.
        return "code=" + errorCode + ",http=" + (httpStatus > 0 ? httpStatus : "?")
                + ",kind=" + kind.name().toLowerCase(Locale.US);
    }

    public enum Kind { TRANSIENT, PERMANENT, GLOBAL_AUTH, GLOBAL_THROTTLE, UNKNOWN }

    public enum Action { RETRY_SAME, DOWNGRADE_RETRY, SKIP_NEXT, MATERIALIZE_THEN_SKIP, STOP, SUSPEND }

    public static final class Facts {

        public int errorCode;
        public int httpStatus;
        public int trackRetries;
        public boolean canDowngrade;
        public boolean downgradeTried;
        public long retryAfterMs;
        public int consecutiveSkips;
        /**
         * The default constructor leaves every number at 0 and every flag false, so callers must
         * set the fields they know. A missing mode counts as SEQUENCE.
         */
        public NativePlaylist.Mode mode = NativePlaylist.Mode.SEQUENCE;
        public boolean userPaused;
        public boolean stopped;
        public boolean hasNext;
        public boolean canMaterializeNext;
        public boolean hasCandidates;

        public Facts() {
        }

        public Facts(int errorCode, int trackRetries, int consecutiveSkips, NativePlaylist.Mode mode,
                     boolean userPaused, boolean stopped, boolean hasNext,
                     boolean canMaterializeNext, boolean hasCandidates) {
            this.errorCode = errorCode;
            this.trackRetries = trackRetries;
            this.consecutiveSkips = consecutiveSkips;
            // A null mode is replaced with SEQUENCE, so decide sees a non-null value.
            this.mode = mode == null ? NativePlaylist.Mode.SEQUENCE : mode;
            this.userPaused = userPaused;
            this.stopped = stopped;
            this.hasNext = hasNext;
            this.canMaterializeNext = canMaterializeNext;
            this.hasCandidates = hasCandidates;
        }
    }

    public static final class Decision {

        public final Action action;
        public final String reason;

        Decision(Action action, String reason) {
            this.action = action;
            this.reason = reason;
        }

        @Override
        public String toString() {
            // Prints the lowercased action followed by the reason, for example
            // "skip_next(skip-unplayable)".
            return action.name().toLowerCase(Locale.US) + "(" + reason + ")";
        }
    }
}
