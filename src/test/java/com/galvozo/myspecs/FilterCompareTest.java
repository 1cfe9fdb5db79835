/*
 * Drives the Phones > Top section of MainActivity against a local HTTP server from startSite. The
 * setup waits for the seven-phone top list. The tests then open FilterActivity or CompareActivity
 * through toolbar actions and read their RecyclerView rows. The filter test hands the filter's
 * result back to MainActivity itself and reopens the filter to check that the choices persisted.
 * Two tests serve their own compare pages through page(): one parses the page with Compare.get,
 * the other opens it in CompareActivity. The helpers share the activity and phones fields set in
 * launch.
 */
package com.galvozo.myspecs;

import static com.galvozo.myspecs.AppTestSupport.idle;
import static com.galvozo.myspecs.AppTestSupport.showSection;
import static com.galvozo.myspecs.AppTestSupport.startSite;
import static com.galvozo.myspecs.AppTestSupport.stopSite;
import static com.galvozo.myspecs.AppTestSupport.titles;
import static com.galvozo.myspecs.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galvozo.myspecs.ui.activities.CompareActivity;
import com.galvozo.myspecs.ui.activities.FilterActivity;
import com.galvozo.myspecs.ui.activities.MainActivity;
import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.fragments.PhoneFragment;
import com.galvozo.myspecs.ui.models.Base;
import com.galvozo.myspecs.ui.models.Comp;
import com.galvozo.myspecs.ui.models.Compare;
import com.galvozo.myspecs.ui.models.Filter;
import com.sun.net.httpserver.HttpServer;

