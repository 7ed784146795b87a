/*
 * Runs the playlist resource cache's drain on the cache's bulk executor when the system starts
 * this job, then either finishes and reschedules it itself or, after a system stop, leaves the job
 * to the system.
 */
package io.github.gartarix.tingyu.playback;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the resource cache's bulk drain as a scheduled job.
 */
public final class ResourceCacheJobService extends JobService {
    private AtomicBoolean stopped;

    @Override
    public boolean onStartJob(JobParameters params) {
        // Each run gets its own stop flag, captured locally so a stop only affects its own run;
        // the field keeps the latest flag for onStopJob.
        AtomicBoolean jobStopped = stopped = new AtomicBoolean();
        PlaylistResourceCache cache = PlaylistResourceCache.get(this);
        cache.bulk.execute(() -> {
            // An exception from drain leaves this true, so a failed run is still rescheduled.
            boolean reschedule = true;
            cache.jobNote("running", "");
            try {
                reschedule = cache.drain(jobStopped::get);
            } catch (Exception e) {
                cache.jobNote("exception", e.getClass().getSimpleName());
            }
            // After a system stop jobFinished is not called, because onStopJob returning true
            // already asks the system to reschedule.
            if (!jobStopped.get()) {
                cache.jobNote("idle", "");
                jobFinished(params, false);
                if (reschedule) {
                    // Cancelling this job id and scheduling the next run are posted to the main
                    // thread rather than done on the executor thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        JobScheduler scheduler =
                                (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        if (scheduler != null) {
                            scheduler.cancel(params.getJobId());
                        }
                        cache.scheduleNext();
                    });
                }
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (stopped != null) {
            stopped.set(true);
        }
        PlaylistResourceCache.get(this).jobNote("system-stopped",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? String.valueOf(params.getStopReason()) : "system");
        return true;
    }
}
