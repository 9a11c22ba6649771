/*
 * Base of the app's screens: each onCreate rebuilds the country-name map and window size and sets
 * the action bar's up button from useHomeButton, which subclasses override. The static dbHelper is
 * assigned by App before any screen runs. connectedServer is shared by every screen, so both
 * fields outlive any one activity. getIpInfo fills a server's city on a worker thread and calls
 * ipInfoResult back on the main thread. newConnecting hands a server to HomeActivity by intent.
 */
package com.valtavo.yoozvpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavo.yoozvpn.model.Server;
import com.valtavo.yoozvpn.util.CountriesNames;
import com.valtavo.yoozvpn.util.DBHelper;
import com.valtavo.yoozvpn.util.LoadData;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

/**
 * What the app's screens share: the server database, the server recorded as connected, country
 * names, the window size and the way to HomeActivity with a server.
 */
public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";
    /**
     * Answers with JSON holding the "city" of the IP address appended to it.
     */
    private static final String IP_INFO_URL = "http://ip-api.example/json/";

    /**
     * Set once in App.onCreate; getRandomServer and LoadData read it, so they need that to have
     * run first.
     */
    public static DBHelper dbHelper;
    /**
     * The server recorded as connected; it is static so every screen sees the same one, and it is
     * null when none is recorded.
     */
    public static Server connectedServer;

    protected Map<String, String> localeCountries;
    protected boolean hideCurrentConnection = false;
    protected int widthWindow;
    protected int heightWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localeCountries = CountriesNames.getCountries();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        widthWindow = metrics.widthPixels;
        heightWindow = metrics.heightPixels;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(useHomeButton());
        }
    }

    /**
     * Whether the action bar shows the up button, which goes back.
     */
    protected boolean useHomeButton() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button acts as back, so it returns to whichever screen lies beneath.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called on the main thread once getIpInfo has set a server's city.
     */
    protected void ipInfoResult() {
    }

    /**
     * Looks up the city of the server's IP address in the background. A failure is only logged.
     */
    protected void getIpInfo(final Server server) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = LoadData.openStream(IP_INFO_URL + server.getIp())) {
                    // The \\A delimiter matches only at the start of input, so next() returns the
                    // whole body as one token; an empty body throws NoSuchElementException, which
                    // the RuntimeException catch logs.
                    String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    // A body without a "city" key throws JSONException, which leaves the city
                    // unchanged and skips the callback.
                    server.setCity(new JSONObject(json).getString("city"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ipInfoResult();
                        }
                    });
                } catch (IOException | JSONException | RuntimeException e) {
                    Log.w(TAG, "no IP info for " + server.getIp() + ": " + e);
                }
            }
        }).start();
    }

    /**
     * A random free (VPN Gate) server, or null when none is stored.
     */
    protected Server getRandomServer() {
        List<Server> servers = dbHelper.getServersVpngate();
        // A new Random is made on each call; with three servers, nextInt(3) picks index 0, 1 or 2.
        return servers.isEmpty() ? null : servers.get(new Random().nextInt(servers.size()));
    }

    /**
     * Opens HomeActivity with the server to show and connect to.
     */
    protected void newConnecting(Server server, boolean fastConnection, boolean autoConnection) {
        Intent intent = new Intent(this, HomeActivity.class);
        // The key is the class's canonical name, so the receiver must read the server under that
        // same key.
        intent.putExtra(Server.class.getCanonicalName(), server);
        intent.putExtra("fastConnection", fastConnection);
        intent.putExtra("autoConnection", autoConnection);
        startActivity(intent);
    }
}
