package com.cyvinia.lelepons;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent, so that no two of them replace each other.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger nextCode = new AtomicInteger(1);

    public static int next() {
        // Atomic, so concurrent callers never get the same code. Codes start at 1.
        return nextCode.getAndIncrement();
    }
}
