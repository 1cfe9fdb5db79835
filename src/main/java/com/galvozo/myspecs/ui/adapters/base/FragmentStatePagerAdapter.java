/*
 * Gives a ViewPager one fragment per page, created by the subclass's getItem and kept in
 * mFragments by position. instantiateItem and destroyItem queue adds and removes in one shared
 * transaction, and finishUpdate commits it at once, so each pager update is applied as one batch.
 * setPrimaryItem lets only the current page's fragment show menu items. saveState and restoreState
 * keep position-to-fragment links across recreation through keys made of "f" and the position.
 */
package com.galvozo.myspecs.ui.adapters.base;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter that adds a fragment for each page the pager shows and removes it when the pager
 * drops the page. mFragments holds the live fragment of each position, null for none.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    protected final ArrayList<Fragment> mFragments = new ArrayList<>();
    private final FragmentManager fragmentManager;
    /**
     * Opened lazily by transaction() and cleared after each commit, so it only holds the
     * operations of the current update.
     */
    private FragmentTransaction transaction;
    private Fragment primary;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    @NonNull
    public abstract Fragment getItem(int position);

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A page already live or restored at this position is returned as it is, so no second
        // fragment is added for it.
        if (position < mFragments.size() && mFragments.get(position) != null) return mFragments.get(position);
        Fragment fragment = getItem(position);
        // New pages start with menus hidden; setPrimaryItem turns them on for the current page
        // only.
        fragment.setMenuVisibility(false);
        while (mFragments.size() <= position) mFragments.add(null);
        // The list was padded with nulls just before: position 5 on a list of 2 grows it to 6
        // entries.
        mFragments.set(position, fragment);
        transaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The slot is cleared only if it still holds this object, so a different fragment stored
        // at that position is kept.
        if (position < mFragments.size() && mFragments.get(position) == object) mFragments.set(position, null);
        transaction().remove((Fragment) object);
        if (object == primary) primary = null;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (object == primary) return;
        if (primary != null) primary.setMenuVisibility(false);
        primary = (Fragment) object;
        primary.setMenuVisibility(true);
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        if (transaction != null) {
            // The commit runs synchronously and does not throw if the state was already saved.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * Names each live page's fragment, so that a recreated activity's pager takes back the
     * fragments its FragmentManager restores instead of adding new ones beside them.
     */
    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        for (int i = 0; i < mFragments.size(); i++)
            if (mFragments.get(i) != null) fragmentManager.putFragment(state, "f" + i, mFragments.get(i));
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        Bundle bundle = (Bundle) state;
        for (String key : bundle.keySet()) {
            // Each key is read as "f" plus a position, as saveState writes them: "f3" gives 3.
            int position = Integer.parseInt(key.substring(1));
            while (mFragments.size() <= position) mFragments.add(null);
            mFragments.set(position, fragmentManager.getFragment(bundle, key));
            // Restored pages also start with menus hidden until setPrimaryItem picks one.
            mFragments.get(position).setMenuVisibility(false);
        }
    }

    private FragmentTransaction transaction() {
        if (transaction == null) transaction = fragmentManager.beginTransaction();
        return transaction;
    }
}
