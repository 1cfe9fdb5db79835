package com.galvozo.myspecs.ui.fragments.specs;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;

import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.adapters.ContentAdapter;
import com.galvozo.myspecs.ui.fragments.BaseFragment;
import com.galvozo.myspecs.ui.models.Spec;
import com.galvozo.myspecs.ui.models.SpecBase;
import com.galvozo.utils.Logger;
import com.galvozo.utils.Utils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

/**
 * The spec screen display fragment
 */

public class SpecsScreenFragment extends BaseFragment<SpecBase> {

    /**
     * Creates the fragment adapter
     *
     * @return base adapter
     */
    @Override
    public BaseAdapter getAdapter() {
        // Each call builds a new adapter with its own CompositeDisposable.
        return new ContentAdapter(getActivity(), new CompositeDisposable());
    }

    /**
     * Checks if can load more
     *
     * @return can load more
     */
    @Override
    public boolean canLoadMore() {
        return false;
    }

    /**
     * Checks if is grid display
     *
     * @return is grid
     */
    @Override
    public boolean isGrid() {
        return false;
    }

    /**
     * Loads from cache
     *
     * @return observable
     */
    @Override
    public Single<List<SpecBase>> loadCache() {
        // The cache is always empty, so the entries are always built by loadServer.
        return Single.fromCallable(ArrayList::new);
    }

    /**
     * Loads from server
     *
     * @return data list
     *
     * @throws Throwable exception
     */
    @Override
    public List<SpecBase> loadServer() throws Throwable {
        // Create the data list
        final List<SpecBase> list = new ArrayList<>(11);

        // Get the screen layout xlarge,large,normal,small
        final int screenLayout = getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Get the screen layout
        String densityValue;
        // Only the size bits are compared; an undefined size reports Unknown. densityValue is
        // reused for the density class below.
        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                densityValue = "XLarge";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                densityValue = "Large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                densityValue = "Normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                densityValue = "Small";
                break;
            default:
                densityValue = "Unknown";
                break;
        }

        // Screen layout
        list.add(new Spec.Entry("Screen Class", densityValue));

        // Screen density
        switch (getActivity().getResources().getDisplayMetrics().densityDpi) {
            // Matching is exact: any densityDpi not listed here, such as 440, shows Unknown.
            case DisplayMetrics.DENSITY_LOW:
                densityValue = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                densityValue = "mdpi";
                break;
            case DisplayMetrics.DENSITY_TV:
            // DENSITY_TV (213) is grouped with DENSITY_HIGH as hdpi.
            case DisplayMetrics.DENSITY_HIGH:
                densityValue = "hdpi";
                break;
            case DisplayMetrics.DENSITY_280:
            case DisplayMetrics.DENSITY_XHIGH:
                densityValue = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
            case DisplayMetrics.DENSITY_400:
            case DisplayMetrics.DENSITY_420:
            case DisplayMetrics.DENSITY_360:
                densityValue = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_560:
            case DisplayMetrics.DENSITY_XXXHIGH:
                densityValue = "xxxhdpi";
                break;
            default:
                densityValue = "Unknown";
                break;
        }

        // The screen density
        list.add(new Spec.Entry("Density Class", densityValue));

        // The display
        final Display display = getActivity().getWindowManager().getDefaultDisplay();

        // The display metrics
        final DisplayMetrics metrics = new DisplayMetrics();

        // getRealMetrics includes system decoration. If it throws, the pixel, dp and density
        // entries are skipped, and the absolute entries below still load.
        try {
            // Get the display metrics
            display.getRealMetrics(metrics);

            // Add display size
            list.add(new Spec.Entry("Width", metrics.widthPixels + "px"));
            list.add(new Spec.Entry("Height", metrics.heightPixels + "px"));

            // The screen density
            final float density = metrics.density;

            // The dp
            final float dpHeight = metrics.heightPixels / density;
            // dp is pixels divided by density, then truncated: 1080 px at density 2.625 gives
            // 411.43, shown as 411dp.
            final float dpWidth = metrics.widthPixels / density;

            // Add dp
            list.add(new Spec.Entry("Dp Width", (int) dpWidth + "dp"));
            list.add(new Spec.Entry("Dp Height", (int) dpHeight + "dp"));

            // Add the density
            list.add(new Spec.Entry("Density", density + ""));

        } catch (Throwable t) {

            // Catch exception
            Logger.wrap(t);
        }

        // Get the display metrics and abs size
        display.getMetrics(metrics);

        // Add display size
        list.add(new Spec.Entry("Absolute Width", metrics.widthPixels + "px"));
        // getMetrics overwrites the same metrics object with the app display area, which can be
        // smaller than the real size above.
        list.add(new Spec.Entry("Absolute Height", metrics.heightPixels + "px"));
        list.add(new Spec.Entry("Refresh Rate", Utils.round2(display.getRefreshRate()) + ""));
        // This is the raw Surface rotation constant, 0 to 3, not degrees; 1 means 90°.
        list.add(new Spec.Entry("Orientation", display.getRotation() + ""));

        // Return the data list
        return list;
    }

    /**
     * Save to cache
     *
     * @param list data list
     *
     * @return observable
     */
    @Override
    public Completable insertCache(final List<SpecBase> list) {
        return Completable.complete();
    }

    /**
     * Delete cache
     *
     * @param list data list
     *
     * @return observable
     */
    @Override
    public Completable deleteCache(final List<SpecBase> list) {
        return Completable.complete();
    }
}
