/*
 * Lets a caller mark the entries that the cache should spare when it trims.
 */
package com.fenvetra.ee.agent.util;

/** Decides whether the cache may evict an entry; handed in by the cache's caller. */
public interface EvictionFilter<K, V> {
    boolean canEvict(K key, V value);
}
