/*
 * Hosts the server list as swipeable pages with matching tabs, backed by a ViewPagerAdapter; the
 * back control closes the screen.
 */
package com.valtavo.yoozvpn.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.valtavo.yoozvpn.R;
import com.valtavo.yoozvpn.adapter.ViewPagerAdapter;

public class ServersListActivity extends BaseActivity {
    RelativeLayout relBack;
    ViewPagerAdapter viewPagerAdapter;
    private ViewPager viewPager;
    private TabLayout tab;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers_list);
        setTitle(getResources().getString(R.string.server_list));

        viewPager = findViewById(R.id.viewPager);
        // Keeps up to three pages on each side of the current one alive, so swiping does not
        // recreate their fragments.
        viewPager.setOffscreenPageLimit(3);

        tab = findViewById(R.id.tabLayout);

        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        // Builds the tabs from the adapter's pages and keeps tab selection and swiping in step.
        tab.setupWithViewPager(viewPager);
        relBack = findViewById(R.id.relBack);
        relBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
