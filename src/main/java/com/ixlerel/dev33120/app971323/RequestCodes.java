/*
 * An atomic counter that hands out PendingIntent request codes.
 */
package com.ixlerel.dev33120.app971323;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents, a new one each time, so that none replaces another. */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The first call returns 1000, then 1001 and so on; the count starts again with each new
        // process.
        return NEXT.getAndIncrement();
    }
}
