/*
 * Keeps a size-bounded map from keys to values, where subclasses convert each key to a CacheKey
 * and each entry records its last access. put and putIfAbsent insert and then call trimToSize,
 * which evicts entries in the order of a sorted snapshot until the map is a set percentage below
 * maxSize, asking an optional EvictionFilter first. Caches built with a positive expireAfterAccess
 * are registered, through weak references, in a static list shared by all caches, along with a
 * single maintenance task. cleanUpAll walks that list and calls expireEntries on each live cache.
 * Trimming and expiry in one cache share a lock taken with tryLock, so a busy pass is skipped
 * rather than waited on.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.util.reflect.ReflectFlags;
import com.fenvetra.ee.util.javaspecific.SystemClock;
import com.fenvetra.ee.util.spi.Clock;
import com.fenvetra.ee.util.spi.ExpiryPolicy;
import com.fenvetra.ee.util.spi.CacheWeigher;
import org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Subclasses supply toKey and may override createMap and cleanUp; the statistics counters are
 * reported only through toString.
 */
public abstract class AbstractCache<K, V> {
    /**
     * Initialized before any subclass constructor body runs, so an override of createMap sees its
     * own subclass fields still unset.
     */
    protected final ConcurrentMap<CacheKey, CacheEntry> map = createMap();
    /**
     * Zero or negative disables trimming in trimToSize.
     */
    private int maxSize;
    /**
     * Percentage of maxSize removed by each trim: with maxSize 1000 and evictPercent 20, a trim
     * cuts the map to 80 * 1000 / 100 = 800 entries.
     */
    private int evictPercent;
    /**
     * Idle limit in milliseconds, compared against System.currentTimeMillis in expireEntries; a
     * positive value makes the constructor register this cache.
     */
    private long expireAfterAccess;
    /**
     * May be null, in which case any entry may be evicted.
     */
    private EvictionFilter<K, V> filter;
    protected boolean expiring;
    protected static Logger logger;
    private String name;
    /**
     * Weak references let unused caches be collected; dead references are pruned in cleanUpAll and
     * liveInstanceCount. Created lazily in register and guarded by the class lock.
     */
    static List<WeakReference<? extends AbstractCache>> instances;
    /**
     * Created and started once, by the first cache to register, with that cache's policy and
     * settings; later registrations reuse it.
     */
    private static CacheMaintenanceTask maintenance;
    /**
     * Shared by trimToSize and expireEntries, so only one of them edits this cache's map at a
     * time.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Counters shown by toString; putCount rises on every put, but on putIfAbsent only when an
     * entry is inserted.
     */
    private volatile int putCount;
    private volatile int removeCount;
    private volatile int getCount;
    private volatile int hitCount;
    private volatile int evictionCount;
    /**
     * Supplies the tick value stored as lastAccessTicks; expiry itself compares wall-clock
     * milliseconds.
     */
    private final Clock clock;
    public static boolean enabled;
    static final long DEFAULT_INTERVAL = 300L;
    /**
     * Maintenance interval, starting at DEFAULT_INTERVAL and changed only through setInterval.
     */
    static long interval;
    /**
     * Eight labels built in the static block and read by index in toString.
     */
    private static final String[] labels;

    /**
     * Delegates with no eviction filter and no cache settings.
     */
    protected AbstractCache(int maxSize, int evictPercent, String name, long expireAfterAccess, ExpiryPolicy policy) {
        this(maxSize, evictPercent, name, expireAfterAccess, null, policy, null);
    }

    /**
     * Delegates with no eviction filter.
     */
    protected AbstractCache(int maxSize, int evictPercent, String name, long expireAfterAccess, CacheWeigher weigher) {
        this(maxSize, evictPercent, name, expireAfterAccess, null, weigher);
    }

    /**
     * Delegates with no cache settings.
     */
    protected AbstractCache(int maxSize, int evictPercent, String name, long expireAfterAccess, EvictionFilter<K, V> filter, CacheWeigher weigher) {
        this(maxSize, evictPercent, name, expireAfterAccess, filter, weigher, null);
    }

