/*
 * A grid of phones that builds its source URL from baseUI's search query and filter URL, with
 * paging turned off. Long clicks add phone ids to a compare list of at most three, which the
 * compare menu action sends to CompareActivity. The filter action opens FilterActivity for a
 * result. A new filter URL clears the search and refreshes baseUI, which then reloads through
 * loadCache and loadServer.
 */
package com.galvozo.myspecs.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.galvozo.controller.Controller;
import com.galvozo.macros.Strings;
import com.galvozo.myspecs.R;
import com.galvozo.myspecs.persistence.cache.Cache;
import com.galvozo.myspecs.ui.activities.CompareActivity;
import com.galvozo.myspecs.ui.activities.FilterActivity;
import com.galvozo.myspecs.ui.activities.PhoneActivity;
import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.adapters.PhoneAdapter;
import com.galvozo.myspecs.ui.models.Phone;
import com.galvozo.utils.Config;
import com.galvozo.utils.Constants;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone grid that does not page. The source URL is the search URL while a search is set, else the
 * filter URL when one is set, else the home list.
 */
public class PhoneFragment extends BaseFragment<Phone> {
    /**
     * Phone ids picked for comparison, in the order they were added, capped at three by
     * onItemLongClick.
     */
    private final List<Integer> compare = new ArrayList<>(3);

    public PhoneFragment() {
        super();
    }

    @Override
    public boolean isGrid() {
        return true;
    }

    @Override
    public BaseAdapter getAdapter() {
        return new PhoneAdapter(getActivity());
    }

    @Override
    public void onMenuItemClick(MenuItem item) {
        super.onMenuItemClick(item);

        // Menu actions are matched by comparing the item title with the string resource, not by
        // the item id.
        if (item.getTitle().toString().equals(getString(R.string.action_compare))) {
            if (compare.isEmpty()) {
                Snackbar.make(baseUI.recyclerView, "Long click a phone to add to compare", Snackbar.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(getActivity(), CompareActivity.class);
            // For example, with two ids the title is "Comparing 2 phones."
            intent.putExtra("title", "Comparing " + compare.size() + " phones.");
            intent.putExtra("url", Config.formCompareURL(compare));
            startActivity(intent);
        } else if (item.getTitle().toString().equals(getString(R.string.action_filter))) { // opens the filter activity for a result.
            Intent intent = new Intent(getActivity(), FilterActivity.class);
            intent.putExtra(Constants.KEY_DATA, baseUI.filterUrl);
            // The current filter URL goes to the filter screen, and request code 1 asks for the
            // chosen one back.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public boolean canLoadMore() {
        // The phone list is one unpaged result, so baseUI never asks for a next page.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled filter screen leaves the filter and the list
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // Returning the same URL skips the refresh, so an unchanged filter does not reload the
            // list.
            if (baseUI.filterUrl.equals(data.getStringExtra(Constants.RESULT)))
                return;

            baseUI.filterUrl = data.getStringExtra(Constants.RESULT);
            // The query is cleared because a search takes precedence over the filter when loading.
            baseUI.searchQuery = "";
            baseUI.refresh();
            Log.e("url: %s", baseUI.filterUrl);
        }
    }

    @Override
    public Single<List<Phone>> loadCache() {
        // Uses the search URL when no filter is set or a query is present, and the filter URL
        // otherwise. For example, filter "x" with query "" uses "x", while filter "x" with query
        // "abc" searches for "abc". loadServer makes the same choice, so the cache and the server
        // agree on the key.
        return Cache.getInstance(getContext())
                .getPhonesByUrl(Strings.isEmpty(baseUI.filterUrl) || !Strings.isEmpty(baseUI.searchQuery) ?
                        Config.getPhonesUrl(baseUI.searchQuery) : baseUI.filterUrl);
    }

    @Override
    public List<Phone> loadServer() throws Exception {
        return Phone.get(Strings.isEmpty(baseUI.filterUrl) || !Strings.isEmpty(baseUI.searchQuery) ?
                Config.getPhonesUrl(baseUI.searchQuery) : baseUI.filterUrl);
    }

    @Override
    public Completable insertCache(List<Phone> list) {
        return Cache.getInstance(getContext()).insertPhones(list);
    }

    @Override
    public Completable deleteCache(List<Phone> list) {
        return Cache.getInstance(getContext()).deletePhones(list);
    }

    @Override
    public void onItemClick(View view, int pos, Phone item) {
        if (getContext() == null) return;

        Intent intent = new Intent(getActivity(), PhoneActivity.class);
        intent.putExtra("title", item.getTitle());
        intent.putExtra("id", item.getId());
        intent.putExtra("img", item.getImg());
        intent.putExtra("url", item.getUrl());
        intent.putExtra("parcel", item);
        startActivity(intent);
    }

    @Override
    public void onItemLongClick(View view, int pos, Phone item) {
        if (getContext() == null) return;

        Controller.vibrate(requireContext(), 200L);

        // Once three ids are held, the oldest is dropped first. For example, [a, b, c] plus d
        // becomes [b, c, d]. Repeats are not checked, so the same phone can take two places.
        if (compare.size() == 3) {
            compare.remove(0);
        }

        // The id is read from the adapter's list at pos, not from the item argument.
        compare.add(baseUI.getAdapter().getList().get(pos).getId());
        Snackbar.make(baseUI.recyclerView, "Added to compare", Snackbar.LENGTH_SHORT).show();
    }
}
