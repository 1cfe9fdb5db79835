/*
 * An abstract list fragment that inflates a shared layout and passes the view to a BaseUI, which
 * is built with this fragment as its Caller. BaseUI calls back here to read the cache, load from
 * the server, and insert into or delete from the cache. The defaults do nothing: empty lists,
 * Completables that complete at once, and empty click handlers, with paging allowed. Subclasses
 * override what they need and must supply isGrid and getAdapter. Scrolling, selection, the search
 * query and teardown are all delegated to baseUI.
 */
package com.galvozo.myspecs.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galvozo.myspecs.R;
import com.galvozo.myspecs.ui.BaseUI;
import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.models.Base;
import com.galvozo.utils.Logger;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public abstract class BaseFragment<T extends Base> extends Fragment implements BaseUI.Caller<T> {
    // Built once per instance while the fragment is constructed, so it exists before onCreateView
    // runs. The fragment is passed as both the second and the third argument.
    final protected BaseUI<T> baseUI = new BaseUI<>(getContext(), this, this);

    /**
     * create required layouts.
     *
     * @param inflater           layout inflater
     * @param container          root layout parent that will have this layout attached to.
     * @param savedInstanceState fragment recreation bundle.
     * @return the fragment view as {@code View}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        return baseUI.onCreateView(inflater.inflate(
                R.layout.fragment_media_list, container, false));
    }

    @Override
    public void onLoaded(List<T> baseList) {

    }

    @Override
    public Single<List<T>> loadCache() {
        // fromCallable creates a new empty list on each subscription, so subscribers never share
        // one list.
        return Single.fromCallable(ArrayList::new);
    }

    @Override
    public List<T> loadServer() throws Throwable {
        return new ArrayList<>();
    }

    @Override
    public Completable insertCache(List<T> list) {
        // With no cache to write, the operation completes at once so the caller's chain can go on.
        return Completable.complete();
    }

    @Override
    public Completable deleteCache(List<T> list) {
        return Completable.complete();
    }

    public boolean scrollToTop() {
        return baseUI.scrollToTop();
    }

    public void select() {
        baseUI.select();
    }

    public void setSearchQuery(String searchQuery) {
        baseUI.setSearchQuery(searchQuery);
    }

    /**
     * upon destroying the fragment, this fragment's required properties are to be destroyed.
     */
    @Override
    public void onDestroy() {
        // Errors during teardown are only logged, so super.onDestroy is still reached, and
        // Fragment requires that call.
        try {
            baseUI.onDestroy();
        } catch (Throwable error) {
            Logger.wrap(error);
        }

        super.onDestroy();
    }

    public void onMenuItemClick(MenuItem item) {

    }

    @Override
    public void onItemClick(View view, int pos, T item) {

    }

    @Override
    public void onItemLongClick(View view, int pos, T item) {

    }

    @Override
    public boolean canLoadMore() {
        // By default baseUI may keep asking for more pages. PhoneFragment turns this off.
        return true;
    }

    @Override
    public abstract boolean isGrid();

    public boolean isLibrary() {
        return false;
    }

    @Override
    public abstract BaseAdapter getAdapter();

}
