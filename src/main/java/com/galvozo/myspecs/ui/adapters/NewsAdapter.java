/*
 * Shows news entries as list rows by reusing ReviewAdapter's row holder. Every position reports
 * the single item view type, and each row inflates item_news and binds the title, image address
 * and date of the News at that position in the inherited list.
 */
package com.galvozo.myspecs.ui.adapters;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galvozo.myspecs.R;
import com.galvozo.myspecs.ui.models.News;

/**
 * List adapter for news rows: image, title and date, as the review rows.
 */
public class NewsAdapter extends BaseAdapter {

    public NewsAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public int getItemType(int position) {
        return ProgressViewHolder.VIEW_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        // item_news must carry the title, image and bottom_tip_text ids that the shared holder
        // looks up.
        return new ReviewAdapter.ItemViewHolder(inflate(R.layout.item_news, parent));
    }

    @Override
    public void onBindHolder(RecyclerView.ViewHolder holder, int position) {
        News news = (News) list.get(position);
        ((ReviewAdapter.ItemViewHolder) holder).bind(news.getTitle(), news.getImg(), news.getDate());
    }
}
