/*
 * Exercises the cache through a String subclass. The tests cover storage, putIfAbsent, size-based
 * trimming with and without a filter, idle expiry by the maintenance task, rescheduling on a new
 * interval, the count of live expiring caches, the statistics string and trace logging. Every test
 * that changes the static interval puts DEFAULT_INTERVAL back in finally, because the interval is
 * shared by all caches and by the running task.
 */
package com.fenvetra.ee.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.apache.log4j.Level;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

class AbstractCacheTest {
    /** A caller's cache. Expiring ones are kept reachable, so that only a test that drops one changes the live count. */
    static class TestCache extends AbstractCache<String, String> {
        static final List<TestCache> KEPT = new ArrayList<>();

        TestCache(int maxSize, int evictPercent, long expireAfterAccess, EvictionFilter<String, String> filter) {
            super(maxSize, evictPercent, "test", expireAfterAccess, filter, null);
            // A cache with expireAfterAccess 0 does not change the live count, so it is not kept.
            if (expireAfterAccess > 0) {
                KEPT.add(this);
            }
        }

        @Override
        protected CacheKey toKey(String key) {
            return new CacheKey(key);
        }
    }

    /**
     * Re-evaluates the condition every 20 ms and fails after 10 s. A condition may have side
     * effects, such as the read in the expiry test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "not within 10 s");
            Thread.sleep(20);
        }
    }

    static void putKeys(TestCache cache, String... keys) {
        for (String key : keys) {
            cache.put(key, key);
        }
    }

    /**
     * Looks in the map directly instead of calling get, because the expiry test uses get to
     * refresh an entry. A fresh CacheKey finds an entry because CacheKey compares the wrapped
     * keys.
     */
    static String present(TestCache cache, String... keys) {
        StringBuilder buf = new StringBuilder();
        for (String key : keys) {
            if (cache.map.containsKey(new CacheKey(key))) {
                buf.append(key);
            }
        }
        return buf.toString();
    }

    @Test
    void storesLooksUpAndRemoves() {
        // With every limit at 0, nothing is trimmed or expired. Two puts and one remove leave size
        // 1.
        TestCache cache = new TestCache(0, 0, 0, null);
        cache.put("a", "A");
        cache.put("b", "B");
        assertEquals("A", cache.get("a"));
        assertNull(cache.get("c"));
        cache.remove("a");
        assertNull(cache.get("a"));
        assertEquals(1, cache.size());
    }

    @Test
    void putIfAbsentKeepsThePresentValue() {
        TestCache cache = new TestCache(0, 0, 0, null);
        assertNull(cache.putIfAbsent("a", "A"));
        assertEquals("A", cache.putIfAbsent("a", "other"));
        assertEquals("A", cache.get("a"));
    }

    @Test
    void growingPastMaxSizeEvictsTheLeastRecentlyAccessed() {
        // maxSize 4 with 25 percent: the fifth put grows the cache past 4, and it is trimmed to 3.
        // Reading a made it newer than b and c, so b and c go and a, d and e stay.
        TestCache cache = new TestCache(4, 25, 0, null);
        putKeys(cache, "a", "b", "c", "d");
        cache.get("a");
        cache.put("e", "e");
        assertEquals("ade", present(cache, "a", "b", "c", "d", "e"));
    }

    @Test
    void keysTheFilterRefusesStayUnlessTheRestAreNotEnough() {
        // With 50 percent the target is 2 entries. The filter spares a, so b, c and d go, leaving
        // a and e.
        TestCache cache = new TestCache(4, 50, 0, (key, value) -> !key.equals("a"));
        putKeys(cache, "a", "b", "c", "d", "e");
        assertEquals("ae", present(cache, "a", "b", "c", "d", "e"));

        // Only d may be evicted, but dropping it still leaves four entries against a target of 2.
        // So the oldest refused entries, a and b, go as well, leaving c and e.
        TestCache strict = new TestCache(4, 50, 0, (key, value) -> key.equals("d"));
        putKeys(strict, "a", "b", "c", "d", "e");
        assertEquals("ce", present(strict, "a", "b", "c", "d", "e"));
    }

