/*
 * Stand-in for the shared commons library: a shared pool for background tasks.
 */
package org.jalrenor.common;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ExecutionUtils {

    /**
     * Grows on demand; its daemon threads never keep the JVM alive.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newCachedThreadPool(Thread.ofPlatform().daemon().name("shared-exec-", 1).factory());

    private ExecutionUtils() {
    }

    /**
     * Runs the callable on the shared pool.
     */
    public static <T> Future<T> submit(Callable<T> callable) {
        return EXECUTOR.submit(callable);
    }
}
