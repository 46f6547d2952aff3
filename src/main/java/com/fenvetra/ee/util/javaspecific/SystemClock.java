/*
 * Supplies the cache's access ticks from System.nanoTime. Its readings mean something only as
 * differences within one JVM.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.Clock;

/** A monotonic tick in nanoseconds, for ordering accesses; not a wall-clock time. */
public class SystemClock implements Clock {
    @Override
    public long now() {
        return System.nanoTime();
    }
}
