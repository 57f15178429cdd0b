/*
 * Runs delayed tasks on one background thread, so queued tasks run one at a time; shutdown
 * interrupts running work and drops tasks not yet started.
 */
package com.rennero.upgrader.services;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AsyncScheduledExecutor {
    ScheduledExecutorService executor;

    public AsyncScheduledExecutor() {
        this.executor = Executors.newScheduledThreadPool(1);
    }

    public void schedule(Runnable task, long delay, TimeUnit unit) {
        this.executor.schedule(task, delay, unit);
    }

    public void shutdown() {
        this.executor.shutdownNow();
    }
}
