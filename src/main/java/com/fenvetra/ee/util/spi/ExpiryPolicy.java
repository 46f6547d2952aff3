package com.fenvetra.ee.util.spi;

/** Handed in by the cache's caller; the first expiring cache passes it on to the maintenance task. */
public interface ExpiryPolicy {
}