    /**
     * When expireAfterAccess is zero or negative, the cache is never registered and expiring stays
     * false, so no maintenance pass reaches it.
     */
    protected AbstractCache(int maxSize, int evictPercent, String name, long expireAfterAccess, EvictionFilter<K, V> filter, ExpiryPolicy policy, CacheSettings cacheSettings) {
        this.maxSize = maxSize;
        this.evictPercent = evictPercent;
        this.name = name;
        this.expireAfterAccess = expireAfterAccess;
        this.filter = filter;
        this.clock = new SystemClock();
        if (expireAfterAccess > 0L) {
            register(this, policy, cacheSettings);
            this.expiring = true;
        }

    }

    /**
     * Reads the SystemClock created in the constructor; get stores the result in lastAccessTicks.
     */
    long now() {
        return this.clock.now();
    }

    /**
     * The map slot comes from toKey, so a put and a later get meet only if toKey turns equal keys
     * into equal CacheKeys.
     */
    protected CacheEntry newEntry(K key, V value) {
        return new CacheEntry(this, value, this.toKey(key));
    }

    /**
     * The returned CacheKey is the map key; its getKey result is cast back to K and handed to the
     * eviction filter.
     */
    protected abstract CacheKey toKey(K key);

    protected ConcurrentHashMap<CacheKey, CacheEntry> createMap() {
        return new ConcurrentHashMap<>();
    }

    /**
     * Replaces any existing entry for the key. The put is counted whether or not it replaced one,
     * and trimToSize may then evict other entries.
     */
    public void put(K key, V value) {
        CacheEntry entry = this.newEntry(key, value);
        this.map.put(entry.getKey(), entry);
        ++this.putCount;
        this.trimToSize();
    }

    /**
     * Returns the value already stored and leaves it in place, or returns null after inserting.
     * Only an insert is counted and triggers a trim. A new entry is built either way and is
     * discarded when a value already exists.
     */
    public V putIfAbsent(K key, V value) {
        boolean flag = enabled;
        CacheEntry entry = this.newEntry(key, value);
        CacheEntry current = this.map.putIfAbsent(entry.getKey(), entry);
        Object ret = null;
        if (current != null) {
            ret = current.getValue();
        } else {
            ++this.putCount;
            this.trimToSize();
        }

        if (ReflectFlags.debugFlag) {
            enabled = !flag;
        }

        return (V) ret;
    }

    /**
     * Counts the removal even when the key was absent.
     */
    public void remove(K key) {
        this.map.remove(this.toKey(key));
        ++this.removeCount;
    }

    /**
     * A miss and a stored null value both return null. A hit refreshes lastAccessMillis, which
     * expireEntries compares against expireAfterAccess, and takes lastAccessTicks from the clock.
     */
    public V get(K key) {
        CacheKey k = this.toKey(key);
        CacheEntry entry = this.map.get(k);
        ++this.getCount;
        if (entry != null) {
            entry.lastAccessMillis = System.currentTimeMillis();
            entry.lastAccessTicks = this.now();
            ++this.hitCount;
            return (V) entry.getValue();
        } else {
            return null;
        }
    }

