/*
 * Shows each Phone in the inherited list as an item_phone row. The first word of the title becomes
 * the bottom tip and the remaining words become the title, and Picasso loads the image from the
 * phone's img value into the row's ImageView.
 */
package com.galvozo.myspecs.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvozo.myspecs.R;
import com.galvozo.myspecs.ui.models.Phone;
import com.squareup.picasso.Picasso;

public class PhoneAdapter extends BaseAdapter {

    public PhoneAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public int getItemType(int pos) {
        // Every row is a phone item.
        return ProgressViewHolder.VIEW_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_phone, parent, false);
        return new PhoneViewHolder(view);
    }

    @Override
    public void onBindHolder(RecyclerView.ViewHolder holder, int position) {
        Phone current = (Phone) list.get(position);
        // The first word of the title is shown as the tip, the rest as the title
        String[] words = current.title.split("\\s+");
        final String tip = words.length > 0 ? words[0] : "";
        String titleText = "";
        for (int i = 1; i < words.length; i++) titleText += words[i] + " ";


        ((PhoneViewHolder) holder).title.setText(titleText.trim());
        Picasso.get().load(current.img).into(((PhoneViewHolder) holder).imageView);
        ((PhoneViewHolder) holder).bottomTipView.setText(tip);
    }

    /**
     * Looks up each row's views once, when the holder is created, so binding does not search the
     * layout again.
     */
    static class PhoneViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        TextView title, topTipView, bottomTipView;
        ImageView imageView;


        PhoneViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            title = itemView.findViewById(R.id.title);
            imageView = itemView.findViewById(R.id.image);
            topTipView = itemView.findViewById(R.id.top_tip_text);
            bottomTipView = itemView.findViewById(R.id.bottom_tip_text);
        }
    }
}
