package com.fenvetra.ee.agent.util;

/** Handed in by the cache's caller (may be null); the first expiring cache passes it on to the maintenance task. */
public interface CacheSettings {
}
