package com.mivorio.dev603083.app934728;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct ids, used as PendingIntent request codes so that one pending intent does
 * not replace another.
 */
final class IdGenerator {
    /**
     * The first id is 1. Ids restart with each process.
     */
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
