/*
 * Shows Review items from the local database, one page at a time and filtered by the current
 * search query. Server loading and the cache writes do nothing, so only stored rows appear.
 * Tapping a review opens ReviewActivity with its title, url and the review itself. The fragment is
 * registered on the default EventBus from onCreate to onDestroy, and reloads its list whenever a
 * LibraryChangedEvent is posted.
 */
package com.galvozo.myspecs.ui.fragments.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galvozo.macros.Strings;
import com.galvozo.myspecs.persistence.Database;
import com.galvozo.myspecs.ui.activities.ReviewActivity;
import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.adapters.ReviewAdapter;
import com.galvozo.myspecs.ui.fragments.BaseFragment;
import com.galvozo.myspecs.ui.models.Review;
import com.galvozo.utils.Constants;
import com.galvozo.utils.Logger;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LibraryFragmentReviews extends BaseFragment<Review> {

  @Override public BaseAdapter getAdapter() {
    return new ReviewAdapter(getActivity());
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EventBus.getDefault().register(this);
  }

  @Override public Single<List<Review>> loadCache() {
    // An empty search query selects getReviews(page); any other query selects
    // getReviewsSearch(page, query). Both use baseUI's current page.
    return Strings.isEmpty(baseUI.searchQuery) ? Database.get(getActivity()).favDao().getReviews(baseUI.page)
        : Database.get(getActivity()).favDao().getReviewsSearch(baseUI.page, baseUI.searchQuery);
  }

  /**
   * Always returns an empty list, so nothing is fetched remotely.
   */
  @Override public List<Review> loadServer() throws Exception {
    return new ArrayList<>();
  }

  /**
   * Completes at once and stores nothing.
   */
  @Override public Completable insertCache(List<Review> items) {
    return Completable.complete();
  }

  @Override public Completable deleteCache(List<Review> items) {
    return Completable.complete();
  }

  @Override public void onItemClick(View v, int position, Review review) {
    // Skips the click when the fragment has no context, so no Intent is built for a detached
    // fragment.
    if (getContext() == null) {
      return;
    }
    Logger.e("On Item Click: %s", review.getTitle());
    Intent intent = new Intent(getActivity(), ReviewActivity.class);
    intent.putExtra("title", review.getTitle());
    intent.putExtra("url", review.getUrl());
    // The whole review goes under "parcel" next to its title and url.
    intent.putExtra("parcel", review);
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
    // Runs on the main thread, so refresh can touch the views directly.
    baseUI.refresh();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Matches the register call in onCreate, so events stop once the fragment is destroyed.
    EventBus.getDefault().unregister(this);
  }
}
