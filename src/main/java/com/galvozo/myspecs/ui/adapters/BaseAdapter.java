/*
 * Keeps the rows in list and, when footer is on, adds one extra position at index list.size().
 * getItemViewType sends that position to ProgressViewHolder and every other position to the
 * subclass's getItemType. onCreateViewHolder and onBindViewHolder split the same way. They bind
 * the footer as a spinner or a message, and bind each item through onBindHolder before wiring taps
 * to the caller set by setCaller.
 */
package com.galvozo.myspecs.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvozo.myspecs.R;
import com.galvozo.myspecs.ui.BaseUI;
import com.galvozo.myspecs.ui.models.Base;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter with a footer row after the items: a spinner while loading, or a message.
 * Subclasses give the items' view types (never ProgressViewHolder.VIEW_PROGRESS), holders and
 * binding; a tap or long press on an item goes to the list's caller.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class BaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final Activity activity;
    protected final List<Base> list = new ArrayList<>();
    // While null, bound items get no click or long-click listeners.
    private BaseUI.Caller caller;
    // When true, getItemCount is one more than the list size.
    private boolean footer;
    /**
     * The footer's text; null shows the spinner.
     */
    private String message;

    public BaseAdapter(Activity activity) {
        this.activity = activity;
    }

    public abstract int getItemType(int position);

    public abstract RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType);

    public abstract void onBindHolder(RecyclerView.ViewHolder holder, int position);

    public List<Base> getList() {
        return list;
    }

    public void setCaller(BaseUI.Caller caller) {
        this.caller = caller;
    }

    // Redraws every row, since the item count changes when the footer comes or goes.
    public void setFooter(boolean footer, String message) {
        this.footer = footer;
        this.message = message;
        notifyDataSetChanged();
    }

    protected View inflate(int layout, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    @Override
    public int getItemCount() {
        return list.size() + (footer ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the footer sits at list.size(): with 3 items and the footer on, positions 0 to 2
        // are items and 3 is the footer.
        return position == list.size() ? ProgressViewHolder.VIEW_PROGRESS : getItemType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return viewType == ProgressViewHolder.VIEW_PROGRESS
                ? new ProgressViewHolder(inflate(R.layout.item_progress, parent))
                : onCreateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProgressViewHolder) {
            if (message == null) ((ProgressViewHolder) holder).setProgress();
            else ((ProgressViewHolder) holder).setMessage(message);
            return;
        }
        onBindHolder(holder, position);
        if (caller == null) return;
        holder.itemView.setOnClickListener(v -> {
            // Read at tap time rather than bind time, since rows can move after binding;
            // NO_POSITION (-1) or the footer's position fails the check and the tap is dropped.
            int pos = holder.getAdapterPosition();
            if (pos >= 0 && pos < list.size()) caller.onItemClick(v, pos, list.get(pos));
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos >= 0 && pos < list.size()) caller.onItemLongClick(v, pos, list.get(pos));
            // Returning true consumes the long press even when the check fails, so it is not also
            // taken as a tap.
            return true;
        });
    }
}
