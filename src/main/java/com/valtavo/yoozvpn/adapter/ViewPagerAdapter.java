/*
 * Supplies three pager pages: position 0 is a new PremiumFragment, 1 a VpnbookFragment and 2 a
 * BookmarkFragment, each with a title string from the application's resources. getItem,
 * getPageTitle and getCount must agree on this order; any position above 2 yields null from both
 * lookups.
 */
package com.valtavo.yoozvpn.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.valtavo.yoozvpn.App;
import com.valtavo.yoozvpn.R;
import com.valtavo.yoozvpn.fragment.BookmarkFragment;
import com.valtavo.yoozvpn.fragment.PremiumFragment;
import com.valtavo.yoozvpn.fragment.VpnbookFragment;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    public ViewPagerAdapter(FragmentManager fm) {
        super (fm);
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on each call, and the pager decides when to ask for one.
        Fragment fragment = null;
        if (position == 1)
            fragment = new VpnbookFragment();
        else if (position == 0)
            fragment = new PremiumFragment();
        else if (position == 2)
            fragment = new BookmarkFragment();
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are read through the App instance's resources, not through a context passed in.
        String title = null;
        if (position == 1)
            title = App.getInstance().getResources().getString( R.string.vpngate_server );
        else if (position == 0)
            title = App.getInstance().getResources().getString( R.string.premium);
        else if (position == 2)
            title = App.getInstance().getResources().getString( R.string.bookmarks);
        return title;
    }

    @Override
    public int getCount() {
        // Must equal the number of positions handled in getItem and getPageTitle.
        return 3;
    }
}
