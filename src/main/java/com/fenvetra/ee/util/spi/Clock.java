/*
 * Gives a long reading through now(); SystemClock supplies one in nanoseconds.
 */
package com.fenvetra.ee.util.spi;

public interface Clock {
    long now();
}