import io.apptik.widget.MultiSlider;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Phones > Top on the site stand-in: the filter narrows the list and keeps its choices, and
 * long-pressed phones compare side by side.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterCompareTest {

    /**
     * Started before each test and stopped after it, so contexts that page() adds exist for one
     * test only.
     */
    private HttpServer server;
    private MainActivity activity;
    /**
     * Assigned as a side effect of phones(), which the setup polls, so it is non-null once launch
     * returns.
     */
    private RecyclerView phones;

    @Before
    public void launch() throws Exception {
        server = startSite();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        showSection(activity, R.id.navigation_phone);
        // Seven titles means the top list has fully loaded; the compare test indexes rows 1 and 2
        // and needs them bound.
        waitFor(() -> phones() != null && titles(phones).size() == 7);
    }

    @After
    public void stop() {
        stopSite(server);
    }

    @Test
    public void filterByBrandAndPriceShowsThePhonesThatFitAndKeepsTheChoices() {
        // Keeps the Intent MainActivity started, because the result must later be delivered under
        // that same request.
        Intent open = menu(R.id.filter);
        Activity filter = Robolectric.buildActivity(FilterActivity.class, open).setup().get();
        RecyclerView rows = filter.findViewById(R.id.medias_list);
        // Filter rows arrive asynchronously, so the spinner row is awaited before it is clicked.
        waitFor(() -> row(rows, Filter.Spinner.class) != null);

        row(rows, Filter.Spinner.class).findViewById(R.id.spinner).performClick();
        // The spinner click opens a multi-choice AlertDialog, and its ListView takes the brand
        // clicks.
        ListView brands = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i : new int[]{0, 4, 5}) brands.performItemClick(brands.getAdapter().getView(i, null, brands), i, i); // Samsung, Google, Motorola
        ShadowDialog.getLatestDialog().dismiss();
        MultiSlider price = row(rows, Filter.Slider.class).findViewById(R.id.double_slider);
        // Thumb 0 is the lower price bound and thumb 1 the upper; the reopened filter later shows
        // them as €400 and €800.
        price.getThumb(0).setValue(400);
        price.getThumb(1).setValue(800);
        shadowOf(filter).clickMenuItem(R.id.action_apply);
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // Robolectric does not pass results between separately built activities, so the filter's
        // result Intent is delivered to MainActivity here.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        // The list reloads asynchronously; waiting for this exact two-title list checks that
        // brands and price bounds both applied.
        waitFor(() -> titles(phones).equals(List.of("Samsung Galaxy S10", "Google Pixel 4")));

        // A fresh FilterActivity must restore the earlier picks, so the choices outlive the first
        // filter instance.
        Activity again = Robolectric.buildActivity(FilterActivity.class, menu(R.id.filter)).setup().get();
        RecyclerView kept = again.findViewById(R.id.medias_list);
        waitFor(() -> row(kept, Filter.Slider.class) != null);
        assertEquals("Samsung, Google, Motorola", ((TextView) row(kept, Filter.Spinner.class).findViewById(R.id.spinner)).getText().toString());
        assertEquals("€400", ((TextView) row(kept, Filter.Slider.class).findViewById(R.id.text_min)).getText().toString());
        assertEquals("€800", ((TextView) row(kept, Filter.Slider.class).findViewById(R.id.text_max)).getText().toString());
    }

    @Test
    public void longPressedPhonesCompareSideBySide() {
        phones.findViewHolderForAdapterPosition(1).itemView.performLongClick(); // Samsung Galaxy S10
        phones.findViewHolderForAdapterPosition(2).itemView.performLongClick(); // Google Pixel 4
        // The compare screen is built from the Intent that the toolbar's compare action starts.
        Activity compare = Robolectric.buildActivity(CompareActivity.class, menu(R.id.compare)).setup().get();
        RecyclerView rows = compare.findViewById(R.id.medias_list);
        // Entry rows appear only after the table is parsed, so one being shown means the page
        // loaded.
        waitFor(() -> row(rows, Comp.Entry.class) != null);

        View titles = row(rows, Comp.Titles.class);
        assertEquals("Samsung Galaxy S10", ((TextView) titles.findViewById(R.id.title1)).getText().toString());
        assertEquals("Google Pixel 4", ((TextView) titles.findViewById(R.id.title2)).getText().toString());
        List<Base> list = ((BaseAdapter) rows.getAdapter()).getList();
        // The Weight row's position is looked up by title, since it depends on how many rows
        // precede it.
        int weight = list.indexOf(list.stream().filter(b -> b.getTitle().startsWith("Weight")).findFirst().get());
        rows.scrollToPosition(weight);
        // Idling after the scroll lets RecyclerView bind a holder; without it,
        // findViewHolderForAdapterPosition can return null.
        idle();
        Spanned value1 = (Spanned) ((TextView) rows.findViewHolderForAdapterPosition(weight).itemView.findViewById(R.id.value1)).getText();
        // Only the number of a value is bolded, so "157 g" carries one StyleSpan covering "157".
        StyleSpan[] bold = value1.getSpans(0, value1.length(), StyleSpan.class);
        assertEquals("157 g", value1.toString());
        assertEquals(1, bold.length);
        assertEquals("157", value1.subSequence(value1.getSpanStart(bold[0]), value1.getSpanEnd(bold[0])).toString());
    }

    @Test
    public void aCompareTableWithoutItsHeadingKeepsItsRows() throws Throwable {
        // The served table has candidates and data rows but no heading row; its Weight row must
        // still be the last Comp.
        List<Comp> rows = Compare.get(page("/bare.php3", "<div class=\"compare-candidates\"><h3>A</h3><h3>B</h3></div><table><tbody>"
                + "<tr><td>Weight</td><td>157 g</td><td>162 g</td></tr></tbody></table>")).toList();
        // The title joins the label and every cell with "; " and wraps each value's leading number
        // in <b>, so "157 g" becomes "<b>157</b> g".
        assertEquals("Weight; <b>157</b> g; <b>162</b> g; ", rows.get(rows.size() - 1).getTitle());
    }

    @Test
    public void theThirdImageOpensAtItsPlaceWhenTheSecondPhoneHasNone() {
        // The second candidate's img has an empty src, so only the first and third phones have
        // pictures.
        String url = page("/gap.php3", "<div class=\"compare-candidates\"><h3>A</h3><img src=\"/a.png\"><h3>B</h3><img src=\"\">"
                + "<h3>C</h3><img src=\"/c.png\"></div><table><tbody><tr><td>Weight</td><td>1 g</td><td>2 g</td><td>3 g</td></tr></tbody></table>");
        // CompareActivity opens straight from a url extra here, not through the toolbar.
        Activity compare = Robolectric.buildActivity(CompareActivity.class, new Intent().putExtra("url", url)).setup().get();
        RecyclerView rows = compare.findViewById(R.id.medias_list);
        waitFor(() -> row(rows, Comp.Entry.class) != null);
        row(rows, Comp.Images.class).findViewById(R.id.img3).performClick();
        Intent shown = shadowOf(compare).getNextStartedActivity();
        // The empty image is dropped, so the viewer gets two URLs and the third phone's picture
        // sits at index 1.
        assertEquals(2, shown.getStringArrayExtra("urls").length);
        assertEquals(1, shown.getIntExtra("position", -1));
    }

    /** Serves the html at the path on the site stand-in and gives its address. */
    private String page(String path, String html) {
        // Registers a handler for exactly this path; HttpServer.createContext rejects a path
        // already registered on the same server.
        server.createContext(path, ex -> {
            byte[] page = html.getBytes();
            ex.getResponseHeaders().set("Content-Type", "text/html");
            // The length sent is the byte count of the encoded page, and it must be set before the
            // body is written.
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        // The path is appended to the myspecs.site property as is, so it must begin with a slash.
        return System.getProperty("myspecs.site") + path;
    }

    /** Taps the toolbar action on Phones > Top and gives the screen it opens. */
    private Intent menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Runs the posted menu work so the started Intent is recorded before it is read.
        idle();
        // getNextStartedActivity consumes the recorded Intent, so each call of menu needs its own
        // tap.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Returns the list of a resumed PhoneFragment that has a view and caches it in phones; null
     * until one exists, which the setup polls.
     */
    private RecyclerView phones() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof PhoneFragment && fragment.getView() != null && fragment.isResumed())
                return phones = fragment.getView().findViewById(R.id.medias_list);
        return null;
    }

    /** The shown row of that kind, scrolled into view. */
    private static View row(RecyclerView list, Class<?> kind) {
        // Finds the first model of the given class, scrolls to it and returns its bound view; null
        // when absent or unbound, so callers can poll it with waitFor.
        List<Base> rows = ((BaseAdapter) list.getAdapter()).getList();
        for (int i = 0; i < rows.size(); i++) {
            if (!kind.isInstance(rows.get(i))) continue;
            list.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            return holder == null ? null : holder.itemView;
        }
        return null;
    }
}