    /**
     * Checks size cheaply without the lock, then tries the lock. A thread that fails to get the
     * lock returns without trimming and leaves the work to the thread that holds it.
     */
    protected void trimToSize() {
        boolean flag = enabled;
        if (this.maxSize > 0 && this.map.size() > this.maxSize && this.lock.tryLock()) {
            try {
                // Checked again under the lock because another thread may have trimmed since the
                // first check.
                if (this.maxSize > 0 && this.map.size() > this.maxSize) {
                    // The TreeSet snapshot fixes the eviction order; removing from it never
                    // changes the map.
                    Set<CacheEntry> sortedEntries = this.sortedEntries();
                    // Target size after trimming; integer division rounds down, so maxSize 10 with
                    // evictPercent 25 gives 750 / 100 = 7.
                    int max = (100 - this.evictPercent) * this.maxSize / 100;
                    // Tracked locally and lowered only when map.remove actually removed something,
                    // since another thread may remove the same key at the same time.
                    int n = this.map.size();
                    Iterator<CacheEntry> iterator = sortedEntries.iterator();
                    boolean skipped = false;

                    while(iterator.hasNext()) {
                        CacheEntry e = iterator.next();
                        boolean allowed = true;
                        if (this.filter != null) {
                            allowed = this.filter.canEvict((K) e.getKey().getKey(), (V) e.getValue());
                        }

                        if (allowed) {
                            // Dropping evicted entries from the snapshot leaves only refused or
                            // unvisited entries for the second pass.
                            iterator.remove();
                            if (this.map.remove(e.getKey()) != null) {
                                ++this.evictionCount;
                                --n;
                                if (n <= max) {
                                    if (!flag) {
                                        break;
                                    }
                                    skipped = true;
                                }
                            }
                        } else {
                            // Records that the filter kept an entry, which enables the second pass
                            // if the target is still not met.
                            skipped = true;
                        }

                        if (flag) {
                            break;
                        }
                    }

                    // still over the limit: evict the entries the filter kept
                    if (n > max && skipped) {
                        // This pass ignores the filter. With maxSize 10 and evictPercent 50, max
                        // is 5. If there are 11 entries and the filter allows only 4, the first
                        // pass leaves 7, and this pass removes the first 2 remaining entries in
                        // snapshot order to reach 5.
                        Iterator<CacheEntry> remaining = sortedEntries.iterator();

                        do {
                            if (!remaining.hasNext()) {
                                break;
                            }

                            CacheEntry e = remaining.next();
                            if (this.map.remove(e.getKey()) != null) {
                                ++this.evictionCount;
                                --n;
                                if (n <= max && !flag) {
                                    break;
                                }
                            }
                        } while(!flag);
                    }
                }
            } finally {
                this.lock.unlock();
            }
        }

        // Statistics are logged, at debug level, only when trace is enabled.
        if (logger.isTraceEnabled()) {
            logger.debug(this.toString());
        }

    }

    /**
     * A new TreeSet over the current values, ordered by CacheEntry's natural ordering; the map may
     * change after the copy is taken.
     */
    private Set<CacheEntry> sortedEntries() {
        return new TreeSet<>(this.map.values());
    }

    /**
     * Runs the cleanUp hook on every call. Then, if expiry is set, the map is non-empty and the
     * lock is free, it removes entries idle longer than expireAfterAccess.
     */
    void expireEntries() {
        boolean flag = enabled;
        this.cleanUp();
        if (this.expireAfterAccess != 0L && this.map.size() > 0 && this.lock.tryLock()) {
            try {
                Set<CacheEntry> sortedEntries = this.sortedEntries();
                long now = System.currentTimeMillis();
                Iterator<CacheEntry> iterator = sortedEntries.iterator();

                while(iterator.hasNext()) {
                    CacheEntry e = iterator.next();
                    // Stops at the first entry still within the limit, so the loop assumes the
                    // snapshot lists least recently accessed entries first. With expireAfterAccess
                    // 60000 and now at 100000, an entry last accessed at 30000 (idle 70000) is
                    // removed, and one at 50000 (idle 50000) ends the loop.
                    if (now - e.lastAccessMillis <= this.expireAfterAccess) {
                        break;
                    }

                    CacheKey k = e.getKey();
                    boolean allowed = true;
                    if (this.filter != null) {
                        allowed = this.filter.canEvict((K) k.getKey(), (V) e.getValue());
                    }

                    // An entry the filter refuses stays in the map, and the scan moves on to the
                    // next one.
                    if (allowed || flag) {
                        if (this.map.remove(k) != null) {
                            ++this.evictionCount;
                        }

                        if (flag) {
                            break;
                        }
                    }
                }
            } finally {
                this.lock.unlock();
            }
        }

        if (logger.isTraceEnabled()) {
            logger.debug(this.toString());
        }

    }

