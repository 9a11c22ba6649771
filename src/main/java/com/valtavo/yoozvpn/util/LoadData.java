/*
 * Fetches a server list over HTTP on a new thread and writes it to a file, named by the caller, in
 * the app's files directory. It then parses the file and, when at least one server was found,
 * replaces that kind's rows in the shared DBHelper. Whatever the outcome, the end is posted to the
 * main thread, where the spinner stops and the single static listener runs. openStream is the HTTP
 * entry used here and by BaseActivity's IP lookup.
 */
package com.valtavo.yoozvpn.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavo.yoozvpn.activity.BaseActivity;
import com.valtavo.yoozvpn.model.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads a server list in the background, keeps the file in the app's files and stores its
 * servers. The file "vpngate.csv" holds the free VPN Gate list, any other name the premium list.
 */
public class LoadData {

    private static final String TAG = "LoadData";
    /**
     * One listener serves all downloads; each setOnCompleteRefresh replaces the previous one, and
     * the listener is called when any download completes.
     */
    private static OnCompleteRefreshListener onCompleteRefreshListener;

    public interface OnCompleteRefreshListener {
        void onComplete();
    }

    /**
     * The listener is read when a download ends, so one set after starting the download is the
     * one called.
     */
    public static void setOnCompleteRefresh(OnCompleteRefreshListener listener) {
        onCompleteRefreshListener = listener;
    }

    /**
     * A failed download keeps the stored servers. Either way the spinner, when there is one, stops
     * and the listener is called on the main thread.
     */
    public static void downloadCSVFile(Context context, SwipeRefreshLayout swipeRefreshLayout, String url, String fileName) {
        final File file = new File(context.getApplicationContext().getFilesDir(), fileName);
        final int type = fileName.equals("vpngate.csv") ? DBHelper.TYPE_VPNGATE : DBHelper.TYPE_PREMIUM;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The file is overwritten from the start, and both streams close before parse
                    // reads it back.
                    try (InputStream in = openStream(url); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    List<Server> servers = parse(file);
                    // An empty result counts as a failure, so putServers, which deletes before
                    // inserting, never wipes the stored list.
                    if (servers.isEmpty()) {
                        throw new IOException("no servers in " + url);
                    }
                    BaseActivity.dbHelper.putServers(type, servers);
                } catch (IOException e) {
                    Log.w(TAG, "download of " + url + " failed: " + e);
                }
                // Posting to the main looper lets the spinner and the listener touch views; this
                // runs after success and failure alike.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        if (onCompleteRefreshListener != null) {
                            onCompleteRefreshListener.onComplete();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Opens an address for reading. When the system property yoozvpn.host is set (as in
     * "http://127.0.0.1:8080"), it replaces the address's scheme and host.
     */
    public static InputStream openStream(String url) throws IOException {
        String host = System.getProperty("yoozvpn.host");
        if (host != null && !host.isEmpty()) {
            URI uri = URI.create(url);
            // Only the scheme and host are swapped: for the IP lookup, the path "/json/" plus the
            // IP and any query are kept, still percent-encoded as the getRaw methods return them.
            url = host + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten seconds for connecting and ten for each read, so a stalled server ends in an
        // IOException rather than a hung thread.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // An HTTP error status shows up here as an IOException.
        return connection.getInputStream();
    }

    /**
     * Reads a list in VPN Gate's CSV form. Lines starting with '*' or '#' are headers; a line
     * with fewer than the 15 fields or a speed that is no number is skipped.
     */
    private static List<Server> parse(File file) throws IOException {
        List<Server> servers = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // The limit -1 keeps trailing empty fields, so a row that ends in empty columns
                // still counts all 15.
                String[] fields = line.split(",", -1);
                if (line.startsWith("*") || line.startsWith("#") || fields.length < 15) {
                    continue;
                }
                long speed;
                try {
                    speed = Long.parseLong(fields[4]);
                } catch (NumberFormatException e) {
                    continue;
                }
                // Columns used: 0 host name, 1 IP, 2 score, 3 ping, 4 speed, 5 long and 6 short
                // country name, and 14 the config; 7 to 13 are skipped.
                servers.add(new Server(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5],
                        fields[6], fields[14].trim(), ConnectionQuality.getQuality(fields[3], speed)));
            }
        }
        return servers;
    }
}
