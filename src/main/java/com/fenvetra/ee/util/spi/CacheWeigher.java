package com.fenvetra.ee.util.spi;

/** Handed in by the cache's caller, in the place of its {@link ExpiryPolicy}. */
public interface CacheWeigher extends ExpiryPolicy {
}