    /**
     * Hook for subclasses, run at the start of every expireEntries call; it is empty by default.
     */
    protected void cleanUp() {
    }

    public int size() {
        return this.map.size();
    }

    /**
     * Synchronized on the class, like cleanUpAll and liveInstanceCount, so the shared list is
     * never walked and appended to at the same time. The policy and settings matter only on the
     * first call, which creates the list and starts the task.
     */
    private static synchronized void register(AbstractCache cache, ExpiryPolicy policy, CacheSettings cacheSettings) {
        if (instances == null) {
            instances = new ArrayList<>();
            maintenance = new CacheMaintenanceTask(policy, cacheSettings);
            maintenance.start();
        }

        instances.add(new WeakReference<>(cache));
    }

    /**
     * Prunes references whose caches were collected and runs expireEntries on each live cache. The
     * class lock is held throughout, so register waits until the walk ends.
     */
    static synchronized void cleanUpAll() {
        boolean flag = enabled;
        if (instances != null) {
            Iterator<WeakReference<? extends AbstractCache>> iterator = instances.iterator();

            do {
                if (!iterator.hasNext()) {
                    return;
                }

                AbstractCache cache = iterator.next().get();
                if (cache == null) {
                    iterator.remove();
                    if (!flag) {
                        continue;
                    }
                }

                cache.expireEntries();
            } while(!flag);
        }

    }

    /**
     * Counts caches still reachable and removes collected references along the way; returns 0 when
     * no cache has registered.
     */
    public static synchronized int liveInstanceCount() {
        boolean flag = enabled;
        int count = 0;
        if (instances != null) {
            Iterator<WeakReference<? extends AbstractCache>> iterator = instances.iterator();

            do {
                if (!iterator.hasNext()) {
                    break;
                }

                AbstractCache cache = iterator.next().get();
                if (cache == null) {
                    iterator.remove();
                    if (flag) {
                        ++count;
                    }
                } else {
                    ++count;
                }
            } while(!flag);
        }

        return count;
    }

    public static long getInterval() {
        return interval;
    }

    /**
     * Reschedules the maintenance task only when the value changes and a task exists; before the
     * first registration, only the field is updated.
     */
    public static void setInterval(long ms) {
        if (interval != ms) {
            interval = ms;
            if (maintenance != null) {
                maintenance.reschedule();
            }
        }

    }

    /**
     * Appends the identity string, the name if one is set, then the size, the put, remove, get,
     * hit and eviction counts, and an integer hit percentage. For example, 7 hits out of 9 gets
     * gives 700 / 9 = 77; zero gets reports 0 instead of dividing by zero.
     */
    @Override
    public String toString() {
        boolean flag = enabled;
        StringBuilder buf = new StringBuilder(super.toString());
        if (this.name != null) {
            buf.append(labels[5]).append(this.name);
        }

        buf.append(labels[1]).append(Integer.toString(this.map.size()));
        buf.append(labels[0]).append(Integer.toString(this.putCount));
        buf.append(labels[2]).append(Integer.toString(this.removeCount));
        buf.append(labels[3]).append(Integer.toString(this.getCount));
        buf.append(labels[7]).append(Integer.toString(this.hitCount));
        buf.append(labels[6]).append(Integer.toString(this.evictionCount));
        int hitPercent = this.getCount != 0 ? 100 * this.hitCount / this.getCount : 0;
        buf.append(labels[4]).append(Integer.toString(hitPercent)).append("");
        String result = buf.toString();
        if (flag) {
            ReflectFlags.debugFlag = !ReflectFlags.debugFlag;
        }

        return result;
    }

