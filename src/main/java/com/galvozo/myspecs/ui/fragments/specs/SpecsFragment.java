/*
 * Fills a BaseFragment list with this device's spec sheet from Specs.getMine, shown as a plain
 * list with no grid and no paging. The cache hooks keep nothing: loadCache yields an empty list,
 * and insertCache and deleteCache complete at once without touching the list they are given.
 */
package com.galvozo.myspecs.ui.fragments.specs;

import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.adapters.ContentAdapter;
import com.galvozo.myspecs.ui.fragments.BaseFragment;
import com.galvozo.myspecs.ui.models.SpecBase;
import com.galvozo.myspecs.ui.models.Specs;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class SpecsFragment extends BaseFragment<SpecBase> {

    @Override
    public boolean canLoadMore() {
        return false;
    }

    @Override
    public boolean isGrid() {
        return false;
    }

    @Override
    public BaseAdapter getAdapter() {
        return new ContentAdapter(getActivity(), new CompositeDisposable());
    }

    /**
     * A new empty ArrayList is made for each subscription, so nothing is restored from a cache
     * before loadServer runs.
     */
    @Override
    public Single<List<SpecBase>> loadCache() {
        return Single.fromCallable(ArrayList::new);
    }

    @Override
    public Completable insertCache(List<SpecBase> baseList) {
        return Completable.complete();
    }

    @Override
    public Completable deleteCache(List<SpecBase> baseList) {
        return Completable.complete();
    }

    @Override
    public List<SpecBase> loadServer() throws Throwable {
        // The list is built fresh on every call. A device the site doesn't know has no sheet.
        Specs specs = Specs.getMine(getContext());
        // A null result becomes a one-item list with a text row, so the fragment always gets a
        // list and never null.
        if (specs == null) return Collections.singletonList(new SpecBase.Text("This device is not on the site."));
        return specs.toList(false);
    }
}
