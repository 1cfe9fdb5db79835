/*
 * Shows Phone items from the local database in a grid, one page at a time and filtered by the
 * current search query; server loading and the cache writes do nothing. Tapping a phone opens
 * PhoneActivity. Long-pressing a phone adds its id to a compare list of at most three ids. The
 * compare menu action opens CompareActivity with a URL built from that list, or shows a hint if
 * the list is empty. The fragment is registered on the default EventBus between onCreate and
 * onDestroy, and refreshes on each LibraryChangedEvent.
 */
package com.galvozo.myspecs.ui.fragments.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.galvozo.controller.Controller;
import com.galvozo.macros.Strings;
import com.galvozo.myspecs.R;
import com.galvozo.myspecs.persistence.Database;
import com.galvozo.myspecs.ui.activities.CompareActivity;
import com.galvozo.myspecs.ui.activities.PhoneActivity;
import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.adapters.PhoneAdapter;
import com.galvozo.myspecs.ui.fragments.BaseFragment;
import com.galvozo.myspecs.ui.models.Phone;
import com.galvozo.utils.Config;
import com.galvozo.utils.Constants;
import com.galvozo.utils.Logger;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LibraryFragmentPhones extends BaseFragment<Phone> {

  /**
   * Phone ids in the order they were long-pressed. The 3 passed to the constructor only sets the
   * starting capacity; the limit of three is kept in onItemLongClick.
   */
  private final List<Integer> compare = new ArrayList<>(3);

  @Override public BaseAdapter getAdapter() {
    return new PhoneAdapter(getActivity());
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EventBus.getDefault().register(this);
  }

  @Override public void onMenuItemClick(MenuItem item) {
    // The base class handles the item first. The compare action is then found by comparing the
    // item's title text with the action_compare string, not by its id.
    super.onMenuItemClick(item);
    if (item.getTitle().toString().equals(getString(R.string.action_compare))) {
      if (compare.isEmpty()) {
        Snackbar.make(baseUI.recyclerView, "Long click a phone to add to compare", Snackbar.LENGTH_SHORT).show();
      } else  {
        Intent intent = new Intent(getActivity(), CompareActivity.class);
        // The title carries the count, for example "Comparing 2 phones." when two ids are held.
        intent.putExtra("title", "Comparing " + compare.size() + " phones.");
        intent.putExtra("url", Config.formCompareURL(compare));
        startActivity(intent);
      }
    }
  }

  @Override public Single<List<Phone>> loadCache() {
    // An empty search query uses getPhones(page); any other query uses getPhonesSearch(page,
    // query).
    return Strings.isEmpty(baseUI.searchQuery) ? Database.get(getActivity()).favDao().getPhones(baseUI.page)
        : Database.get(getActivity()).favDao().getPhonesSearch(baseUI.page, baseUI.searchQuery);
  }

  /**
   * Always returns an empty list, so nothing is fetched remotely for this tab.
   */
  @Override public List<Phone> loadServer() throws Exception {
    return new ArrayList<>();
  }

  @Override public Completable insertCache(List<Phone> items) {
    return Completable.complete();
  }

  @Override public Completable deleteCache(List<Phone> items) {
    return Completable.complete();
  }

  @Override public boolean isGrid() {
    return true;
  }

  @Override public void onItemClick(View v, int position, Phone phone) {
    // Ignored while the fragment is detached, since there is no activity to start from.
    if (getContext() == null) {
      return;
    }
    Logger.e("On Item Click: %s", phone.getTitle());
    Intent intent = new Intent(getActivity(), PhoneActivity.class);
    intent.putExtra("title", phone.getTitle());
    intent.putExtra("id", phone.getId());
    intent.putExtra("img", phone.getImg());
    intent.putExtra("url", phone.getUrl());
    // Sends the title, id, image, url and the whole Phone as "parcel" for PhoneActivity to use.
    intent.putExtra("parcel", phone);
    startActivity(intent);
  }

  @Override public boolean isLibrary() {
    return true;
  }

  @Override public void onItemLongClick(View v, int position, Phone phone) {
    if (getContext() == null) {
      return;
    }
    // requireContext is safe here only because of the null check above.
    Controller.vibrate(requireContext(), 200L);
    // Keep at most three phones to compare, dropping the oldest
    if (compare.size() == 3) {
      // With ids [a, b, c] held, a long press on d removes a, which leaves [b, c, d].
      compare.remove(0);
    }
    // The id is read from the adapter's list at the pressed position, not from the phone argument.
    compare.add(baseUI.getAdapter().getList().get(position).getId());
    Snackbar.make(baseUI.recyclerView, "Added to compare", Snackbar.LENGTH_SHORT).show();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onLibraryChanged(Constants.LibraryChangedEvent event) {
    // Reloads on the main thread after the library changes.
    baseUI.refresh();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Matches the register call in onCreate.
    EventBus.getDefault().unregister(this);
  }
}
