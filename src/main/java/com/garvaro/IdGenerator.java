package com.garvaro;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out increasing ids, e.g. for PendingIntent request codes.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        // The first id is 1; ids restart in each process and wrap past Integer.MAX_VALUE.
        return lastId.incrementAndGet();
    }
}
