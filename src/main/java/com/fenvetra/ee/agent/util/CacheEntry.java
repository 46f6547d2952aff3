/*
 * Holds a value and its CacheKey together with two access stamps: a wall-clock time and a tick
 * taken from the owning cache's now(). compareTo orders entries by tick, so the oldest access
 * comes first.
 */
package com.fenvetra.ee.agent.util;

import java.util.concurrent.atomic.AtomicLong;

/** A cached value; entries order by last access, oldest first, and two distinct entries never compare equal. */
public class CacheEntry implements Comparable<CacheEntry> {
    private static final AtomicLong serials = new AtomicLong();
    /**
     * The shared AtomicLong gives each entry a distinct serial, even when entries are made on
     * several threads at once.
     */
    private final long serial = serials.incrementAndGet();
    private final Object value;
    private final CacheKey key;
    /**
     * Volatile, so a write made on one thread is seen by the next read on another thread.
     */
    volatile long lastAccessMillis;
    volatile long lastAccessTicks;

    public CacheEntry(AbstractCache cache, Object value, CacheKey key) {
        this.value = value;
        this.key = key;
        this.lastAccessMillis = System.currentTimeMillis();
        this.lastAccessTicks = cache.now();
    }

    public Object getValue() {
        return this.value;
    }

    public CacheKey getKey() {
        return this.key;
    }

    @Override
    public int compareTo(CacheEntry other) {
        int c = Long.compare(this.lastAccessTicks, other.lastAccessTicks);
        // Ties on the tick fall to the serial, so a sorted collection keyed on compareTo would not
        // merge two entries stamped in the same tick.
        return c != 0 ? c : Long.compare(this.serial, other.serial);
    }
}
