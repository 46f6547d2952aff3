/*
 * Owns one daemon thread that calls AbstractCache.cleanUpAll over and over. start reads the
 * interval once. reschedule cancels the current schedule and calls start again, so a changed
 * interval is read. Both methods are synchronized, so only one caller at a time replaces the
 * future.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.spi.ExpiryPolicy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Runs {@link AbstractCache#cleanUpAll()} every {@link AbstractCache#getInterval()} ms on a daemon thread. */
public class CacheMaintenanceTask {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "cache-maintenance");
        // A daemon thread does not keep the JVM alive after main returns.
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> future;

    /** The policy and settings are those of the first expiring cache; no pass reads them. */
    public CacheMaintenanceTask(ExpiryPolicy policy, CacheSettings cacheSettings) {
    }

    public synchronized void start() {
        long ms = AbstractCache.getInterval();
        // A fixed delay counts from the end of one pass, so passes never overlap. The first pass
        // runs one interval after start.
        this.future = this.executor.scheduleWithFixedDelay(AbstractCache::cleanUpAll, ms, ms, TimeUnit.MILLISECONDS);
    }

    /** Makes a new interval take effect at once. */
    public synchronized void reschedule() {
        // false lets a pass that is already running finish.
        this.future.cancel(false);
        this.start();
    }
}
