/*
 * Runs submitted tasks on a pool of exactly workerCount threads with at most queueCapacity tasks
 * waiting; once both are full, execute throws RejectedExecutionException instead of queuing more.
 * Threads are created on demand, named with a rising counter, and run one step below normal
 * priority. close stops accepting tasks, discards queued ones and interrupts running ones.
 */
package io.github.gartarix.tingyu;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bounded native HTTP admission. The fixed pool and bounded queue reject
 * excess work instead of spawning unbounded workers.
 */
final class NativeHttpDispatcher implements AutoCloseable {
    private final ThreadPoolExecutor executor;

    NativeHttpDispatcher(int workerCount, int queueCapacity) {
        AtomicInteger sequence = new AtomicInteger();
        executor = new ThreadPoolExecutor(
            workerCount, workerCount, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(queueCapacity),
            runnable -> {
                Thread thread = new Thread(runnable,
                    "tingyu-native-http-" + sequence.incrementAndGet());
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());
        // Lets even core threads exit after 30 idle seconds, so an unused dispatcher holds no
        // threads.
        executor.allowCoreThreadTimeOut(true);
    }

    void execute(Runnable task) {
        executor.execute(task);
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }
}
