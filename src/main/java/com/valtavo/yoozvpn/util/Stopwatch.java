/*
 * Tracks a granted end time: the first addTimeVpn starts it from the static startTime, and each
 * call adds 60 minutes (3,600,000 ms).
 */
package com.valtavo.yoozvpn.util;

import java.util.concurrent.TimeUnit;

/**
 * The time a connection is granted: an end time that each addTimeVpn moves on by one period.
 */
public class Stopwatch {

    private static final long PERIOD = TimeUnit.MINUTES.toMillis(60);

    /**
     * When the connection began, in milliseconds; the first addTimeVpn counts from it.
     */
    public static long startTime;

    private long endTime;

    public long addTimeVpn() {
        // endTime 0 means not yet started; with startTime 1,000,000, the calls return 4,600,000
        // and then 8,200,000.
        if (endTime == 0) {
            endTime = startTime;
        }
        endTime += PERIOD;
        return endTime;
    }

    /**
     * Milliseconds left until the end time.
     */
    public long getDiff() {
        return endTime - System.currentTimeMillis();
    }
}
