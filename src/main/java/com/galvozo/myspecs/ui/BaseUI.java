package com.galvozo.myspecs.ui;

import android.content.Context;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvozo.macros.Strings;
import com.galvozo.myspecs.R;
import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.adapters.ProgressViewHolder;
import com.galvozo.myspecs.ui.customs.EndlessRecyclerViewScrollListener;
import com.galvozo.myspecs.ui.models.Base;
import com.galvozo.utils.Logger;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * The list engine shared by the fragments and the list activities: each page is shown from the
 * cache first, then replaced by the server's copy, which goes back into the cache. Pages count
 * from 1; the footer row shows the spinner while loading and a message when there is nothing.
 */
public class BaseUI<T extends Base> {

    public String searchQuery = "";
    public String filterUrl = "";
    public int page = 1;
    public RecyclerView recyclerView;

    private final Caller<T> caller;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private Context context;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EndlessRecyclerViewScrollListener scrollListener;
    private BaseAdapter adapter;
    /**
     * The search and filter the shown list was loaded with; null before the first load.
     */
    private String loadedQuery;
    private boolean loading, ended;

    /**
     * The context may still be null (a fragment not yet attached): the view's is used then.
     */
    public BaseUI(Context context, LifecycleOwner owner, Caller<T> caller) {
        this.context = context;
        this.caller = caller;
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) onDestroy();
        });
    }

    /**
     * Binds the list to the swipe_container view holding medias_list and starts the first load.
     */
    public View onCreateView(View view) {
        if (context == null) context = view.getContext();
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this::refresh);
        recyclerView = view.findViewById(R.id.medias_list);
        adapter = caller.getAdapter();
        adapter.setCaller(caller);
        if (caller.isGrid()) {
            GridLayoutManager manager = new GridLayoutManager(context, context.getResources().getInteger(R.integer.grid_columns_count));
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return adapter.getItemViewType(position) == ProgressViewHolder.VIEW_PROGRESS ? manager.getSpanCount() : 1;
                }
            });
            recyclerView.setLayoutManager(manager);
            scrollListener = new Pager(manager);
        } else {
            LinearLayoutManager manager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(manager);
            scrollListener = new Pager(manager);
        }
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setAdapter(adapter);
        refresh();
        return view;
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    /**
     * Called when the page is shown: reloads it if the search or filter changed since its load.
     */
    public void select() {
        if (adapter != null && !(searchQuery + filterUrl).equals(loadedQuery)) refresh();
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    /**
     * Scrolls back to the first row; false when the list is already there.
     */
    public boolean scrollToTop() {
        if (recyclerView == null || !recyclerView.canScrollVertically(-1)) return false;
        recyclerView.smoothScrollToPosition(0);
        return true;
    }

    /**
     * Drops the shown rows and loads the first page again.
     */
    public void refresh() {
        if (adapter == null) return;
        compositeDisposable.clear();
        loading = false;
        ended = false;
        page = 1;
        adapter.getList().clear();
        scrollListener.resetState();
        load();
    }

    private void load() {
        loading = true;
        loadedQuery = searchQuery + filterUrl;
        adapter.setFooter(true, null);
        final int start = adapter.getList().size();
        compositeDisposable.add(caller.loadCache()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cached -> {
                    show(start, cached);
                    compositeDisposable.add(Single.<List<T>>create(emitter -> {
                        // A load dropped meanwhile (refresh, page gone) swallows its error.
                        try {
                            emitter.onSuccess(caller.loadServer());
                        } catch (Throwable t) {
                            emitter.tryOnError(t);
                        }
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(list -> {
                                // An empty answer (no server, or the end) keeps the cached rows.
                                if (!list.isEmpty()) {
                                    show(start, list);
                                    compositeDisposable.add(caller.deleteCache(cached).andThen(caller.insertCache(list))
                                            .subscribeOn(Schedulers.io())
                                            .subscribe(() -> {}, Logger::wrap));
                                }
                                done(start, null);
                                caller.onLoaded(list);
                            }, throwable -> {
                                Logger.wrap(throwable);
                                done(start, throwable.getMessage() == null ? throwable.toString() : throwable.getMessage());
                            }));
                }, throwable -> {
                    Logger.wrap(throwable);
                    done(start, throwable.toString());
                }));
    }

    /**
     * Replaces the rows of the page being loaded, which start at index start.
     */
    private void show(int start, List<T> items) {
        List<Base> list = adapter.getList();
        list.subList(start, list.size()).clear();
        list.addAll(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Ends a load: a page that added nothing ends the paging, and an empty list or an error shows
     * its message in the footer.
     */
    private void done(int start, String error) {
        loading = false;
        swipeRefreshLayout.setRefreshing(false);
        int size = adapter.getList().size();
        if (size == start) ended = true;
        if (error != null) {
            adapter.setFooter(true, error);
        } else if (size == 0) {
            adapter.setFooter(true, context.getString(Strings.isEmpty(searchQuery) ? R.string.no_items : R.string.no_search_results));
        } else {
            adapter.setFooter(false, null);
        }
    }

    public void onDestroy() {
        compositeDisposable.clear();
    }

    private class Pager extends EndlessRecyclerViewScrollListener {
        Pager(GridLayoutManager layoutManager) {
            super(layoutManager);
        }

        Pager(LinearLayoutManager layoutManager) {
            super(layoutManager);
        }

        @Override
        public void onLoadMore(int next, int totalItemsCount, RecyclerView view) {
            if (loading || ended || !caller.canLoadMore()) return;
            page++;
            // A scroll callback may not change the adapter: the load starts after it.
            view.post(BaseUI.this::load);
        }
    }

    /**
     * What a list's owner supplies: its adapter, its loads and what a tap does.
     */
    public interface Caller<T extends Base> {
        void onLoaded(List<T> baseList);

        Single<List<T>> loadCache();

        List<T> loadServer() throws Throwable;

        Completable insertCache(List<T> list);

        Completable deleteCache(List<T> list);

        void onItemClick(View view, int pos, T item);

        void onItemLongClick(View view, int pos, T item);

        boolean canLoadMore();

        boolean isGrid();

        BaseAdapter getAdapter();
    }
}
