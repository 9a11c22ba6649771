/*
 * Supplies a fixed set of four intro slides to a RecyclerView. Each slide is inflated from the
 * same page layout and filled by position with an image, a title and a description. getItemCount
 * and the branches in onBindViewHolder must stay in step, because a position they do not cover
 * binds nothing and keeps whatever the reused view showed last.
 */
package com.valtavo.yoozvpn.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavo.yoozvpn.R;

public class IntroAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is created; it
        // caches no child views, so every bind looks them up again.
        return new RecyclerView.ViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.material_page, parent, false )) {
        };
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ImageView image  = holder.itemView.findViewById( R.id.item_image );
        TextView  title  = holder.itemView.findViewById( R.id.title );
        TextView  desc   = holder.itemView.findViewById( R.id.desc );

        // Positions 2 and 3 reuse the second slide image and differ from slide 2 only in their
        // text resources.
        if (position == 0) {
            image.setImageResource(R.drawable.ic_slide_1 );
            title.setText(R.string.tittle_slid_1);
            desc.setText(R.string.desc_slid_1);
        } else if (position == 1) {
            image.setImageResource(R.drawable.ic_slide_2 );
            title.setText(R.string.tittle_slid_2);
            desc.setText(R.string.desc_slid_2);
        } else if (position ==2){
            image.setImageResource(R.drawable.ic_slide_2 );
            title.setText(R.string.tittle_slid_3);
            desc.setText(R.string.desc_slid_3);
        }  else if (position ==3){
            image.setImageResource(R.drawable.ic_slide_2 );
            title.setText(R.string.tittle_slid_4);
            desc.setText(R.string.desc_slid_4);
        }
    }

    @Override
    public int getItemCount() {
        // Fixed slide count; it must equal the number of positions handled in onBindViewHolder, 0
        // through 3.
        return 4;
    }
}
