/*
 * Shows review entries as rows of item_reviews, and holds the row holder that NewsAdapter reuses
 * too. Every position reports one view type. Each row is bound from the Review at that position in
 * the inherited list, and the holder sets the title and date texts and hands the image address to
 * Picasso.
 */
package com.galvozo.myspecs.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvozo.myspecs.R;
import com.galvozo.myspecs.ui.models.Review;
import com.squareup.picasso.Picasso;

/**
 * List adapter for review rows: image, title and date.
 */
public class ReviewAdapter extends BaseAdapter {

    public ReviewAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public int getItemType(int position) {
        return ProgressViewHolder.VIEW_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(inflate(R.layout.item_reviews, parent));
    }

    @Override
    public void onBindHolder(RecyclerView.ViewHolder holder, int position) {
        Review review = (Review) list.get(position);
        ((ItemViewHolder) holder).bind(review.getTitle(), review.getImg(), review.getDate());
    }

    /**
     * The row of item_reviews and item_news.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView title, date;
        private final ImageView image;

        /**
         * The three views are looked up once per row and kept for every later bind of a recycled
         * row.
         */
        ItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            image = itemView.findViewById(R.id.image);
            // The date goes into the view with id bottom_tip_text, so both item layouts need that
            // id.
            date = itemView.findViewById(R.id.bottom_tip_text);
        }

        void bind(String title, String img, String date) {
            this.title.setText(title);
            this.date.setText(date);
            // Picasso loads in the background and fills the image view when the load is done.
            Picasso.get().load(img).into(image);
        }
    }
}
