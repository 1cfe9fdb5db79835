/*
 * A non-grid list of Review items, paged by baseUI's search query and page. The cache is keyed by
 * the URL that Review.makeUrl builds, and tapping a review opens ReviewActivity with that review.
 */
package com.galvozo.myspecs.ui.fragments;

import android.content.Intent;
import android.view.View;

import com.galvozo.myspecs.persistence.cache.Cache;
import com.galvozo.myspecs.ui.activities.ReviewActivity;
import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.adapters.ReviewAdapter;
import com.galvozo.myspecs.ui.models.Review;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

/**
 * All review specifications.
 *
 * @see BaseFragment
 */
public class ReviewFragment extends BaseFragment<Review> {

    public ReviewFragment() {
        super();
    }

    @Override
    public BaseAdapter getAdapter() {
        return new ReviewAdapter(getActivity());
    }

    @Override
    public Single<List<Review>> loadCache() {
        // The cache key is the same query and page URL that Review.get loads from, so each page is
        // cached on its own.
        return Cache.getInstance(getContext())
                .getReviewsByUrl(Review.makeUrl(baseUI.searchQuery, baseUI.page));
    }

    @Override
    public List<Review> loadServer() throws Exception {
        return Review.get(baseUI.searchQuery, baseUI.page);
    }

    @Override
    public Completable insertCache(List<Review> list) {
        return Cache.getInstance(getContext()).insertReviews(list);
    }

    @Override
    public Completable deleteCache(List<Review> list) {
        return Cache.getInstance(getContext()).deleteReviews(list);
    }

    @Override
    public void onItemClick(View view, int pos, Review review) {
        // Skips the tap when the fragment is detached, because starting an activity needs a
        // context.
        if (getContext() == null) return;

        Intent intent = new Intent(getActivity(), ReviewActivity.class);
        intent.putExtra("title", review.getTitle());
        intent.putExtra("url", review.getUrl());
        // The review is passed as a parcel next to its title and url, so the activity has the full
        // item.
        intent.putExtra("parcel", review);
        startActivity(intent);
    }

    @Override
    public boolean isGrid() {
        return false;
    }
}
