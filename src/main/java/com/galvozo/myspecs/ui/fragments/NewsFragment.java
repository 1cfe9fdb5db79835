/*
 * A non-grid list of News items, loaded by baseUI's current search query and page. The cache is
 * read, filled and cleared through the Cache singleton, and tapping an item opens NewsActivity
 * with that item.
 */
package com.galvozo.myspecs.ui.fragments;

import android.content.Intent;
import android.view.View;

import com.galvozo.myspecs.persistence.cache.Cache;
import com.galvozo.myspecs.ui.activities.NewsActivity;
import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.adapters.NewsAdapter;
import com.galvozo.myspecs.ui.models.News;
import com.galvozo.utils.Logger;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

public class NewsFragment extends BaseFragment<News> {

    public NewsFragment() {
        super();
    }

    @Override
    public boolean isGrid() {
        return false;
    }

    @Override
    public BaseAdapter getAdapter() {
        return new NewsAdapter(getActivity());
    }

    @Override
    public Single<List<News>> loadCache() {
        // Cached news is looked up by the URL that News.makeUrl builds from the query and page.
        // Each query and page pair therefore has its own cache entry, matching what loadServer
        // fetches.
        return Cache.getInstance(getContext())
                .getNewsByUrl(News.makeUrl(baseUI.searchQuery, baseUI.page));
    }

    @Override
    public List<News> loadServer() throws Exception {
        return News.get(baseUI.searchQuery, baseUI.page);
    }

    @Override
    public Completable insertCache(List<News> list) {
        return Cache.getInstance(getContext()).insertNews(list);
    }

    @Override
    public Completable deleteCache(List<News> list) {
        return Cache.getInstance(getContext()).deleteNews(list);
    }

    @Override
    public void onItemClick(View view, int pos, News item) {
        // Skips the tap when the fragment is no longer attached, because the Intent needs an
        // activity.
        if (getContext() == null) return;

        // Logs the title at error level.
        Logger.e("On Item Click: %s", item.getTitle());

        Intent intent = new Intent(getActivity(), NewsActivity.class);
        intent.putExtra("title", item.getTitle());
        intent.putExtra("url", item.getUrl());
        // The whole item goes in as a parcel along with its title and url, so the activity can
        // open without reloading it.
        intent.putExtra("parcel", item);
        startActivity(intent);
    }
}
