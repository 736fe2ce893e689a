package com.ixlerel.dev28802.app853565;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodeSource {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeSource() {
    }

    /**
     * A PendingIntent request code not handed out before in this process.
     */
    static int next() {
        return lastCode.incrementAndGet();
    }
}
