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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galvozo.myspecs.persistence.cache.Cache;
import com.galvozo.myspecs.ui.activities.MainActivity;
import com.galvozo.myspecs.ui.activities.NewsActivity;
import com.galvozo.myspecs.ui.activities.ReviewActivity;
import com.galvozo.myspecs.ui.fragments.BaseFragment;
import com.galvozo.myspecs.ui.models.Review;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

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
        // The site must be started first, since starting it sets the address the app reads.
        site = startSite();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        stopSite(site);
    }

    @Test
    public void reviewsListPagesSearchesAndOpensAnArticleWithItsPagesAndComments() {
        RecyclerView list = topList(R.id.navigation_review, "Samsung Galaxy S10 review: Triple-camera flagship");
        // Page 1 of the reviews is cached with its four items, the first of the two pages.
        assertEquals(4, Cache.getInstance(main).getReviewsByUrl(Review.makeUrl("", 1)).blockingGet().size());
        search(main, "pixel");
        // Searching is checked by the list narrowing to exactly one title, for "pixel" and then
        // "galaxy".
        waitFor(() -> titles(list).equals(List.of("Google Pixel 4 review: Night sight")));
        search(main, "galaxy");
        waitFor(() -> titles(list).equals(List.of("Samsung Galaxy S10 review: Triple-camera flagship")));

        RecyclerView rows = open(list, ReviewActivity.class).findViewById(R.id.medias_list);
        // Four comments, three a page: the last comes with the list's second page.
        waitFor(() -> indexOf(rows, "Ed, 11 Mar 2019") > 0);
        assertTrue(indexOf(rows, "4.5") > 0 && indexOf(rows, "punch-hole") > 0 && indexOf(rows, "fit:http://127.0.0.1") > 0);
        // The COMMENTS header comes before the first comment.
        assertTrue(indexOf(rows, "COMMENTS") < indexOf(rows, "Pat, 09 Mar 2019"));
        Spinner pages = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.spinner);
        // The spinner in the first row offers the article's three pages.
        assertEquals(3, pages.getCount());
        pages.setSelection(1);
        // Choosing the second page swaps the text ("punch-hole" gone, "Three cameras" shown),
        // while the comments stay.
        waitFor(() -> indexOf(rows, "Three cameras") > 0 && indexOf(rows, "punch-hole") < 0 && indexOf(rows, "Pat, 09 Mar 2019") > 0);
    }

    @Test
    public void newsListPagesSearchesAndOpensAnArticle() {
        RecyclerView list = topList(R.id.navigation_news, "Samsung Galaxy S10 goes on sale: Three models in stores");
        search(main, "pixel");
        waitFor(() -> titles(list).equals(List.of("Pixel 4 leaks in full: Square camera bump")));

        RecyclerView rows = open(list, NewsActivity.class).findViewById(R.id.medias_list);
        // The comment must appear after the COMMENTS header, which also makes the header present.
        waitFor(() -> indexOf(rows, "Rui, 02 Oct 2019") > indexOf(rows, "COMMENTS"));
        assertTrue(indexOf(rows, "Renders show") > 0 && indexOf(rows, "fit:http://127.0.0.1") > 0 && indexOf(rows, "360 spin") > 0);
    }

    /**
     * Opens the section's Top list and waits for both its pages (4 and 1 items); the first row shows
     * the first item.
     */
    private RecyclerView topList(int section, String first) {
        RecyclerView list = section(section);
        // The first page gives 4 rows. Scrolling to the last one makes the list fetch the second
        // page, for 5 in all.
        waitFor(() -> titles(list).size() >= 4);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> titles(list).size() == 5);
        // Scrolling back and idling makes the row at position 0 laid out before its title is read.
        list.scrollToPosition(0);
        idle();
        assertEquals(first, ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());
        return list;
    }

    private RecyclerView section(int item) {
        showSection(main, item);
        // Of the fragments, only a resumed BaseFragment with a view is the one on screen.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment instanceof BaseFragment && fragment.isResumed() && fragment.getView() != null)
                return fragment.getView().findViewById(R.id.medias_list);
        throw new AssertionError("no list shown");
    }

    /**
     * Taps the first row and starts the activity it asks for.
     */
    private <A extends Activity> A open(RecyclerView list, Class<A> type) {
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric records the started intent instead of launching it, so the activity is built
        // here from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The index of the first row whose title holds the text, else -1.
     */
    private static int indexOf(RecyclerView list, String text) {
        List<String> titles = titles(list);
        // Null titles are skipped. Matching is by substring, so a part of a title is enough.
        for (int i = 0; i < titles.size(); i++) if (titles.get(i) != null && titles.get(i).contains(text)) return i;
        return -1;
    }
}
