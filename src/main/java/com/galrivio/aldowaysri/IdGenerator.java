package com.galrivio.aldowaysri;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that no other PendingIntent of the app has.
 */
public final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
