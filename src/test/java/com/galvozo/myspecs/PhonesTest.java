/*
 * Runs the app's phone screens against a local HTTP server. It covers the top list with search,
 * filter results and a cached reload, and a phone's detail page with opinion paging, photos, the
 * review link and the favourite toggle. It also covers the My Specs overview matched to this
 * device's model. rows and loaded poll the shown list until it has data and footer() reports no
 * spinner. footer, holder and loaded all use the list field, which rows or a test sets. Some tests
 * stop the server midway, so the later load must come from the app's saved copy.
 */
package com.galvozo.myspecs;

import static com.galvozo.myspecs.AppTestSupport.idle;
import static com.galvozo.myspecs.AppTestSupport.search;
import static com.galvozo.myspecs.AppTestSupport.showSection;
import static com.galvozo.myspecs.AppTestSupport.startSite;
import static com.galvozo.myspecs.AppTestSupport.stopSite;
import static com.galvozo.myspecs.AppTestSupport.titles;
import static com.galvozo.myspecs.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galvozo.myspecs.persistence.Database;
import com.galvozo.myspecs.ui.activities.MainActivity;
import com.galvozo.myspecs.ui.activities.PhoneActivity;
import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.fragments.PhoneFragment;
import com.galvozo.myspecs.ui.fragments.specs.SpecsFragment;
import com.galvozo.myspecs.ui.models.Base;
import com.galvozo.myspecs.ui.models.Phone;
import com.galvozo.myspecs.ui.models.Spec;
import com.galvozo.myspecs.ui.models.SpecBase;
import com.galvozo.utils.Config;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The phone jobs from MainActivity, reading the site stand-in on its sample catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonesTest {

    /**
     * Started per test; stopping it midway shows what still loads without the server.
     */
    private HttpServer site;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        site = startSite();
    }

    @After
    public void stop() {
        stopSite(site);
    }

    @Test
    public void topListSearchFilterAndCache() {
        showPhones();
        String all = "[Unknown Robolectric, Samsung Galaxy S10, Google Pixel 4, OnePlus 5T, Xiaomi Redmi 4 (4X), Motorola Moto G5, Apple iPhone 11]";
        assertEquals(all, titles(rows(PhoneFragment.class)).toString());
        search(activity, "galaxy");
        assertEquals("[Samsung Galaxy S10]", titles(rows(PhoneFragment.class)).toString());
        search(activity, "nokia");
        // With no match the list is empty, and the footer shows No results once loading ends.
        waitFor(() -> "No results".equals(footer()));

        // A filter's result, then a search: the search shows.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.filter));
        // The filter is started for a result, and its request Intent is needed to answer it.
        Intent filter = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The RESULT extra carries a results URL, and the list reloads from that page.
        shadowOf(activity).receiveResult(filter, Activity.RESULT_OK, new Intent().putExtra("RESULT", site() + "/results.php3?sMakers=9"));
        assertEquals("[Samsung Galaxy S10]", titles(rows(PhoneFragment.class)).toString());
        // A later search replaces the filtered list.
        search(activity, "pixel");
        assertEquals("[Google Pixel 4]", titles(rows(PhoneFragment.class)).toString());

        // A second visit shows the list kept in the cache, the site gone.
        this.site.stop(0);
        showPhones();
        // The cache holds the full top list, not the filtered or searched one.
        assertEquals(all, titles(rows(PhoneFragment.class)).toString());
    }

    @Test
    public void phoneDetailsAndFullScreenImages() {
        showPhones();
        rows(PhoneFragment.class);
        // Waiting for the thumbnail ensures the row is bound and its image loaded before the tap.
        waitFor(() -> ((ImageView) holder(1).itemView.findViewById(R.id.image)).getDrawable() != null);
        holder(1).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // PhoneActivity gets the row's Intent, which carries the url and the parceled Phone.
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class, intent).setup().get();
        list = phone.findViewById(R.id.medias_list);
        // Eight rows reach the summary row; loaded also waits until the footer stops spinning.
        List<Base> rows = loaded(8);
        assertEquals("Samsung Galaxy S10", phone.getTitle());
        // The slider title holds one entry per photo separated by commas: four here, matching the
        // viewer's four pages.
        assertEquals(4, ((Spec.Slider) rows.get(0)).getTitle().split(",").length);
        assertTrue(rows.get(1) instanceof SpecBase.Favourite);
        // The popularity percentage varies, so it is matched with \d+.
        assertTrue(rows.get(3).getTitle().matches("9,001 \\(\\d+% popularity\\), 1,520 fans"));
        assertEquals("6.1\", 12MP, 8GB RAM, 3400mAh", rows.get(4).getTitle());
        List<String> titles = new ArrayList<>(), comments = new ArrayList<>();
        for (Base row : rows) if (row instanceof Spec.Title) titles.add(row.getTitle());
        assertEquals("[NETWORK, LAUNCH, BODY, DISPLAY, PLATFORM, MEMORY, MAIN CAMERA, BATTERY, COMMS, MISC, OPINIONS]", titles.toString());
        // Three comments follow the OPINIONS title on the first page.
        assertEquals(3, rows.size() - titles(rows).indexOf("OPINIONS") - 1);

        // The opinions' next page comes as the list is scrolled to its end.
        list.scrollToPosition(rows.size() - 1);
        // Two more comments come with the next page, so five author names are collected in all.
        rows = loaded(rows.size() + 2);
        // Each comment title begins with its author's name, before the first comma.
        for (Base row : rows) if (row instanceof Spec.Comment) comments.add(row.getTitle().split(",")[0]);
        assertEquals("[Alex, Kim, Alex, Lee, Sam]", comments.toString());

        // The slider's photo opens full screen; the review link opens the review.
        list.scrollToPosition(0);
        idle();
        // The slider row's first child is its ViewPager, whose first child is the first photo.
        View photo = ((ViewPager) ((ViewGroup) holder(0).itemView).getChildAt(0)).getChildAt(0);
        waitFor(() -> ((ImageView) photo).getDrawable() != null);
        photo.performClick();
        Intent full = shadowOf(phone).getNextStartedActivity();
        Config.FullScreenActivity viewer = Robolectric.buildActivity(Config.FullScreenActivity.class, full).setup().get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        // The full-screen pager receives all four photos, not only the tapped one.
        assertEquals(4, pager.getAdapter().getCount());
        waitFor(() -> ((ImageView) pager.getChildAt(0).findViewById(R.id.myZoomageView)).getDrawable() != null);
        holder(2).itemView.findViewById(R.id.button).performClick();
        assertTrue(shadowOf(phone).getNextStartedActivity().getStringExtra("url").endsWith("/samsung_galaxy_s10_review-review-2001.php"));

        // The favourite row saves the phone, a second tap removes it.
        Database database = Database.get(phone);
        // The Phone passed in the Intent is the one that the favourite row saves and removes.
        Phone saved = intent.getParcelableExtra("parcel");
        holder(1).itemView.findViewById(R.id.add_to_library_button1).performClick();
        // isFav blocks on each poll until the save has landed.
        waitFor(() -> database.isFav(saved).blockingGet());
        holder(1).itemView.findViewById(R.id.add_to_library_button1).performClick();
        waitFor(() -> !database.isFav(saved).blockingGet());
    }

    @Test
    public void overviewShowsThisDevicesSheetThenFromItsCopy() {
        launch();
        List<Base> rows = rows(SpecsFragment.class);
        // Row 2 of the overview is the summary line taken from the device's sheet.
        assertEquals("6.3\", 50MP, 8GB RAM, 4500mAh", rows.get(2).getTitle());
        assertTrue(titles(rows).contains("Chipset: Robolectric SoC"));
        this.site.stop(0);
        // With the server stopped, this launch must rebuild the same rows from the saved copy.
        launch();
        assertEquals(titles(rows), titles(rows(SpecsFragment.class)));
    }

    @Test
    public void overviewFindsANameWithASpace() {
        // A model name that contains a space must still match the site's entry.
        ShadowBuild.setDevice("OnePlus 5T");
        launch();
        assertEquals("6.01\", 16MP, 6GB RAM, 3300mAh", rows(SpecsFragment.class).get(2).getTitle());
        // Found in the site's name search, not through the web search.
        assertEquals("OnePlus 5T", Phone.fromPrefs(PreferenceManager.getDefaultSharedPreferences(activity)).title);
    }

    @Test
    public void aPageTheSiteLacksShowsTheError() {
        // A phone page the server does not serve, so the fetch answers 404.
        Phone none = new Phone(9999, "", "Nokia 3310", "", site() + "/nokia_3310-9999.php", "", 0);
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class, new Intent().putExtra("url", none.url).putExtra("parcel", none)).setup().get();
        list = phone.findViewById(R.id.medias_list);
        // The footer shows the fetch error with its HTTP status, and no rows are added.
        waitFor(() -> footer() != null && footer().startsWith("HTTP error fetching URL. Status=404"));
        assertTrue(((BaseAdapter) list.getAdapter()).getList().isEmpty());
    }

    @Test
    public void overviewOfADeviceTheSiteLacks() {
        // A model name that has no entry on the site.
        ShadowBuild.setDevice("nokia3310");
        launch();
        assertEquals("[This device is not on the site.]", titles(rows(SpecsFragment.class)).toString());
    }

    /**
     * Shared by rows, loaded, holder and footer; set by rows or directly by a test.
     */
    private RecyclerView list;

    private String site() {
        return System.getProperty("myspecs.site");
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void showPhones() {
        launch();
        showSection(activity, R.id.navigation_phone);
    }

    /**
     * The rows of the shown page of this type, once loaded.
     */
    private List<Base> rows(Class<? extends Fragment> type) {
        // Reset so waitFor cannot pass on the previous screen's list.
        list = null;
        waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
                if (type.isInstance(fragment) && fragment.getView() != null) list = fragment.getView().findViewById(R.id.medias_list);
            // "" means the footer still spins; null or a message means loading ended.
            return list != null && !"".equals(footer());
        });
        return ((BaseAdapter) list.getAdapter()).getList();
    }

    private List<Base> loaded(int size) {
        waitFor(() -> ((BaseAdapter) list.getAdapter()).getList().size() >= size && !"".equals(footer()));
        return ((BaseAdapter) list.getAdapter()).getList();
    }

    private RecyclerView.ViewHolder holder(int position) {
        // Idling after the scroll binds the holder; it can still be null if the row has no view.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * The footer's message, "" while it spins, null when there is none.
     */
    private String footer() {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // An item count equal to the model count means the adapter has no footer row.
        if (adapter.getItemCount() == ((BaseAdapter) adapter).getList().size()) return null;
        // The footer is the adapter's last item, after all the models.
        RecyclerView.ViewHolder holder = holder(adapter.getItemCount() - 1);
        TextView text = holder == null ? null : holder.itemView.findViewById(R.id.text);
        // A text view that is absent or not visible counts as the spinner showing.
        return text == null || text.getVisibility() != View.VISIBLE ? "" : text.getText().toString();
    }
}
