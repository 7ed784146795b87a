/*
 * Reduces several rear-display flags to one state and answers which operations each state permits;
 * only TINGYU_ACTIVE allows sleep and lease renewal, and release is allowed in every state.
 */
package io.github.gartarix.tingyu;

final class RearOwnershipState {
    enum State {
        SYSTEM_OWNED,
        TINGYU_ACTIVE,
        CAMERA_OWNED,
        RELEASING,
        COVERED,
        USER_DIMMED
    }

    private RearOwnershipState() {}

    /**
     * Flags are checked in a fixed priority, camera first. For example, cameraOwned with
     * userDimmed gives CAMERA_OWNED, and obscured or visible yields COVERED even when tingyuActive
     * is set.
     */
    static State resolve(boolean cameraOwned, boolean releasing, boolean userDimmed, boolean obscured,
                         boolean visible, boolean tingyuActive) {
        return cameraOwned ? State.CAMERA_OWNED
                : releasing ? State.RELEASING
                : userDimmed ? State.USER_DIMMED
                : obscured || visible ? State.COVERED
                : tingyuActive ? State.TINGYU_ACTIVE
                : State.SYSTEM_OWNED;
    }

    /**
     * True for every state except CAMERA_OWNED and RELEASING.
     */
    static boolean allowsPresentation(State state) {
        return state == State.SYSTEM_OWNED || state == State.TINGYU_ACTIVE
                || state == State.COVERED || state == State.USER_DIMMED;
    }

    static boolean allowsWake(State state) {
        return allowsPresentation(state);
    }

    static boolean allowsSleep(State state) {
        return state == State.TINGYU_ACTIVE;
    }

    static boolean allowsLeaseRenewal(State state) {
        return state == State.TINGYU_ACTIVE;
    }

    static boolean allowsRelease(State state) {
        return true;
    }

    static String describe(State state) {
        return state == null ? "unknown" : state.name();
    }
}
