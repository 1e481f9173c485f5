/*
 * Hands out ids from 1001 upward, and incrementAndGet gives each caller, on any thread, a distinct
 * value within one process.
 */
package com.dev.app.fadl.chakir;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids for notifications and request codes for their PendingIntents, each used once. */
public final class NotificationIds {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
