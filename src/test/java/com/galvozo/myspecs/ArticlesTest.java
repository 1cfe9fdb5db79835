package com.galvozo.myspecs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galvozo.myspecs.persistence.cache.Cache;
import com.galvozo.myspecs.ui.activities.MainActivity;
import com.galvozo.myspecs.ui.activities.NewsActivity;
import com.galvozo.myspecs.ui.activities.ReviewActivity;
import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.fragments.BaseFragment;
import com.galvozo.myspecs.ui.models.Base;
import com.galvozo.myspecs.ui.models.Review;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Reviews > Top and News > Top, read from the site stand-in: the lists page on scroll and narrow on
 * a search, and an item opens its article with its pages and comments.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {

    private HttpServer site;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        site = sitestub.SiteServer.start(0, "stubs/sitestub/catalogue.txt");
        System.setProperty("myspecs.site", "http://127.0.0.1:" + site.getAddress().getPort());
        // What the merged manifest of a real build starts: Picasso's context provider.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.galvozo.myspecs.com.squareup.picasso");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        System.clearProperty("myspecs.site");
        site.stop(0);
    }

    @Test
    public void reviewsListPagesSearchesAndOpensAnArticleWithItsPagesAndComments() {
        RecyclerView list = topList(R.id.navigation_review, "Samsung Galaxy S10 review: Triple-camera flagship");
        assertEquals(4, Cache.getInstance(main).getReviewsByUrl(Review.makeUrl("", 1)).blockingGet().size());
        search("pixel");
        waitFor(() -> titles(list).equals(List.of("Google Pixel 4 review: Night sight")));
        search("galaxy");
        waitFor(() -> titles(list).equals(List.of("Samsung Galaxy S10 review: Triple-camera flagship")));

        RecyclerView rows = open(list, ReviewActivity.class).findViewById(R.id.medias_list);
        // Four comments, three a page: the last comes with the list's second page.
        waitFor(() -> indexOf(rows, "Ed, 11 Mar 2019") > 0);
        assertTrue(indexOf(rows, "4.5") > 0 && indexOf(rows, "punch-hole") > 0 && indexOf(rows, "fit:http://127.0.0.1") > 0);
        assertTrue(indexOf(rows, "COMMENTS") < indexOf(rows, "Pat, 09 Mar 2019"));
        Spinner pages = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.spinner);
        assertEquals(3, pages.getCount());
        pages.setSelection(1);
        waitFor(() -> indexOf(rows, "Three cameras") > 0 && indexOf(rows, "punch-hole") < 0 && indexOf(rows, "Pat, 09 Mar 2019") > 0);
    }

    @Test
    public void newsListPagesSearchesAndOpensAnArticle() {
        RecyclerView list = topList(R.id.navigation_news, "Samsung Galaxy S10 goes on sale: Three models in stores");
        search("pixel");
        waitFor(() -> titles(list).equals(List.of("Pixel 4 leaks in full: Square camera bump")));

        RecyclerView rows = open(list, NewsActivity.class).findViewById(R.id.medias_list);
        waitFor(() -> indexOf(rows, "Rui, 02 Oct 2019") > indexOf(rows, "COMMENTS"));
        assertTrue(indexOf(rows, "Renders show") > 0 && indexOf(rows, "fit:http://127.0.0.1") > 0 && indexOf(rows, "360 spin") > 0);
    }

    /**
     * Opens the section's Top list and waits for both its pages (4 and 1 items); the first row shows
     * the first item.
     */
    private RecyclerView topList(int section, String first) {
        RecyclerView list = section(section);
        waitFor(() -> titles(list).size() >= 4);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> titles(list).size() == 5);
        list.scrollToPosition(0);
        idle();
        assertEquals(first, ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());
        return list;
    }

    private RecyclerView section(int item) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment instanceof BaseFragment && fragment.isResumed() && fragment.getView() != null)
                return fragment.getView().findViewById(R.id.medias_list);
        throw new AssertionError("no list shown");
    }

    private void search(String query) {
        SearchView box = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        box.setQuery(query, true);
        idle();
    }

    /**
     * Taps the first row and starts the activity it asks for.
     */
    private <A extends Activity> A open(RecyclerView list, Class<A> type) {
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (Base item : ((BaseAdapter) list.getAdapter()).getList()) titles.add(item.getTitle());
        return titles;
    }

    /**
     * The index of the first row whose title holds the text, else -1.
     */
    private static int indexOf(RecyclerView list, String text) {
        List<String> titles = titles(list);
        for (int i = 0; i < titles.size(); i++) if (titles.get(i) != null && titles.get(i).contains(text)) return i;
        return -1;
    }

    /**
     * Waits up to 15 s: the site is read on background threads, slowly on a loaded machine.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) idle();
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
