package com.galvozo.myspecs.ui.customs.recycler;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvozo.myspecs.R;
import com.galvozo.utils.Logger;

import java.util.List;

/**
 * Base class to be used by {@link RecyclerView.Adapter}s whose
 * list can increase when scrolling, showing a load indicator at the end
 *
 * @param <T> The object to fit in the holder
 * @param <V> The holder type for regular items
 */
public abstract class LoadingAdapter<T, V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * {@link RecyclerView.Adapter#getItemViewType(int)}
     */
    @SuppressWarnings("WeakerAccess")
    public static final int VIEW_TYPE_ITEM = 1;
    /**
     * {@link RecyclerView.Adapter#getItemViewType(int)}
     */
    private static final int VIEW_TYPE_LOADING = 199949;
    private final LoadMoreListener listener;
    /**
     * The list of object to link in holders
     */
    @SuppressWarnings("WeakerAccess")
    protected final List<T> list;
    /**
     * The activity
     */
    @SuppressWarnings("WeakerAccess")
    protected final Activity activity;
    /**
     * Object to inflate holders views
     */
    @SuppressWarnings("WeakerAccess")
    protected final LayoutInflater inflater;
    /**
     * Index of the null placeholder row, or -1 when none; a new load starts only at -1.
     */
    private int loading = -1;
    @SuppressWarnings("WeakerAccess")
    protected final RecyclerView recycler;

    /**
     * Super class should be initialized with this constructor
     *
     * @param activity               The activity
     * @param recycler               The RecyclerView
     * @param list                   The list of items
     * @param loadingListener        Loading listener
     * @param visibleThreshold the maximum number of items in the list below the last visible item
     */
    public LoadingAdapter(Activity activity, RecyclerView recycler, List<T> list, final int visibleThreshold, LoadMoreListener loadingListener) {
        this.activity = activity;
        this.recycler = recycler;
        this.list = list;
        this.inflater = LayoutInflater.from(activity);
        this.listener = loadingListener;
        // With a null recycler no scroll listener is added, so loading never starts from
        // scrolling.
        if (recycler != null) {
            recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // The layout manager must be a LinearLayoutManager or a subclass, or this cast
                    // throws.
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    int totalItemCount = linearLayoutManager.getItemCount();
                    // Example: 20 items, last visible position 10, threshold 10: 20 <= 20, so
                    // loading starts.
                    int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // If we are not loading now, there are items in the list and
                    // there aren't more items below the number defined by visibleThreshold compared to the last visible item
                    if ((loading == -1) && (!list.isEmpty()) && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                        // A null entry marks the placeholder, so regular items in the list must
                        // never be null.
                        list.add(null);
                        // We can't call notifyItemInserted in a scroll event, so post it to the list
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                // The size is read when the runnable runs, not when it is posted.
                                notifyItemInserted(list.size() - 1);
                            }
                        });
                        // Set before any later scroll event, so the same load cannot append a
                        // second placeholder.
                        loading = list.size() - 1;
                        if (listener != null) {
                            listener.onLoadMore();
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING && listener != null) {
                        listener.onDragging();
                    }
                }
            });
        }
    }

    public LoadingAdapter(Activity activity, RecyclerView recycler, List<T> list, LoadMoreListener loadingListener) {
        // Uses a threshold of 10 items below the last visible one.
        this(activity, recycler, list, 10, loadingListener);
    }

    /**
     * Removes the "load more" item
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public void setLoaded() {
        // Failures are logged rather than thrown to the caller.
        try {
            if (loading >= 0 && loading < list.size()) {
                list.remove(loading);
                int dif = list.size() - loading;
                if (dif > 0) {
                    notifyItemRemoved(loading);
                    notifyItemRangeInserted(loading, dif);
                    loading = -1;
                } else {
                    notifyItemRemoved(loading);
                }
            }
        } catch (Throwable e) {
            Logger.e(e, "Error");
        }
    }

    @SuppressWarnings("unused")
    public void reset() {
        // This clears only the index; a placeholder still in the list is not removed.
        this.loading = -1;
    }


    /**
     * Must be overridden to return custom non negative view types
     *
     * @param position position to query
     * @return integer value identifying the type of the view needed to represent the item at <code>position</code>.
     */
    public abstract int getItemType(int position);

    @Override
    public final int getItemViewType(int position) {
        if (position >= 0 && position < list.size()) {
            // Null entries always get the loading type, so getItemType is never asked about them.
            return list.get(position) == null ? VIEW_TYPE_LOADING : getItemType(position);
        }
        // Positions outside the list report type 0.
        return 0;
    }

    /**
     * Creates the view holder
     *
     * @param parent   the parent view group
     * @param viewType the view type
     * @return the view holder
     */
    public abstract V onCreateHolder(ViewGroup parent, int viewType);

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A custom type equal to VIEW_TYPE_LOADING would also get a loading holder.
        return viewType == VIEW_TYPE_LOADING
                ? new LoadingViewHolder(inflater.inflate(R.layout.view_more_progress, parent, false))
                : onCreateHolder(parent, viewType);
    }

    /**
     * Binds the list data in views for the specific holder
     *
     * @param holder   The holder
     * @param position The position in the list
     */
    public abstract void onBindHolder(V holder, int position);

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof LoadingViewHolder)) {
            // Unchecked cast: onCreateHolder must return V for every type it handles.
            onBindHolder((V) holder, position);
        }
    }

    @Override
    public final int getItemCount() {
        return list.size();
    }
}
