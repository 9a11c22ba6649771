/*
 * Shows the servers returned by the database helper's getServersVpnbook in a vertical list, built
 * once in onCreateView with no refresh path. Tapping a row returns that server's host name to the
 * host activity as a RESULT_OK intent under "hostname", then finishes the activity.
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

import com.valtavo.yoozvpn.App;
import com.valtavo.yoozvpn.R;
import com.valtavo.yoozvpn.activity.BaseActivity;
import com.valtavo.yoozvpn.activity.HomeActivity;
import com.valtavo.yoozvpn.adapter.ServerListAdapterNew;
import com.valtavo.yoozvpn.model.Server;

import java.util.List;

public class VpnbookFragment extends Fragment {


    RecyclerView recyclerView;
    private List<Server> countryList;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated from the fragment_vpngate layout.
        View rootView = inflater.inflate(R.layout.fragment_vpngate, container, false);


        // Read only once, so servers added to the database later appear only when the view is
        // created again.
        countryList = BaseActivity.dbHelper.getServersVpnbook();
        // The adapter is a local variable; nothing replaces it after this method, so no field is
        // needed.
        ServerListAdapterNew adapter = new ServerListAdapterNew(getActivity(),countryList);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);
        // The default divider is used here, with no custom drawable set.
        RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(App.getInstance(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new ServerListAdapterNew.OnItemClickListener() {
            @Override
            public void onItemClick(Server server) {
                Intent i = new Intent(App.getInstance(), HomeActivity.class);
                i.putExtra("hostname", server.getHostName());
                getActivity().setResult(Activity.RESULT_OK, i);
                // Finishing right after setResult hands the chosen host name straight back to the
                // caller.
                getActivity().finish();
            }
        });



        return rootView;
    }


}
