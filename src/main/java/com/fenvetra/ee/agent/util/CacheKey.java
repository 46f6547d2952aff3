/*
 * Gives caller keys value equality inside the cache maps. A null key is allowed; it hashes to 0
 * and equals only another CacheKey with a null key.
 */
package com.fenvetra.ee.agent.util;

import java.util.Objects;

/** Wraps a caller's key; keys that are equal give equal CacheKeys. */
public class CacheKey {
    private final Object key;

    public CacheKey(Object key) {
        this.key = key;
    }

    public Object getKey() {
        return this.key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CacheKey && Objects.equals(this.key, ((CacheKey)o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.key);
    }
}
