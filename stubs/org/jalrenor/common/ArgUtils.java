/*
 * Stand-in for the shared commons library: argument checks that throw IllegalArgumentException.
 */
package org.jalrenor.common;

public final class ArgUtils {

    private ArgUtils() {
    }

    /**
     * Returns the value when it holds a non-whitespace character; otherwise throws with the message.
     */
    public static String requireNonBlank(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * Returns the value when it is above zero; otherwise throws with the message.
     */
    public static long requirePositive(long value, String message) {
        if (value <= 0) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * Returns the value when it is above zero; otherwise throws with the message.
     */
    public static int requirePositive(int value, String message) {
        if (value <= 0) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
