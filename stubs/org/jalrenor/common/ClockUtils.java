/*
 * Stand-in for the shared commons library: the wall clock.
 */
package org.jalrenor.common;

public final class ClockUtils {

    private ClockUtils() {
    }

    /**
     * Milliseconds since the epoch.
     */
    public static long epochMillis() {
        return System.currentTimeMillis();
    }
}