    static {
        // labels and logger name are stored XOR-encoded
        char[] chars;
        int length;
        // Builds the eight labels one after another with the same repeating five-character key,
        // then the logger name with that key.
        String[] strings = new String[8];

        chars = "".toCharArray();
        length = chars.length;
        for (int i = 0; i < length; ++i) {
            chars[i] = (char)(chars[i] ^ switch (i % 5) {
                case 0 -> '~';
                case 1 -> 'V';
                case 2 -> '\u0014';
                case 3 -> '\u0013';
                default -> 'f';
            });
        }

        strings[0] = (new String(chars)).intern();

        chars = "".toCharArray();
        length = chars.length;

        for (int i = 0; i < length; ++i) {
            chars[i] = (char)(chars[i] ^ switch (i % 5) {
                case 0 -> '~';
                case 1 -> 'V';
                case 2 -> '\u0014';
                case 3 -> '\u0013';
                default -> 'f';
            });
        }

        strings[1] = (new String(chars)).intern();

        chars = "".toCharArray();
        length = chars.length;

        for (int i = 0; i < length; ++i) {
            chars[i] = (char)(chars[i] ^ switch (i % 5) {
                case 0 -> '~';
                case 1 -> 'V';
                case 2 -> '\u0014';
                case 3 -> '\u0013';
                default -> 'f';
            });
        }

        strings[2] = (new String(chars)).intern();

        chars = "".toCharArray();
        length = chars.length;

        for (int i = 0; i < length; ++i) {
            chars[i] = (char)(chars[i] ^ switch (i % 5) {
                case 0 -> '~';
                case 1 -> 'V';
                case 2 -> '\u0014';
                case 3 -> '\u0013';
                default -> 'f';
            });
        }

        strings[3] = (new String(chars)).intern();

        chars = "".toCharArray();
        length = chars.length;

        for (int i = 0; i < length; ++i) {
            chars[i] = (char)(chars[i] ^ switch (i % 5) {
                case 0 -> '~';
                case 1 -> 'V';
                case 2 -> '\u0014';
                case 3 -> '\u0013';
                default -> 'f';
            });
        }

        strings[4] = (new String(chars)).intern();

        chars = "".toCharArray();
        length = chars.length;

        for (int i = 0; i < length; ++i) {
            chars[i] = (char)(chars[i] ^ switch (i % 5) {
                case 0 -> '~';
                case 1 -> 'V';
                case 2 -> '\u0014';
                case 3 -> '\u0013';
                default -> 'f';
            });
        }

        strings[5] = (new String(chars)).intern();

        chars = "".toCharArray();
        length = chars.length;

        for (int i = 0; i < length; ++i) {
            chars[i] = (char)(chars[i] ^ switch (i % 5) {
                case 0 -> '~';
                case 1 -> 'V';
                case 2 -> '\u0014';
                case 3 -> '\u0013';
                default -> 'f';
            });
        }

        strings[6] = (new String(chars)).intern();

        chars = "".toCharArray();
        length = chars.length;

        for (int i = 0; i < length; ++i) {
            chars[i] = (char)(chars[i] ^ switch (i % 5) {
                case 0 -> '~';
                case 1 -> 'V';
                case 2 -> '\u0014';
                case 3 -> '\u0013';
                default -> 'f';
            });
        }

        strings[7] = (new String(chars)).intern();
        // Published only after all eight entries are filled.
        labels = strings;

        chars = "".toCharArray();
        length = chars.length;

        for (int i = 0; i < length; ++i) {
            chars[i] = (char)(chars[i] ^ switch (i % 5) {
                case 0 -> '~';
                case 1 -> 'V';
                case 2 -> '\u0014';
                case 3 -> '\u0013';
                default -> 'f';
            });
        }

        // Created during class initialization, so it exists before any cache method logs.
        logger = Logger.getLogger((new String(chars)).intern());

        // The default interval is set last; setInterval can change it later.
        interval = DEFAULT_INTERVAL;
    }
}
