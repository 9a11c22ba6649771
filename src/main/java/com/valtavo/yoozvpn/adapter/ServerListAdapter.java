/*
 * Backs an AdapterView with a list of servers, drawing each row as a flag, a country name and an
 * optional VIP label. The flag is found at runtime by turning the lower-cased country code into a
 * drawable name. The country name comes from the shared country-name map when it has an entry,
 * otherwise from the server's own long name.
 */
package com.valtavo.yoozvpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavo.yoozvpn.R;
import com.valtavo.yoozvpn.model.Server;
import com.valtavo.yoozvpn.util.CountriesNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServerListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Server> serverList = new ArrayList<>();
    /**
     * Maps country codes to display names and is keyed by the code exactly as the server reports
     * it, not lower-cased.
     */
    private Map<String, String> localeCountries;

    public ServerListAdapter(Context context, List<Server> serverList) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.serverList = serverList;
        // Fetched once here so that every getView call reuses the same map.
        localeCountries = CountriesNames.getCountries();
    }

    @Override
    public int getCount() {
        return serverList.size();
    }

    @Override
    public Server getItem(int i) {
        return serverList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are plain positions, so an id follows the slot in the list and not the server in
        // it.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call, so nothing set for an earlier server can carry
        // over into this row.
        view = inflater.inflate(R.layout.layout_server_record_row, viewGroup, false);

        Server server = getItem(i);

        String countryShort = server.getCountryShort().toLowerCase();
        // Resource names become Java fields in R and "do" is a reserved word, so the flag for that
        // code is stored and looked up as "dom".
        if (countryShort.equals("do")) {
            countryShort = "dom";
        }
        // getIdentifier returns 0 when no drawable of that name exists in this package.
        int resID = context.getResources().getIdentifier(countryShort, "drawable", context.getPackageName());
        ImageView imageFlag = view.findViewById(R.id.imageFlag);
        imageFlag.setImageResource(resID);

        // For example, code "DE" with a map entry shows that entry, while a code missing from the
        // map falls back to getCountryLong().
        String country = localeCountries.get(server.getCountryShort()) != null ? localeCountries.get(server.getCountryShort()) : server.getCountryLong();

        TextView textCountry = view.findViewById(R.id.textCountry);
        textCountry.setText(country);

        // Score is compared as a string, so only the exact value "1" marks the row VIP; otherwise
        // the city text keeps whatever the layout defines.
        if (server.getScore().equals("1")) {
            TextView textCity = view.findViewById(R.id.textCity);
            textCity.setText("VIP");
        }

        return view;
    }


}
