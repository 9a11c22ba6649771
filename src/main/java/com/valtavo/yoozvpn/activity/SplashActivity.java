/*
 * First screen: it starts the free list download, and on completion picks a random stored server
 * and opens HomeActivity with it, with fast connection on and auto connection off. A failed
 * download keeps the stored rows, so a server from an earlier list can still be chosen.
 */
package com.valtavo.yoozvpn.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.valtavo.yoozvpn.R;
import com.valtavo.yoozvpn.adapter.IntroAdapter;
import com.valtavo.yoozvpn.model.Server;
import com.valtavo.yoozvpn.util.LoadData;

/**
 * The start screen: shows the intro pages while the free server list downloads, then opens
 * HomeActivity with one of its servers.
 */
public class SplashActivity extends BaseActivity {

    private static final String VPNGATE_URL = "https://upf.mirror-list.example/vpngate";

    @Override
    protected boolean useHomeButton() {
        // The first screen has nothing to go back to.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ((ViewPager2) findViewById(R.id.introPager)).setAdapter(new IntroAdapter());

        LoadData.downloadCSVFile(this, null, VPNGATE_URL, "vpngate.csv");
        // Setting the listener after the download starts is fine: completion is posted to the main
        // thread, which stays busy in onCreate until this line has run.
        LoadData.setOnCompleteRefresh(new LoadData.OnCompleteRefreshListener() {
            @Override
            public void onComplete() {
                Server server = getRandomServer();
                // HomeActivity needs a server, so without one the start screen stays.
                if (server == null) {
                    ((TextView) findViewById(R.id.txtStatusLoading)).setText(R.string.no_servers);
                } else {
                    newConnecting(server, true, false);
                    // The start screen is removed, so back from HomeActivity does not return here.
                    finish();
                }
            }
        });
    }
}
