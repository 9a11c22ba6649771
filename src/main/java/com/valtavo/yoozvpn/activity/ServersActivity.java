/*
 * Lists VPN servers in two groups and returns the hostname of the tapped server to the calling
 * screen as a RESULT_OK intent before finishing. Lists are first filled from the stored data
 * (dbHelper, from BaseActivity), then onRefresh downloads the premium CSV and, once that
 * completes, rebuilds the premium list and downloads the free CSV. Premium entries are kept only
 * when their score is "1". The free group normally shows three servers, taken randomly after a
 * refresh, and "show more" swaps in the whole free list. The three list fields are shared between
 * onCreate, the click handlers and both completion callbacks, which replace them with new lists.
 */
package com.valtavo.yoozvpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavo.yoozvpn.App;
import com.valtavo.yoozvpn.R;
import com.valtavo.yoozvpn.adapter.ServerListPremiumAdapter;
import com.valtavo.yoozvpn.adapter.ServerList_Free_VIP_Adapter;
import com.valtavo.yoozvpn.model.Server;
import com.valtavo.yoozvpn.util.LoadData;

import im.crisp.client.ChatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServersActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * free_CountryList starts null; only premium_CountryList gets an initial list.
     * freeVIPCountryTemp holds the free servers actually shown.
     */
    private List<Server> free_CountryList, premium_CountryList = new ArrayList<>();
    private List<Server> freeVIPCountryTemp = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView freeVIP_RecyclerView, premiumRecyclerView;
    private ServerListPremiumAdapter premiumAdapter;
    private ServerList_Free_VIP_Adapter freeVIPAdapter;
    /**
     * File name and URL handed to LoadData.downloadCSVFile for the first, premium, download.
     */
    private String VPNBOOK_FILE_NAME = "m.csv", VPNBOOK_BASE_URL = "https://app.server-list.example/m.csv";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);


        freeVIP_RecyclerView = findViewById(R.id.rv_free_servers);
        premiumRecyclerView = findViewById(R.id.rv_premium_servers);

        findViewById(R.id.cv_go_premium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                startActivity(intent);
            }
        });


        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String localeCountryName = bundle.getString("localeCountryName");
            String code = bundle.getString("code");
            String ip = bundle.getString("ip");
            ((TextView) findViewById(R.id.txtCountry)).setText(localeCountryName);
            ((TextView) findViewById(R.id.tv_ip)).setText(ip);
            ((ImageView) findViewById(R.id.imgCountry)).setImageResource(getResources().getIdentifier(code, "drawable", getPackageName()));
        }

        // onRefresh only starts the download; setFreeAdapter then fills the lists at once from
        // data already stored, and the completion callbacks rebuild them later.
        onRefresh();
        setFreeAdapter();



        findViewById(R.id.tv_show_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loads the full free list; freeVIPCountryTemp then refers to the same list, so
                // the adapter shows every free server.
                free_CountryList = dbHelper.getServersVpngate();
                freeVIPCountryTemp = free_CountryList;
                notifyFreeVIP_Adapter();
            }
        });

        findViewById(R.id.tv_show_more_premium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button hides itself, so the premium list can be rebuilt this way only once
                // per refresh.
                findViewById(R.id.tv_show_more_premium).setVisibility(View.GONE);
                // Rebuilds the premium adapter over the same filtered list.
                premiumAdapter = new ServerListPremiumAdapter(ServersActivity.this, premium_CountryList);
                premiumAdapter.notifyDataSetChanged();
                premiumRecyclerView.setAdapter(premiumAdapter);
                premiumAdapter.setOnItemClickListener(new ServerListPremiumAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Server server) {
                        Intent intent = new Intent(App.getInstance(), HomeActivity.class);
                        intent.putExtra("hostname", server.getHostName());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });

            }
        });


        final RelativeLayout relBack = findViewById(R.id.rl_back_c);
        relBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Builds a new adapter and layout manager on each call rather than updating the existing
     * adapter, so the list shown is whatever freeVIPCountryTemp refers to at that moment.
     */
    private void notifyFreeVIP_Adapter(){
        freeVIPAdapter = new ServerList_Free_VIP_Adapter(this, freeVIPCountryTemp);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        freeVIP_RecyclerView.setLayoutManager(linearLayoutManager);
        freeVIP_RecyclerView.setItemAnimator(new DefaultItemAnimator());
        freeVIP_RecyclerView.setAdapter(freeVIPAdapter);
        freeVIPAdapter.notifyDataSetChanged();
        freeVIPAdapter.setOnItemClickListener(new ServerList_Free_VIP_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(Server server) {
                // The chosen hostname goes back to the caller as the activity result; this
                // activity then finishes.
                Intent intent = new Intent(App.getInstance(), HomeActivity.class);
                intent.putExtra("hostname", server.getHostName());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
    private void setFreeAdapter(){
        List<Server> premiumCountryList = dbHelper.getServersPremium();
        for (int i = 0; i < premiumCountryList.size(); i++) {
            // Only premium servers whose score is exactly "1" are kept.
            if (premiumCountryList.get(i).getScore().equals("1")){
                premium_CountryList.add(premiumCountryList.get(i));
            }
        }

        free_CountryList = dbHelper.getServersVpngate();
        // Needs at least three servers; with 5 stored, entries 0 to 2 are shown, and with 2 or
        // fewer nothing is added and the free list stays empty.
        if (free_CountryList.size() > 2) {
            freeVIPCountryTemp.add(free_CountryList.get(0));
            freeVIPCountryTemp.add(free_CountryList.get(1));
            freeVIPCountryTemp.add(free_CountryList.get(2));
        }
        notifyFreeVIP_Adapter();
        setPremiumAdapter();
    }
    /**
     * The premium adapter works directly on premium_CountryList, so that field must be filled
     * before this is called.
     */
    private void setPremiumAdapter() {
        premiumAdapter = new ServerListPremiumAdapter(this, premium_CountryList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        premiumRecyclerView.setLayoutManager(linearLayoutManager);
        premiumRecyclerView.setItemAnimator(new DefaultItemAnimator());
        premiumRecyclerView.setAdapter(premiumAdapter);
        premiumAdapter.setOnItemClickListener(new ServerListPremiumAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Server server) {
                Intent intent = new Intent(App.getInstance(), HomeActivity.class);
                intent.putExtra("hostname", server.getHostName());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }


    @Override
    public void onRefresh() {
        LoadData.downloadCSVFile(ServersActivity.this, swipeRefreshLayout, VPNBOOK_BASE_URL, VPNBOOK_FILE_NAME);
        // The listener runs once the premium CSV download completes and rebuilds all three lists
        // from the refreshed data.
        LoadData.setOnCompleteRefresh(new LoadData.OnCompleteRefreshListener() {
            @Override
            public void onComplete() {
                findViewById(R.id.tv_show_more).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_show_more_premium).setVisibility(View.GONE);
                // Clearing the old lists first empties the data still held by the current adapters
                // before the fields point at new lists.
                if (free_CountryList != null) {
                    free_CountryList.clear();
                }
                free_CountryList = new ArrayList<>();
                if (premium_CountryList != null) {
                    premium_CountryList.clear();
                }
                premium_CountryList = new ArrayList<>();
                if (freeVIPCountryTemp != null) {
                    freeVIPCountryTemp.clear();
                }
                freeVIPCountryTemp = new ArrayList<>();

                List<Server> premiumCountryList = dbHelper.getServersPremium();
                for (int i = 0; i < premiumCountryList.size(); i++) {
                    if (premiumCountryList.get(i).getScore().equals("1")){
                        premium_CountryList.add(premiumCountryList.get(i));
                    }
                }
                setPremiumAdapter();

                // Rebuilt only if the free adapter already exists; freeVIPCountryTemp is now
                // empty, so the free list stays blank until the second download completes.
                if (freeVIPAdapter != null) {
                    notifyFreeVIP_Adapter();
                }


                // Once the premium list is loaded, fetch the free server list
                LoadData.downloadCSVFile(ServersActivity.this, swipeRefreshLayout, "https://upf.mirror-list.example/vpngate", "vpngate.csv");
                // The nested listener is registered after the free CSV download starts, the same
                // order as the outer call.
                LoadData.setOnCompleteRefresh(new LoadData.OnCompleteRefreshListener() {
                    @Override
                    public void onComplete() {
                        free_CountryList = dbHelper.getServersVpngate();
                        // Shuffled in place so the three shown servers are random; with 10 stored
                        // servers, any 3 of them may appear.
                        Collections.shuffle(free_CountryList);
                        // Fills the list only while it is still empty and at least three servers
                        // exist, so the shown free servers are picked once per refresh.
                        if (freeVIPCountryTemp.size() < 1 && free_CountryList.size() > 2) {
                            freeVIPCountryTemp.add(free_CountryList.get(0));
                            freeVIPCountryTemp.add(free_CountryList.get(1));
                            freeVIPCountryTemp.add(free_CountryList.get(2));
                            notifyFreeVIP_Adapter();
                        }
                    }
                });
            }
        });
    }

}
