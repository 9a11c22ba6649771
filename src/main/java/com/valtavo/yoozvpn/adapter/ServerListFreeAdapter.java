/*
 * Shows servers in RecyclerView rows with a flag, a quality icon, ping, country name, a VIP tag
 * and a bookmark star. The row layout and binding steps match those of ServerListAdapterNew.
 * Bookmark state is read from and written to the shared BaseActivity.dbHelper, both when a row is
 * bound and when its star is tapped. A tap on the row passes the bound server to the single
 * listener given through setOnItemClickListener, which has to be in place first. The adapter keeps
 * the caller's list itself rather than a copy, so the caller must notify after changing it.
 */
package com.valtavo.yoozvpn.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavo.yoozvpn.R;
import com.valtavo.yoozvpn.activity.BaseActivity;
import com.valtavo.yoozvpn.model.Server;
import com.valtavo.yoozvpn.util.ConnectionQuality;
import com.valtavo.yoozvpn.util.CountriesNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServerListFreeAdapter extends RecyclerView.Adapter<ServerListFreeAdapter.MyViewHolder> {

    private List<Server> serverList = new ArrayList<>();
    private Map<String, String> localeCountries;
    /**
     * Context for resource lookups by name, for loading drawables and for the star's scale
     * animation.
     */
    private Activity activity;
    private OnItemClickListener mOnItemClickListener;


    /**
     * Caches the child views of one row so rebinding only sets values and does not search the view
     * tree again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageFlag;
        ImageView imageConnect;
        ImageView imageBookmark;
        View relBookmark;
        TextView textCountry;
        TextView textCity;
        TextView textPing;

        public MyViewHolder(View view) {
            super(view);
            imageFlag = view.findViewById(R.id.imageFlag);
            imageConnect = view.findViewById(R.id.imageConnect);
            imageBookmark = view.findViewById(R.id.imageBookmark);
            relBookmark = view.findViewById(R.id.relBookmark);
            textCountry = view.findViewById(R.id.textCountry);
            textCity = view.findViewById(R.id.textCity);
            textPing = view.findViewById(R.id.textPing);
        }

    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public ServerListFreeAdapter(FragmentActivity supportFragmentActivity, List<Server> serverList) {
        this.activity = supportFragmentActivity;
        localeCountries = CountriesNames.getCountries();
        this.serverList = serverList;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ServerListFreeAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_server_record_row, parent, false);

        return new MyViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        Server server = serverList.get(position);

        // Lower-cases the code to match drawable names; "do" cannot be a resource name because it
        // is a Java keyword, so it maps to "dom".
        String countryShort = server.getCountryShort().toLowerCase();
        if (countryShort.equals("do")) {
            countryShort = "dom";
        }
        // Yields 0 when no flag drawable matches the code.
        int resID = activity.getResources().getIdentifier(countryShort, "drawable", activity.getPackageName());
        holder.imageFlag.setImageResource(resID);


        // The quality value is mapped to a drawable name by ConnectionQuality.getConnectIcon and
        // then resolved by name like the flag.
        int connectID = activity.getResources().getIdentifier(ConnectionQuality.getConnectIcon(server.getQuality()), "drawable", activity.getPackageName());
        holder.imageConnect.setImageResource(connectID);

        // Rebound on every bind so that the closure holds the current server and holder and never
        // those of an earlier position.
        holder.relBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.imageBookmark.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.scale));
                // Checks the database at click time and flips the state. For example, if the
                // server is saved, delBookmark runs and the outline star appears; otherwise
                // setBookmark runs and the filled star appears.
                if (BaseActivity.dbHelper.checkBookmark(server)){
                    BaseActivity.dbHelper.delBookmark(server);
                    holder.imageBookmark.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star_border_24));
                } else {
                    BaseActivity.dbHelper.setBookmark(server);
                    holder.imageBookmark.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star_24));
                }
            }
        });

        // Sets the star explicitly in both cases so that a recycled holder drops the previous
        // server's icon.
        if (BaseActivity.dbHelper.checkBookmark(server)) {
            holder.imageBookmark.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star_24));
        } else {
            holder.imageBookmark.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star_border_24));
        }

        holder.textPing.setText(server.getPing());

        // Uses the map's name for the raw country code when there is one, else the server's long
        // name.
        String country = localeCountries.get(server.getCountryShort()) != null ? localeCountries.get(server.getCountryShort()) : server.getCountryLong();

        holder.textCountry.setText(country);

        // "VIP" only for score exactly "1"; the text is cleared otherwise, since the holder may
        // have shown a VIP server before.
        if (server.getScore().equals("1")) {
            holder.textCity.setText("VIP");
        } else {
            holder.textCity.setText("");
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must be set before rows are clickable; it gets the server for this
                // position.
                mOnItemClickListener.onItemClick(server);
            }
        });

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return serverList.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        // Holds one listener; setting another replaces it.
        this.mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick( Server serverConfig);
    }
}
