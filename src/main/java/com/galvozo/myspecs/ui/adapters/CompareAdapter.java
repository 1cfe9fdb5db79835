/*
 * Maps each Comp row to a view type by its class, testing Titles, Images and Title and treating
 * any other row as an Entry. onCreateHolder inflates the layout for that type, and onBindHolder
 * casts the item and holder by the same tests before calling setUp. Images and Entry holders also
 * get the activity; the other two get only their view.
 */
package com.galvozo.myspecs.ui.adapters;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galvozo.myspecs.R;
import com.galvozo.myspecs.ui.models.Comp;

/**
 * Adapter for the Comp rows of a comparison, whose VIEW_TYPE values (102 to 105) are also used by
 * Spec rows.
 */
public class CompareAdapter extends BaseAdapter {

    public CompareAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public int getItemType(int position) {
        Object item = list.get(position);
        if (item instanceof Comp.Titles) return Comp.Titles.VIEW_TYPE;
        if (item instanceof Comp.Images) return Comp.Images.VIEW_TYPE;
        if (item instanceof Comp.Title) return Comp.Title.VIEW_TYPE;
        // Any row not matched above is cast to Comp.Entry when bound, so the list must hold only
        // Comp rows.
        return Comp.Entry.VIEW_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case Comp.Titles.VIEW_TYPE: return new Comp.Titles.ViewHolder(inflate(R.layout.item_compare_titles, parent));
            case Comp.Images.VIEW_TYPE: return new Comp.Images.ViewHolder(inflate(R.layout.item_compare_images, parent), activity);
            case Comp.Title.VIEW_TYPE: return new Comp.Title.ViewHolder(inflate(R.layout.item_compare_title, parent));
            default: return new Comp.Entry.ViewHolder(inflate(R.layout.item_compare_entry, parent), activity);
        }
    }

    @Override
    public void onBindHolder(RecyclerView.ViewHolder holder, int position) {
        // Picks by the item's class, not the holder's view type; the two agree because getItemType
        // uses the same tests in the same order.
        Object item = list.get(position);
        if (item instanceof Comp.Titles) ((Comp.Titles.ViewHolder) holder).setUp((Comp.Titles) item);
        else if (item instanceof Comp.Images) ((Comp.Images.ViewHolder) holder).setUp((Comp.Images) item);
        else if (item instanceof Comp.Title) ((Comp.Title.ViewHolder) holder).setUp((Comp.Title) item);
        else ((Comp.Entry.ViewHolder) holder).setUp((Comp.Entry) item);
    }
}
