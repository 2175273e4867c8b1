/*
 * Hands out increasing ints from one shared counter; the first call returns 1001, and concurrent
 * callers get distinct codes.
 */
package com.fensaza.threedeesound;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each time, so that no two share their extras. */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
