/*
 * Builds the ViewPager's pages and the TabLayout's tabs from the current Constants.Nav section:
 * getItem maps each tab position to a fragment class, and getCount is the length of nav.getTabs().
 * The constructor registers this object as the pager's adapter, page listener and tab listener,
 * and adds a TabLayoutOnPageChangeListener, so swiping moves the tab indicator and tapping a tab
 * moves the pager. Until setNav is called, nav is null, which gives zero pages and no tabs. A
 * search query set through setSearchQuery reaches the fragments already created and, through
 * instantiateItem, those created later.
 */
package com.galvozo.myspecs.ui.adapters;

import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.galvozo.controller.Controller;
import com.galvozo.myspecs.ui.activities.MainActivity;
import com.galvozo.myspecs.ui.adapters.base.FragmentStatePagerAdapter;
import com.galvozo.myspecs.ui.fragments.BaseFragment;
import com.galvozo.myspecs.ui.fragments.NewsFragment;
import com.galvozo.myspecs.ui.fragments.NullFragment;
import com.galvozo.myspecs.ui.fragments.PhoneFragment;
import com.galvozo.myspecs.ui.fragments.ReviewFragment;
import com.galvozo.myspecs.ui.fragments.library.LibraryFragmentNews;
import com.galvozo.myspecs.ui.fragments.library.LibraryFragmentPhones;
import com.galvozo.myspecs.ui.fragments.library.LibraryFragmentReviews;
import com.galvozo.myspecs.ui.fragments.specs.SpecsAndroidFragment;
import com.galvozo.myspecs.ui.fragments.specs.SpecsCameraFragment;
import com.galvozo.myspecs.ui.fragments.specs.SpecsDeviceFragment;
import com.galvozo.myspecs.ui.fragments.specs.SpecsFragment;
import com.galvozo.myspecs.ui.fragments.specs.SpecsHardwareFragment;
import com.galvozo.myspecs.ui.fragments.specs.SpecsMemoryFragment;
import com.galvozo.myspecs.ui.fragments.specs.SpecsScreenFragment;
import com.galvozo.myspecs.ui.fragments.specs.SpecsSensorsFragment;
import com.galvozo.utils.Constants;
import com.galvozo.utils.Logger;

import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.atomic.AtomicBoolean;

public class PagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener,  TabLayout.OnTabSelectedListener {

    protected final CompositeDisposable compositeDisposable = new CompositeDisposable();
    public final AtomicBoolean switching = new AtomicBoolean(false);
    private final MainActivity activity;
    private final ViewPager viewPager;
    private final TabLayout tabLayout;
    private final BottomNavigationView navigationView;

    /**
     * Null until setNav runs; getCount and resetTabLayout treat null as an empty section.
     */
    private Constants.Nav nav;
    /**
     * Kept so that pages instantiated after the search still receive it; null means no query is
     * applied.
     */
    private String searchQuery;
    private int counterPageScroll;
    private int counterPageScroll2;

    public PagerAdapter(FragmentManager fm, MainActivity activity, ViewPager viewPager, TabLayout tabLayout, BottomNavigationView navigationView) {
        super(fm);
        this.activity = activity;
        this.viewPager  = viewPager;
        this.tabLayout = tabLayout;
        this.navigationView = navigationView;
        // Has no effect here, because nav is still null at construction; tabs first appear when
        // setNav is called.
        resetTabLayout();
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(this);
        viewPager.addOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(this);

    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Uses the pager's current index into mFragments; when no page exists yet, returns a fresh
     * NullFragment so that onPageSelected, scrollToTop and the delayed select in setNav still have
     * a target.
     */
    private BaseFragment getFragment() {
        if (mFragments.isEmpty()) return new NullFragment();
        return (BaseFragment) mFragments.get(viewPager.getCurrentItem());
    }

    public void loadFromExt(String key) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Logger.e("Tab: %s", tab.getText());
        // Skipped while mFragments is empty, so a tab selected before any page is instantiated
        // does not move the pager.
        if (!mFragments.isEmpty()) {
            viewPager.setCurrentItem(tab.getPosition());
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}

    @Override
    public void onTabReselected(TabLayout.Tab tab) {}


    // Always recreate pages so a navigation change rebuilds every fragment
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The pager asks only for positions below getCount, which is zero while nav is null. For
        // example, LIBRARY maps 0 to phones, 1 to news and any other position to reviews; NEWS
        // maps 0 to NewsFragment and any other position to LibraryFragmentNews.
        switch (nav) {
            case MYSPECS :
                if (position == 0) return new SpecsFragment();
                else if (position == 1) return new SpecsDeviceFragment();
                else if (position == 2) return new SpecsMemoryFragment();
                else if (position == 3) return new SpecsHardwareFragment();
                else if (position == 4) return new SpecsCameraFragment();
                else if (position == 5) return new SpecsScreenFragment();
                else if (position == 6) return new SpecsAndroidFragment();
                else if (position == 7) return new SpecsSensorsFragment();
            case LIBRARY :
                return position == 0 ? new LibraryFragmentPhones() : position == 1 ? new LibraryFragmentNews() : new LibraryFragmentReviews();
            default:
                return new NullFragment();
            case NEWS:
                return position == 0 ? new NewsFragment() : new LibraryFragmentNews();
            case PHONES:
                return position == 0 ? new PhoneFragment() : new LibraryFragmentPhones();
            case REVIEWS:
                return position == 0 ? new ReviewFragment() : new LibraryFragmentReviews();
        }
    }

    /**
     * A page made after a search starts with that search.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);
        if (searchQuery != null) fragment.setSearchQuery(searchQuery);
        return fragment;
    }

    @Override
    public int getCount() {
        return nav == null ? 0 : nav.getTabs().length;
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        // Tells the newly current fragment that it is selected, then invalidates the options menu
        // so it is rebuilt for that page.
        getFragment().select();
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void onPageScrollStateChanged(int state) { }


    public boolean scrollToTop() {
        // The result comes from the current fragment, or from a NullFragment when no page exists.
        return getFragment().scrollToTop();
    }

	public void onMenuItemClick(MenuItem item) {
		((BaseFragment) mFragments.get(viewPager.getCurrentItem())).onMenuItemClick(item);
	}

    /**
     * Stores the query for later pages and pushes it to each live fragment, skipping null slots.
     * Only the current page is re-selected: with three fragments and current item 1, all three get
     * the query but only index 1 gets select().
     */
    public void setSearchQuery(String query) {
        searchQuery = query;
        int size = mFragments.size();
        for (int i = 0; i < size; i++) {
            BaseFragment fragment = (BaseFragment) mFragments.get(i);
            if (fragment != null) {
                fragment.setSearchQuery(query);
                if (i == viewPager.getCurrentItem()) fragment.select();
            }
        }
    }

    public void setNav(Constants.Nav nav) {
        // Setting the same section again does nothing, so tabs and pages are rebuilt only on a
        // real change.
        if (nav != this.nav) {
            this.nav = nav;
            notifyDataSetChanged();
            resetTabLayout();
            notifyDataSetChanged();
            // After 400 ms, the fragment that is current at that moment is selected on the main
            // thread; if no page exists by then, getFragment supplies a NullFragment.
            viewPager.postDelayed(() -> Controller.runOnMainThread(() -> getFragment().select()), 400);
        }
    }

    private void resetTabLayout() {
        if (nav == null) return;
        tabLayout.removeAllTabs();
        // One tab per title, in array order, so each tab index matches the pager position and
        // getCount.
        for (String title : nav.getTabs()) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
    }
}
