/*
 * Lists plain text rows. Every position reports SpecBase.Text's view type, and rows inflate
 * item_text into a SpecBase.Text.ViewHolder that also gets the activity.
 */
package com.galvozo.myspecs.ui.adapters;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galvozo.myspecs.R;
import com.galvozo.myspecs.ui.models.SpecBase;

/**
 * Adapter of the fallback NullFragment: its rows are plain texts.
 */
public class NullAdapter extends BaseAdapter {

    public NullAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public int getItemType(int position) {
        return SpecBase.Text.VIEW_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        return new SpecBase.Text.ViewHolder(inflate(R.layout.item_text, parent), activity);
    }

    /**
     * Every element of the list must be a SpecBase.Text, or the cast throws ClassCastException.
     */
    @Override
    public void onBindHolder(RecyclerView.ViewHolder holder, int position) {
        ((SpecBase.Text.ViewHolder) holder).setUp((SpecBase.Text) list.get(position));
    }
}
