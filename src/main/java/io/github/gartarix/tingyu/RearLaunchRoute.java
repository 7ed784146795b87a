/*
 * Maps liveness, presentation, lock state and a stored mode to a launch Route, and keeps that mode
 * in SharedPreferences. Unlocked launches ignore the mode, locked launches migrate while the mode
 * is unknown, and otherwise they follow it.
 */
package io.github.gartarix.tingyu;

import android.content.Context;

/* Chooses how a rear lyrics launch is routed, depending on lock state and the stored locked-route mode. */
final class RearLaunchRoute {
    static final String PREFS = "rear_lyrics";
    static final String KEY_MODE = "locked_route";

    enum Mode {
        AUTO("auto"),
        REUSE("reuse"),
        MIGRATE("migrate");

        final String value;
        Mode(String value) { this.value = value; }

        /**
         * Null or unknown strings fall back to AUTO, so a stale stored value still parses.
         */
        static Mode of(String raw) {
            if (raw != null) for (Mode mode : values()) if (mode.value.equals(raw)) return mode;
            return AUTO;
        }
    }

    enum Route { DIRECT, REUSE, MIGRATE }

    private RearLaunchRoute() {}

    static Route decide(boolean alive, boolean presented, boolean locked,
                        boolean lockedRouteKnown, Mode lockedRoute) {
        Route route;
        // Unlocked: reuse a live instance, otherwise launch directly.
        if (!locked) {
            route = alive ? Route.REUSE : Route.DIRECT;
        } else if (!lockedRouteKnown) {
            route = Route.MIGRATE;
        } else {
            // A null mode acts as AUTO, and under REUSE a locked launch with no live instance goes
            // DIRECT.
            Mode mode = lockedRoute == null ? Mode.AUTO : lockedRoute;
            switch (mode) {
                case MIGRATE -> route = Route.MIGRATE;
                case REUSE -> route = alive ? Route.REUSE : Route.DIRECT;
                case AUTO -> route = presented ? Route.REUSE : Route.MIGRATE;
                // Behaves the same as AUTO.
                default -> route = presented ? Route.REUSE : Route.MIGRATE;
            }
        }
        return route;
    }

    static boolean allowedWhenLocked(Route route, boolean alive, boolean locked) {
        /* Only reuse or migration is allowed, and only while locked with no live instance. */
        return locked && !alive && (route == Route.REUSE || route == Route.MIGRATE);
    }

    /**
     * A null context or a missing key gives AUTO.
     */
    static Mode readMode(Context context) {
        if (context == null) return Mode.AUTO;
        return Mode.of(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_MODE, Mode.AUTO.value));
    }

    static void writeMode(Context context, Mode mode) {
        if (context == null || mode == null) return;
        // Null arguments write nothing, and apply() saves asynchronously.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_MODE, mode.value).apply();
    }

    /* Single log line describing the route decision and its inputs. */
    static String describe(Mode locked, Route route, boolean presented, boolean alive, boolean hasLock) {
        // A null mode is printed as auto.
        return "lockedRoute=" + (locked == null ? Mode.AUTO.value : locked.value)
                + "->" + route + "(attached=" + presented + ",visible=" + alive
                + ",locked=" + hasLock + ")";
    }
}
