/*
 * Turns a server's ping text and speed into one of three quality levels, and maps a level to a
 * drawable name.
 */
package com.valtavo.yoozvpn.util;

/**
 * A server's quality from its ping and speed: 3 excellent, 2 good, 1 bad.
 */
public class ConnectionQuality {

    public static final int BAD = 1;
    public static final int GOOD = 2;
    public static final int EXCELLENT = 3;

    /**
     * Excellent up to 50 ms and from 10 Mbit/s, good up to 150 ms and from 1 Mbit/s, else bad. A
     * ping that is no number ("-") is bad.
     */
    public static int getQuality(String ping, long speed) {
        // Example: ping "20" with speed 5242880 is under 50 ms but below 10000000, so it falls
        // through to the second check and gives GOOD.
        int ms;
        try {
            ms = Integer.parseInt(ping);
        } catch (NumberFormatException e) {
            return BAD;
        }
        if (ms <= 50 && speed >= 10000000) {
            return EXCELLENT;
        }
        if (ms <= 150 && speed >= 1000000) {
            return GOOD;
        }
        return BAD;
    }

    /**
     * The name of the drawable that shows a quality.
     */
    public static String getConnectIcon(int quality) {
        // Any value other than 3 or 2, including 0, gets the bad icon.
        switch (quality) {
            case EXCELLENT:
                return "ic_connect_excellent";
            case GOOD:
                return "ic_connect_good";
            default:
                return "ic_connect_bad";
        }
    }
}
