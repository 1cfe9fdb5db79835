/*
 * Empty holder for the trailing progress row, which the adapter's binding recognises by its type
 * and skips.
 */
package com.galvozo.myspecs.ui.customs.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class LoadingViewHolder extends RecyclerView.ViewHolder {
    public LoadingViewHolder(View itemView) {
        super(itemView);
    }
}
