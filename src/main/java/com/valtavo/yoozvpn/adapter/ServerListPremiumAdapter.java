/*
 * Binds servers to item_servers rows that show only a flag, a country name and a bookmark icon,
 * using different view ids from the record-row adapters. Bookmark state comes from the shared
 * BaseActivity.dbHelper on every bind, and a tap on the icon toggles it there and swaps between
 * the outline star and the saved icon. A tap on the row passes the bound server to the listener
 * set through setOnItemClickListener. The caller's list is kept as given, so its changes need
 * matching notify calls.
 */
package com.valtavo.yoozvpn.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavo.yoozvpn.R;
import com.valtavo.yoozvpn.activity.BaseActivity;
import com.valtavo.yoozvpn.model.Server;
import com.valtavo.yoozvpn.util.CountriesNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServerListPremiumAdapter extends RecyclerView.Adapter<ServerListPremiumAdapter.MyViewHolder>  {

    private List<Server> serverList = new ArrayList<>();
    private Map<String, String> localeCountries;
    /**
     * Used for drawable lookups by name, drawable loading and the icon's scale animation.
     */
    private Activity activity;
    private OnItemClickListener mOnItemClickListener;


    /**
     * Holds the four child views of one item_servers row, found once when the holder is created.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageFlag;
        ImageView imageBookmark;
        RelativeLayout relBookmark;
        TextView textCountry;

        public MyViewHolder(View view) {
            super(view);
            imageFlag = view.findViewById(R.id.iv_country);
            imageBookmark = view.findViewById(R.id.iv_bookmark_save);
            relBookmark = view.findViewById(R.id.rl_bookmark_save);
            textCountry = view.findViewById(R.id.tv_country);
        }

    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public ServerListPremiumAdapter(FragmentActivity supportFragmentActivity, List<Server> serverList) {
        this.activity = supportFragmentActivity;
        localeCountries = CountriesNames.getCountries();
        this.serverList = serverList;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ServerListPremiumAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                                    int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_servers, parent, false);

        return new MyViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        Server server = serverList.get(position);

        // Lower-cases the code to form the drawable name; "do" is a Java keyword and cannot name
        // an R field, so it becomes "dom".
        String countryShort = server.getCountryShort().toLowerCase();
        if (countryShort.equals("do")) {
            countryShort = "dom";
        }
        // getIdentifier gives 0 when no drawable has that name.
        int resID = activity.getResources().getIdentifier(countryShort, "drawable", activity.getPackageName());
        holder.imageFlag.setImageResource(resID);

        // Attached on every bind so the handler acts on the server now shown in this holder.
        holder.relBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.imageBookmark.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.scale));
                // State is read again when tapped: a saved server is removed and shows the outline
                // star, an unsaved one is stored and shows ic_is_saved.
                if (BaseActivity.dbHelper.checkBookmark(server)){
                    BaseActivity.dbHelper.delBookmark(server);
                    holder.imageBookmark.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star_border_24));
                } else {
                    BaseActivity.dbHelper.setBookmark(server);
                    holder.imageBookmark.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_is_saved));
                }
            }
        });

        // Sets the icon in both branches so a reused holder cannot keep the previous server's
        // state.
        if (BaseActivity.dbHelper.checkBookmark(server)) {
            holder.imageBookmark.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_is_saved));
        } else {
            holder.imageBookmark.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star_border_24));
        }

        // The map is keyed by the raw code; if it has no entry, the server's long name is shown.
        String country = localeCountries.get(server.getCountryShort()) != null ? localeCountries.get(server.getCountryShort()) : server.getCountryLong();

        holder.textCountry.setText(country);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setOnItemClickListener must be called before any row is tapped; the listener
                // receives this row's server.
                mOnItemClickListener.onItemClick(server);
            }
        });

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return serverList.size();
    }

    public void setOnItemClickListener(ServerListPremiumAdapter.OnItemClickListener listener) {
        // A single listener slot; a new call replaces the old listener.
        this.mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick( Server serverConfig);
    }
}
