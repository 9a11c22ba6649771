/*
 * Lists the premium servers stored in the shared database and keeps them current from a downloaded
 * CSV. onCreateView shows the stored list at once and then calls onRefresh. onRefresh, also run by
 * a pull-down, starts a download through LoadData and registers a completion listener. That
 * listener re-reads the premium servers and swaps in a new adapter. Tapping a row returns the
 * server's host name to the host activity with RESULT_OK and finishes it.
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
import com.valtavo.yoozvpn.adapter.ServerList_Free_VIP_Adapter;
import com.valtavo.yoozvpn.model.Server;
import com.valtavo.yoozvpn.util.LoadData;

import java.util.List;

public class PremiumFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    RecyclerView recyclerView;
    private List<Server> countryList;
    private ServerList_Free_VIP_Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * File name and URL are both handed to LoadData.downloadCSVFile.
     */
    private final String VPNBOOK_FILE_NAME = "vpnbook.csv";
    private final String VPNBOOK_BASE_URL="https://app.serverlist.example/m.csv";


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_premium, container, false);


        // The stored list is shown straight away, so the screen has content while the download
        // runs.
        countryList = BaseActivity.dbHelper.getServersPremium();
        adapter = new ServerList_Free_VIP_Adapter(getActivity(),countryList);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // The same layout is passed to downloadCSVFile, and this fragment never calls
        // setRefreshing(false) itself.
        swipeRefreshLayout.setOnRefreshListener(this);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(App.getInstance(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(App.getInstance().getResources().getDrawable(R.drawable.bg_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);


        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new ServerList_Free_VIP_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(Server server) {
                Intent i = new Intent(App.getInstance(), HomeActivity.class);
                i.putExtra("hostname", server.getHostName());
                getActivity().setResult(Activity.RESULT_OK, i);
                getActivity().finish();
            }
        });


        // Each new view starts a download. The call must come after swipeRefreshLayout and
        // recyclerView are assigned, because onRefresh and its completion callback use them.
        onRefresh();
        return rootView;
    }

    @Override
    public void onRefresh() {

        LoadData.downloadCSVFile(getContext(), swipeRefreshLayout, VPNBOOK_BASE_URL, VPNBOOK_FILE_NAME);
        // The listener is set through a static call on LoadData, so it is held by that class
        // rather than by this fragment.
        LoadData.setOnCompleteRefresh(new LoadData.OnCompleteRefreshListener() {
            @Override
            public void onComplete() {
                // The list is read from the database again, so whatever the download stored there
                // shows up.
                countryList = BaseActivity.dbHelper.getServersPremium();
                // A new adapter replaces the old one, so the click listener below has to be
                // attached again or taps on the new rows would do nothing.
                adapter = new ServerList_Free_VIP_Adapter(getActivity(),countryList);
                adapter.notifyDataSetChanged();
                recyclerView.setAdapter(adapter);
                adapter.setOnItemClickListener(new ServerList_Free_VIP_Adapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Server server) {
                        Intent i = new Intent(App.getInstance(), HomeActivity.class);
                        i.putExtra("hostname", server.getHostName());
                        getActivity().setResult(Activity.RESULT_OK, i);
                        getActivity().finish();
                    }
                });
            }
        });



    }
}
