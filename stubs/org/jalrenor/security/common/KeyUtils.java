/*
 * Stand-in for the security library: waits for a key that another process writes.
 */
package org.jalrenor.security.common;

import java.util.function.Supplier;

public final class KeyUtils {
    private static final long POLL_INTERVAL_MS = 500;

    private KeyUtils() {
    }

    /**
     * Asks the supplier every 500 ms until it gives a non-blank key and returns that key. Throws
     * IllegalStateException naming the key once timeoutMs has passed without one, or when the
     * waiting thread is interrupted. Exceptions of the supplier pass through.
     */
    public static String waitForKey(String keyName, long timeoutMs, Supplier<String> keySupplier) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            String key = keySupplier.get();
            if (key != null && !key.isBlank()) {
                return key;
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new IllegalStateException(keyName + " was not found after waiting " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(Math.min(POLL_INTERVAL_MS, left));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for " + keyName, e);
            }
        }
    }
}
