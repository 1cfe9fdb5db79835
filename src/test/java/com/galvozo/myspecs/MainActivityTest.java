/*
 * Launches MainActivity with an accelerometer added to the shadow SensorManager and checks the
 * bottom navigation, each section's tab titles and the values shown on the My Specs tabs. valueOn
 * selects a tab, polls that page's fragment for the Spec.Entry with a key and reads the row's
 * value view. The tests compare that value with figures taken from the runtime, ActivityManager
 * and the display metrics. Other tests check that recreation keeps the section and its pages, that
 * a search reaches a page created after it and that ExpandableDescription reads its text
 * attribute.
 */
package com.galvozo.myspecs;

import static com.galvozo.myspecs.AppTestSupport.idle;
import static com.galvozo.myspecs.AppTestSupport.showSection;
import static com.galvozo.myspecs.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galvozo.macros.Files;
import com.galvozo.myspecs.ui.activities.MainActivity;
import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.customs.widgets.ExpandableDescription;
import com.galvozo.myspecs.ui.fragments.library.LibraryFragmentNews;
import com.galvozo.myspecs.ui.fragments.library.LibraryFragmentPhones;
import com.galvozo.myspecs.ui.fragments.library.LibraryFragmentReviews;
import com.galvozo.myspecs.ui.fragments.specs.SpecsAndroidFragment;
import com.galvozo.myspecs.ui.fragments.specs.SpecsDeviceFragment;
import com.galvozo.myspecs.ui.fragments.specs.SpecsFragment;
import com.galvozo.myspecs.ui.fragments.specs.SpecsHardwareFragment;
import com.galvozo.myspecs.ui.fragments.specs.SpecsMemoryFragment;
import com.galvozo.myspecs.ui.fragments.specs.SpecsScreenFragment;
import com.galvozo.myspecs.ui.fragments.specs.SpecsSensorsFragment;
import com.galvozo.myspecs.ui.models.Base;
import com.galvozo.myspecs.ui.models.Spec;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the app at its launcher, as README says, and drives it through its tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so that a test can recreate the activity and take the new instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Read again after recreate, since the old TabLayout belongs to the destroyed activity.
     */
    private TabLayout tabs;
    private SensorManager sensorManager;

    @Before
    public void launch() {
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Added before setup so the Sensors tab can list the accelerometer and listen to it.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        tabs = activity.findViewById(R.id.tab_layout);
        // Lets the first section's pages load before any test reads them.
        idle();
    }

    @Test
    public void opensOnMySpecsWithItsEightTabs() {
        assertEquals(R.id.navigation_myspecs, ((BottomNavigationView) activity.findViewById(R.id.navigation)).getSelectedItemId());
        assertArrayEquals(new String[]{"Overview", "Device", "Memory", "Hardware", "Camera", "Screen", "Android", "Sensors"}, tabTitles());
    }

    @Test
    public void bottomNavigationSwitchesSectionsAndTheirTabs() {
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        int[] items = {R.id.navigation_news, R.id.navigation_phone, R.id.navigation_review, R.id.navigation_library, R.id.navigation_myspecs};
        // Each row of titles belongs to the navigation item at the same index.
        String[][] titles = {{"Top", "Favourite"}, {"Top", "Favourite"}, {"Top", "Favourite"}, {"Phones", "News", "Reviews"}, {"Overview", "Device", "Memory", "Hardware", "Camera", "Screen", "Android", "Sensors"}};
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            idle();
            assertArrayEquals(titles[i], tabTitles());
        }
        // Back on My Specs, the Device page made again has the only GL surface in the pager.
        ViewGroup pager = activity.findViewById(R.id.view_pager);
        // Exactly one GLSurfaceView among the pager's direct children shows that the old Device
        // page's surface was not left behind.
        assertEquals(1, IntStream.range(0, pager.getChildCount()).filter(i -> pager.getChildAt(i) instanceof GLSurfaceView).count());
    }

    @Test
    public void localTabsShowThisDevicesReadingsAndSensorsReport() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Declaring the Wi-Fi feature makes the Hardware tab report Yes.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);

        // Each check passes the tab index and the fragment class that page holds.
        assertEquals(Runtime.getRuntime().availableProcessors() + "", valueOn(1, SpecsDeviceFragment.class, "No. of cores"));
        assertEquals(Files.prettySize(memory.totalMem), valueOn(2, SpecsMemoryFragment.class, "Total"));
        assertEquals("Yes", valueOn(3, SpecsHardwareFragment.class, "Wi-Fi"));
        assertEquals(metrics.widthPixels + "px", valueOn(5, SpecsScreenFragment.class, "Width"));
        assertEquals("35", valueOn(6, SpecsAndroidFragment.class, "SDK"));

        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Opening the Sensors tab and waiting for the accelerometer's row registers its listener
        // before the event is sent.
        valueOn(7, SpecsSensorsFragment.class, accelerometer.getName());
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{1.04f, 0f, 9.81f}).build());
        idle();
        // Each axis is shown with one decimal and m/s²: 1.04 becomes 1.0 and 9.81 becomes 9.8.
        assertEquals("X=1.0m/s\u00B2 Y=0.0m/s\u00B2 Z=9.8m/s\u00B2", valueOn(7, SpecsSensorsFragment.class, accelerometer.getName()));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void anExtraLargeScreenShowsItsClass() {
        assertEquals("XLarge", valueOn(5, SpecsScreenFragment.class, "Screen Class"));
    }

    @Test
    public void aRecreatedActivityKeepsItsSectionAndEachPageOnce() {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_library);
        idle();
        // recreate destroys the activity and returns a new one, so the activity and tabs fields
        // are refreshed.
        activity = controller.recreate().get();
        tabs = activity.findViewById(R.id.tab_layout);
        idle();
        assertArrayEquals(new String[]{"Phones", "News", "Reviews"}, tabTitles());
        // Exactly the Phones and News fragments, each once, show that restored pages were not
        // added a second time.
        assertEquals(Arrays.asList(LibraryFragmentPhones.class, LibraryFragmentNews.class), fragmentTypes());
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_myspecs);
        idle();
        // Switching back replaces them with the overview and device pages of My Specs.
        assertEquals(Arrays.asList(SpecsFragment.class, SpecsDeviceFragment.class), fragmentTypes());
        assertEquals(Runtime.getRuntime().availableProcessors() + "", valueOn(1, SpecsDeviceFragment.class, "No. of cores"));
    }

    @Test
    public void aSearchReachesThePagesMadeAfterIt() {
        showSection(activity, R.id.navigation_library);
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        ((SearchView) search.getActionView()).setQuery("galaxy", true);
        // Selecting tab 2 creates the Reviews page after the query, and the page must still apply
        // it.
        tabs.getTabAt(2).select();
        String noResults = activity.getString(R.string.no_search_results);
        // Passes once a row of the Reviews list shows the no-results text, so that page ran the
        // search.
        waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (!(fragment instanceof LibraryFragmentReviews) || fragment.getView() == null) continue;
                RecyclerView list = fragment.getView().findViewById(R.id.medias_list);
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView text = list.getChildAt(i).findViewById(R.id.text);
                    // contentEquals compares with the displayed CharSequence, whether or not it
                    // carries spans.
                    if (text != null && noResults.contentEquals(text.getText())) return true;
                }
            }
            return false;
        });
    }

    @Test
    public void anExpandableDescriptionShowsTheTextItsLayoutSets() {
        assertTrue(new ExpandableDescription(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Octa-core").build()).hasText());
    }

    private String[] tabTitles() {
        String[] titles = new String[tabs.getTabCount()];
        // String.valueOf turns a tab without text into "null" rather than failing.
        for (int i = 0; i < titles.length; i++) titles[i] = String.valueOf(tabs.getTabAt(i).getText());
        return titles;
    }

    private List<Class<?>> fragmentTypes() {
        // Keeps the order of getFragments, which the recreation test compares exactly.
        return activity.getSupportFragmentManager().getFragments().stream().map(Object::getClass).collect(Collectors.toList());
    }

    /**
     * Taps the tab, waits for its row with the key and gives the value the row shows.
     */
    private String valueOn(int tab, Class<? extends Fragment> type, String key) {
        tabs.getTabAt(tab).select();
        // One-element arrays let the lambda hand the list and the index to the code after waitFor.
        RecyclerView[] list = new RecyclerView[1];
        int[] index = {-1};
        waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (!type.isInstance(fragment) || fragment.getView() == null) continue;
                list[0] = fragment.getView().findViewById(R.id.medias_list);
                List<Base> rows = ((BaseAdapter) list[0].getAdapter()).getList();
                for (int i = 0; i < rows.size(); i++)
                    if (rows.get(i) instanceof Spec.Entry && Objects.equals(key, ((Spec.Entry) rows.get(i)).key)) index[0] = i;
            }
            // Stays -1 until the page has built the row with the key.
            return index[0] >= 0;
        });
        // Scrolling and idling bind the holder at that index before its value is read.
        list[0].scrollToPosition(index[0]);
        idle();
        TextView value = list[0].findViewHolderForAdapterPosition(index[0]).itemView.findViewById(R.id.value);
        return value.getText().toString();
    }
}
