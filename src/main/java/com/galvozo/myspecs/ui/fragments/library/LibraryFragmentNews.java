/*
 * Shows News items read from the local database through favDao, one page at a time and filtered by
 * the current search query. Loading from the server returns an empty list and the cache writes do
 * nothing, so the list only shows what the database already holds. Tapping an item opens
 * NewsActivity. The fragment is registered on the default EventBus between onCreate and onDestroy,
 * and refreshes its list whenever a LibraryChangedEvent arrives.
 */
package com.galvozo.myspecs.ui.fragments.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galvozo.macros.Strings;
import com.galvozo.myspecs.persistence.Database;
import com.galvozo.myspecs.ui.activities.NewsActivity;
import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.adapters.NewsAdapter;
import com.galvozo.myspecs.ui.fragments.BaseFragment;
import com.galvozo.myspecs.ui.models.News;
import com.galvozo.utils.Constants;
import com.galvozo.utils.Logger;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LibraryFragmentNews extends BaseFragment<News> {

  @Override public BaseAdapter getAdapter() {
    return new NewsAdapter(getActivity());
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EventBus.getDefault().register(this);
  }

  /**
   * An empty search query selects getNews(page); any other query selects getNewsSearch(page,
   * query). Both queries read the current page from baseUI.
   */
  @Override public Single<List<News>> loadCache() {
    return Strings.isEmpty(baseUI.searchQuery) ? Database.get(getActivity()).favDao().getNews(baseUI.page)
        : Database.get(getActivity()).favDao().getNewsSearch(baseUI.page, baseUI.searchQuery);
  }

  /**
   * Always returns a new empty list, so nothing is fetched remotely for this tab.
   */
  @Override public List<News> loadServer() throws Exception {
    return new ArrayList<>();
  }

  /**
   * Completes at once without writing anything, so loaded items are never stored again.
   */
  @Override public Completable insertCache(List<News> items) {
    return Completable.complete();
  }

  @Override public Completable deleteCache(List<News> items) {
    return Completable.complete();
  }

  @Override public void onItemClick(View v, int position, News news) {
    // A detached fragment has no context, so the click is ignored instead of building an Intent
    // with no activity.
    if (getContext() == null) {
      return;
    }
    Logger.e("On Item Click: %s", news.getTitle());
    Intent intent = new Intent(getActivity(), NewsActivity.class);
    intent.putExtra("title", news.getTitle());
    intent.putExtra("url", news.getUrl());
    // The whole item is passed under "parcel", next to its title and url.
    intent.putExtra("parcel", news);
    startActivity(intent);
  }

  @Override public boolean isGrid() {
    return false;
  }

  @Override public boolean isLibrary() {
    return true;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onLibraryChanged(Constants.LibraryChangedEvent event) {
    // Reloads the list on the main thread so changes made elsewhere show up here.
    baseUI.refresh();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Matches the register call in onCreate, so the bus holds no reference to a destroyed
    // fragment.
    EventBus.getDefault().unregister(this);
  }
}