    @Test
    void idleEntriesExpireButReadAndFilteredOnesStay() throws Exception {
        AbstractCache.setInterval(50);
        try {
            // The filter refuses pinned, and each poll reads read, so only idle goes 1000 ms
            // without an access.
            TestCache cache = new TestCache(0, 0, 1000, (key, value) -> !key.equals("pinned"));
            cache.put("pinned", "P");
            cache.put("idle", "I");
            cache.put("read", "R");
            await(() -> {
                cache.get("read");
                return present(cache, "idle").isEmpty();
            });
            assertEquals("pinnedread", present(cache, "pinned", "idle", "read"));
        } finally {
            AbstractCache.setInterval(AbstractCache.DEFAULT_INTERVAL);
        }
    }

    @Test
    void newIntervalReschedulesTheRunningTask() throws Exception {
        // Expects the shared interval at 300 ms on entry, which relies on the other tests
        // restoring DEFAULT_INTERVAL.
        assertEquals(300, AbstractCache.getInterval());
        TestCache cache = new TestCache(0, 0, 50, null);
        try {
            // With an hour-long interval no pass runs during the 600 ms sleep, so the entry
            // survives although it has been idle far beyond 50 ms. Switching to 50 ms must then
            // take effect without waiting out the hour.
            AbstractCache.setInterval(3_600_000);
            cache.put("a", "A");
            Thread.sleep(600);
            assertEquals(1, cache.size());
            AbstractCache.setInterval(50);
            await(() -> cache.size() == 0);
        } finally {
            AbstractCache.setInterval(AbstractCache.DEFAULT_INTERVAL);
        }
    }

    @Test
    void liveInstanceCountCountsLiveExpiringCaches() throws Exception {
        int before = AbstractCache.liveInstanceCount();
        TestCache dropped = new TestCache(0, 0, 60_000, null);
        new TestCache(0, 0, 0, null);
        // The expiring cache raises the count by one; the non-expiring one made after it does not.
        assertEquals(before + 1, AbstractCache.liveInstanceCount());
        TestCache.KEPT.remove(dropped);
        dropped = null;
        await(() -> {
            // System.gc is only a request, so it is repeated on every poll until the dropped cache
            // is collected.
            System.gc();
            return AbstractCache.liveInstanceCount() == before;
        });
    }

    @Test
    void toStringGivesTheFiguresInOrder() {
        // maxSize 3 with 34 percent: the fourth put trims the cache to the single newest entry d,
        // so a, b and c are the three evictions. e is then put and removed. Two of the three gets
        // hit, which gives 66 after truncation.
        TestCache cache = new TestCache(3, 34, 0, null);
        putKeys(cache, "a", "b", "c", "d", "e");
        cache.remove("e");
        cache.get("d");
        cache.get("d");
        cache.get("x");
        // name, size 1, puts 5, removes 1, gets 3, hits 2, evictions 3, hit percent 66
        assertTrue(cache.toString().endsWith("test15132366"), cache.toString());
    }

    @Test
    void traceLogsEachTrimAndExpiryPass() {
        StringWriter out = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
        // The logger is static and shared, so the appender and the TRACE level are undone in
        // finally.
        AbstractCache.logger.addAppender(appender);
        AbstractCache.logger.setLevel(Level.TRACE);
        try {
            TestCache cache = new TestCache(0, 0, 60_000, null);
            cache.put("a", "A");
            // Captured before the get changes the statistics. The put's pass is expected to log
            // this string, and expireEntries to log the later one.
            String afterPut = cache.toString();
            cache.get("a");
            cache.expireEntries();
            // the maintenance task may log other caches' passes meanwhile
            assertTrue(out.toString().contains("DEBUG - " + afterPut + System.lineSeparator()), out.toString());
            assertTrue(out.toString().contains("DEBUG - " + cache + System.lineSeparator()), out.toString());
        } finally {
            AbstractCache.logger.setLevel(null);
            AbstractCache.logger.removeAppender(appender);
        }
    }
}
