/*
 * Creates plain threads whose names append a counter, starting at 1, to the prefix. The counter is
 * atomic, so names stay distinct even when threads are created concurrently.
 */
package com.welnotix.metrics.cost.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread it makes with the given prefix and a running number, e.g. cost-check-1.
 */
public class CustomizableThreadFactory implements ThreadFactory {

    private final String threadNamePrefix;
    /**
     * The counter belongs to each factory instance, so two factories with the same prefix can
     * repeat names.
     */
    private final AtomicInteger threadCount = new AtomicInteger();

    public CustomizableThreadFactory(String threadNamePrefix) {
        this.threadNamePrefix = threadNamePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, threadNamePrefix + threadCount.incrementAndGet());
    }
}
