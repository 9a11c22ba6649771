/*
 * Turns each traffic report into updated running totals in PropertiesService and one broadcast
 * that carries the session and total sizes as text plus the connect time.
 */
package com.valtavo.yoozvpn.util;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

/**
 * Traffic figures: the VPN service reports its byte counts here, the totals are kept by
 * PropertiesService and the screens hear of them through the "traffic_action" broadcast.
 */
public class TotalTraffic {

    public static final String TRAFFIC_ACTION = "traffic_action";

    /**
     * Adds one report of the running connection to the totals and broadcasts the session and
     * total figures as text. in and out are the session's bytes so far, diffIn and diffOut the
     * bytes since the last report, timeConnect the time the connection came up.
     */
    public static void calcTraffic(Context context, long in, long out, long diffIn, long diffOut, long timeConnect) {
        // Totals grow by the diffs, not by in and out, which are cumulative for the session:
        // reports of 1000 and then 3048 received bytes, with diffs 1000 and 2048, add up to 3048.
        long totalIn = PropertiesService.getDownloaded() + diffIn;
        long totalOut = PropertiesService.getUploaded() + diffOut;
        PropertiesService.setDownloaded(totalIn);
        PropertiesService.setUploaded(totalOut);

        Intent traffic = new Intent(TRAFFIC_ACTION);
        // setPackage keeps the broadcast inside the app, which lets receivers registered as not
        // exported hear it.
        traffic.setPackage(context.getPackageName());
        traffic.putExtra("download_session", humanReadableByteCount(in));
        traffic.putExtra("upload_session", humanReadableByteCount(out));
        traffic.putExtra("download_all", humanReadableByteCount(totalIn));
        traffic.putExtra("upload_all", humanReadableByteCount(totalOut));
        traffic.putExtra("time_connect", timeConnect);
        context.sendBroadcast(traffic);
    }

    /**
     * 1023 gives "1023 B", 1536 gives "1.5 KB", 5242880 gives "5.0 MB".
     */
    private static String humanReadableByteCount(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // exp is the power of 1024 below bytes: for 3000, log 3000 / log 1024 ≈ 1.15, so exp is 1,
        // 3000/1024 ≈ 2.93, and the text is "2.9 KB".
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }
}
