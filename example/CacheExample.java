/*
 * Builds two string caches from the command-line keys and prints what each keeps. The first holds
 * at most two entries and its filter spares the first key. The second drops entries left idle for
 * 500 ms, while maintenance runs every 100 ms.
 */
import com.fenvetra.ee.agent.util.AbstractCache;
import com.fenvetra.ee.agent.util.CacheKey;
import com.fenvetra.ee.agent.util.EvictionFilter;

/** Stores the keys given on the command line (value: the key upper-cased) in a size-bounded and an expiring cache. */
public class CacheExample {
    static class StringCache extends AbstractCache<String, String> {
        StringCache(String name, int maxSize, long expireAfterAccess, EvictionFilter<String, String> filter) {
            // The second argument, the evict percent in the tests, is fixed at 0 here. Every put,
            // get and remove goes through toKey.
            super(maxSize, 0, name, expireAfterAccess, filter, null);
        }

        @Override
        protected CacheKey toKey(String key) {
            return new CacheKey(key);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length < 2) {
            System.out.println("usage: CacheExample KEY KEY [KEY...]");
            return;
        }
        String pinned = args[0];
        // canEvict answers false only for the first key, so trimming passes over it while other
        // entries can go.
        StringCache bounded = new StringCache("bounded", 2, 0, (key, value) -> !key.equals(pinned));
        for (String key : args) {
            bounded.put(key, key.toUpperCase());
        }
        System.out.println("maxSize 2, the filter keeps " + pinned + "; size " + bounded.size());
        for (String key : args) {
            String value = bounded.get(key);
            System.out.println("  get " + key + " -> " + (value == null ? "null (evicted)" : value));
        }
        // As the tests assert, putIfAbsent on a present key returns the stored value and leaves it
        // in place.
        System.out.println("putIfAbsent " + pinned + " -> " + bounded.putIfAbsent(pinned, "other"));
        System.out.println("putIfAbsent new -> " + bounded.putIfAbsent("new", "NEW") + ", then get -> " + bounded.get("new"));
        bounded.remove(pinned);
        System.out.println("remove " + pinned + ", then get -> " + bounded.get(pinned));
        System.out.println("statistics: " + bounded);

        // The interval is static and shared by every cache; the tests expect a new interval to
        // reschedule the running task at once.
        AbstractCache.setInterval(100);
        StringCache expiring = new StringCache("expiring", 0, 500, null);
        expiring.put(args[0], args[0].toUpperCase());
        expiring.put(args[1], args[1].toUpperCase());
        // The bounded cache has expireAfterAccess 0, which the tests show is not counted among
        // live expiring caches.
        System.out.println("expireAfterAccess 500 ms, interval " + AbstractCache.getInterval()
                + " ms, live expiring caches: " + AbstractCache.liveInstanceCount());
        // Ten reads 100 ms apart keep the second key's access recent, while the first key stays
        // idle past 500 ms and a maintenance pass can drop it.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            expiring.get(args[1]);
        }
        System.out.println("after 1 s with only " + args[1] + " read: size " + expiring.size()
                + ", get " + args[1] + " -> " + expiring.get(args[1]) + ", get " + args[0] + " -> " + expiring.get(args[0]));
        System.out.println("statistics: " + expiring);
    }
}
