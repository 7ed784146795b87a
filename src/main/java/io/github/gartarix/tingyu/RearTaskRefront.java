/*
 * Asks ActivityManager to bring an existing task to the front and turns the answer, or the thrown
 * exception, into a Result of Outcome plus detail text. moveToFront answers non-positive ids at
 * once and otherwise queues the call on one shared worker thread, calling back from there.
 * moveToFrontNow does the same work on the caller's thread. Both paths end in run, which maps
 * failures to REFUSED or UNAVAILABLE.
 */
package io.github.gartarix.tingyu;

import android.app.ActivityManager;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Moves an existing task to the front through ActivityManager and reports how the platform
 * answered.
 */
final class RearTaskRefront {
    /**
     * A null detail becomes empty, so toString can test isEmpty without a null check.
     */
    static final class Result {
        final Outcome outcome;
        final String detail;

        Result(Outcome outcome, String detail) {
            this.outcome = outcome;
            this.detail = detail == null ? "" : detail;
        }

        /**
         * NO_TASK is not counted here, so an invalid id reads as neither moved nor refused.
         */
        boolean refused() {
            return outcome == Outcome.REFUSED || outcome == Outcome.UNAVAILABLE;
        }

        @Override
        public String toString() {
            return outcome + (detail.isEmpty() ? "" : "(" + detail + ")");
        }
    }

    interface Callback {
        /**
         * For a non-positive id this runs on the caller's thread before moveToFront returns;
         * otherwise it runs later on the worker thread.
         */
        void complete(Result result);
    }

    enum Outcome { MOVED, REFUSED, NO_TASK, UNAVAILABLE }

    /**
     * One thread runs requests one at a time in submission order; as a daemon it does not keep the
     * JVM running.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tingyu-rear-refront");
        thread.setDaemon(true);
        return thread;
    });

    private RearTaskRefront() {
    }

    static void moveToFront(Context context, int taskId, Callback callback) {
        if (taskId <= 0) {
            callback.complete(new Result(Outcome.NO_TASK, "taskId=" + taskId));
            return;
        }
        final Context appContext = context.getApplicationContext();
        // moveTaskToFront is a Binder call; keep it off the calling thread.
        WORKER.execute(() -> callback.complete(run(appContext, taskId)));
    }

    /**
     * Synchronous variant of {@link #moveToFront} for callers that already run on a background
     * thread.
     */
    static Result moveToFrontNow(Context context, int taskId) {
        if (taskId <= 0) {
            return new Result(Outcome.NO_TASK, "taskId=" + taskId);
        }
        return run(context.getApplicationContext(), taskId);
    }

    private static Result run(Context context, int taskId) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return new Result(Outcome.UNAVAILABLE, "no ActivityManager");
            }
            activityManager.moveTaskToFront(taskId, 0);
            return new Result(Outcome.MOVED, "task=" + taskId);
        } catch (SecurityException e) {
            return new Result(Outcome.REFUSED, "SecurityException: " + message(e));
        } catch (IllegalStateException | IllegalArgumentException e) {
            return new Result(Outcome.REFUSED, e.getClass().getSimpleName() + ": " + message(e));
        } catch (RuntimeException e) {
            return new Result(Outcome.UNAVAILABLE, e.getClass().getSimpleName() + ": " + message(e));
        }
    }

    /**
     * A SecurityException with no message yields the detail "SecurityException:
     * SecurityException".
     */
    private static String message(Throwable throwable) {
        String value = throwable.getMessage();
        return value == null || value.isEmpty() ? throwable.getClass().getSimpleName() : value;
    }
}
