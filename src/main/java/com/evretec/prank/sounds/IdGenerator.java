package com.evretec.prank.sounds;

import java.util.concurrent.atomic.AtomicInteger;

final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * A number not handed out before in this process.
     */
    static int next() {
        // The first value is 1; past Integer.MAX_VALUE it wraps to negative numbers.
        return last.incrementAndGet();
    }
}
