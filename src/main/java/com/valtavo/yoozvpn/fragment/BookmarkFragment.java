/*
 * Shows the bookmarked servers from the shared database helper in a swipe-to-refresh vertical
 * list. onCreateView builds the list and the first adapter. onRefresh re-reads the bookmarks and
 * swaps in a new adapter, and setUserVisibleHint calls it whenever the tab becomes visible after
 * the views exist. Tapping a row hands that server's host name back to the host activity as a
 * RESULT_OK intent and closes the activity, so the screen acts as a picker for whoever opened it.
 */
package com.valtavo.yoozvpn.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavo.yoozvpn.App;
import com.valtavo.yoozvpn.R;
import com.valtavo.yoozvpn.activity.BaseActivity;
import com.valtavo.yoozvpn.activity.HomeActivity;
import com.valtavo.yoozvpn.adapter.BookmarkServerListAdapter;
import com.valtavo.yoozvpn.model.Server;

import java.util.List;

/**
 * Class for implementing fragment with tab
 */
public class BookmarkFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Stays null until onCreateView runs, and setUserVisibleHint checks it to know whether
     * onRefresh can touch the views yet.
     */
    RecyclerView recyclerView;
    /**
     * Holds the list the current adapter was built from, and onRefresh replaces it with a fresh
     * database read.
     */
    private List<Server> countryList;
    BookmarkServerListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        //inflating layout
        View rootView = inflater.inflate(R.layout.fragment_bookmark, container, false);

        //List bookmarks saved in the database
        countryList = BaseActivity.dbHelper.getBookmarks();

        //Using to refresh layout

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // A pull-down calls onRefresh on this fragment, which reloads and rebinds the whole list.
        swipeRefreshLayout.setOnRefreshListener(this);

        //getting adapter for bookmarks servers
        adapter = new BookmarkServerListAdapter(countryList, getActivity(), BaseActivity.dbHelper);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // With nested scrolling off, the list does not pass its scroll to an enclosing scrolling
        // parent.
        recyclerView.setNestedScrollingEnabled(false);

        //item decoration
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(App.getInstance(), DividerItemDecoration.VERTICAL);
        // The divider drawable is taken from the application instance rather than the fragment's
        // context, so it works the same whatever activity hosts the tab.
        dividerItemDecoration.setDrawable(App.getInstance().getResources().getDrawable(R.drawable.bg_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        //set adapter for recyclerView to display bookmark servers
        recyclerView.setAdapter(adapter);

        //event onClick for each item
        adapter.setOnItemClickListener(new BookmarkServerListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Server server) {
                // The result carries only the host name, under the key "hostname"; the receiver
                // has to look the server up again from it.
                Intent i = new Intent(App.getInstance(), HomeActivity.class);
                i.putExtra("hostname", server.getHostName());
                getActivity().setResult(Activity.RESULT_OK, i);
                // Finishing right after setResult makes the chosen server reach the caller at
                // once, as with a picker.
                getActivity().finish();
            }
        });

        return rootView;
    }

    @Override
    public void onRefresh() {

        // Bookmarks are read again from the database so additions or removals made elsewhere
        // appear.
        countryList = BaseActivity.dbHelper.getBookmarks();

        // A new adapter replaces the old one instead of updating its list, so the click listener
        // must be attached again below or taps on the refreshed rows would do nothing.
        adapter = new BookmarkServerListAdapter(countryList, getActivity(), BaseActivity.dbHelper);
        adapter.notifyDataSetChanged();

        recyclerView.setAdapter(adapter);
        // Stops the pull-to-refresh spinner; the reload above is synchronous, so the list is ready
        // by now.
        swipeRefreshLayout.setRefreshing(false);
        adapter.setOnItemClickListener(new BookmarkServerListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Server server) {

                Intent i = new Intent(App.getInstance(), HomeActivity.class);
                i.putExtra("hostname", server.getHostName());
                getActivity().setResult(Activity.RESULT_OK, i);
                getActivity().finish();

            }
        });


    }

    /**
     * Refreshes each time this tab becomes visible, so bookmarks changed elsewhere show up.
     * onRefresh uses views built in onCreateView; before they exist, onCreateView loads the
     * bookmarks itself.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && recyclerView != null) {
            onRefresh();
        }
    }
}
