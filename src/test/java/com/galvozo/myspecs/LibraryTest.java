/*
 * Saves phones, reviews and news through screens opened from MainActivity, then checks them in the
 * Library tabs and, for a signed-in user, through Firebase. emptyInstall wipes the database and
 * both preference files so that each launch can act as a new install. Every screen built through
 * start is kept in screens, and quit tears them all down to end the app. The firebase.uid system
 * property selects the user, and stop clears it together with the night mode. The helpers list,
 * rows and open select a tab of the current section and find that tab's fragment by type before
 * reading its RecyclerView.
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
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvozo.myspecs.persistence.Database;
import com.galvozo.myspecs.persistence.models.Track;
import com.galvozo.myspecs.ui.activities.MainActivity;
import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.fragments.NewsFragment;
import com.galvozo.myspecs.ui.fragments.PhoneFragment;
import com.galvozo.myspecs.ui.fragments.ReviewFragment;
import com.galvozo.myspecs.ui.fragments.library.LibraryFragmentNews;
import com.galvozo.myspecs.ui.fragments.library.LibraryFragmentPhones;
import com.galvozo.myspecs.ui.fragments.library.LibraryFragmentReviews;
import com.galvozo.myspecs.ui.models.Base;
import com.galvozo.myspecs.ui.models.Phone;
import com.galvozo.myspecs.ui.models.SpecBase;
import com.galvozo.utils.Constants;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Saves items through their screens' favourite row, finds them in the Library and, with a user
 * signed in, on a second install through the Firebase stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private HttpServer site;
    /**
     * Every activity built through start, in build order; quit destroys them and empties the list.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The latest MainActivity; launch replaces it, while earlier ones stay in screens until quit.
     */
    private MainActivity main;

    @Before
    public void serve() throws Exception {
        site = startSite();
        // Runs before each test, so each one begins as a new install whatever earlier tests in the
        // process left.
        emptyInstall();
    }

    @After
    public void stop() {
        quit();
        // Clears the signed-in user so a later test runs signed out.
        System.clearProperty("firebase.uid");
        // The sync test switches the process-wide default night mode, so it is reset to keep it
        // out of other tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        stopSite(site);
    }

    @Test
    public void savedItemsShowInTheLibraryAndRemovingOneDropsIt() {
        launch();
        saveTwoPhonesAReviewAndANews();
        section(R.id.navigation_library);
        // Most recent first: Samsung, row 1, was saved before the row-0 phone, yet it shows
        // second.
        assertEquals(List.of("Unknown Robolectric", "Samsung Galaxy S10"), titles(rows(0, LibraryFragmentPhones.class, 2)));
        assertEquals(1, rows(1, LibraryFragmentNews.class, 1).size());
        assertEquals(1, rows(2, LibraryFragmentReviews.class, 1).size());
        // The query matches titles case-insensitively, since "galaxy" finds "Galaxy".
        main.onQueryTextSubmit("galaxy");
        assertEquals(List.of("Samsung Galaxy S10"), titles(rows(0, LibraryFragmentPhones.class, 1)));
        // An empty query clears the search before the section is left.
        main.onQueryTextChange("");

        section(R.id.navigation_phone);
        // Tab 1 of the Phones section is its Favourite page, a LibraryFragmentPhones with the same
        // two saves.
        assertEquals(2, rows(1, LibraryFragmentPhones.class, 2).size());
        favourite(open(1, LibraryFragmentPhones.class, 0));
        // A second tap on the favourite row removes the phone, and the open Favourite list drops
        // it without a reload.
        waitFor(() -> rows(1, LibraryFragmentPhones.class, 0).size() == 1);
        section(R.id.navigation_library);
        assertEquals(List.of("Samsung Galaxy S10"), titles(rows(0, LibraryFragmentPhones.class, 1)));
    }

    @Test
    public void aSecondInstallGetsTheFavouritesAndTheNightModeFromFirebase() {
        // A uid unique to this run keeps Firebase data from other runs out of the checks.
        String uid = "user" + System.nanoTime();
        System.setProperty("firebase.uid", uid);
        launch();
        saveTwoPhonesAReviewAndANews();
        launch(); // a screen opened afterwards sends what is not yet synced
        // Waits until every saved track is marked synced; the query runs on the io scheduler and
        // blocks the test until it answers.
        waitFor(() -> Database.get(main).trackDao().getNotSynced().subscribeOn(Schedulers.io()).blockingGet().isEmpty());
        // Ends the first install; emptyInstall then removes its local data, while Firebase keeps
        // the copy under the uid.
        quit();

        emptyInstall();
        // Writes the theme preference as another device would; the next launch must turn this
        // string into MODE_NIGHT_YES.
        FirebaseDatabase.getInstance().getReference().updateChildren(Collections.singletonMap("/prefs/" + uid + "/general_theme", "2"), (error, reference) -> {});
        launch();
        waitFor(() -> AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES);
        section(R.id.navigation_library);
        // Compared as a set, since downloaded favourites need not keep the save order.
        assertEquals(Set.of("Unknown Robolectric", "Samsung Galaxy S10"), new HashSet<>(titles(rows(0, LibraryFragmentPhones.class, 2))));
        assertEquals(1, rows(1, LibraryFragmentNews.class, 1).size());
        assertEquals(1, rows(2, LibraryFragmentReviews.class, 1).size());
        // Checks the activity's own configuration is night, not only the default mode setting.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, main.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void moreThanAPageOfFavouritesComesDownAndPagesInTheLibrary() {
        String uid = "user" + System.nanoTime();
        System.setProperty("firebase.uid", uid);
        Map<String, Object> tracks = new HashMap<>();
        for (int i = 1; i <= 25; i++) {
            // Each of the 25 phones has its own id and URL, so each gets its own track key under
            // the user's node.
            Track track = Track.fromBase(new Phone(i, null, "Phone " + i, null, "http://127.0.0.1/phone" + i, null, i));
            tracks.put("/users/" + uid + "/" + track.getTrackKey(), track.toMap());
        }
        // Writes all 25 tracks in one multi-path update before the app starts.
        FirebaseDatabase.getInstance().getReference().updateChildren(tracks, (error, reference) -> {});
        // A one-element array lets the listener count events on the user's node, the first
        // snapshot included.
        int[] reads = {0};
        FirebaseDatabase.getInstance().getReference("/users/" + uid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                reads[0]++;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        launch();
        section(R.id.navigation_library);
        RecyclerView list = list(0, LibraryFragmentPhones.class);
        waitFor(() -> {
            // Scrolling to the last row on each poll asks for the next page until all 25 are
            // loaded.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return ((BaseAdapter) list.getAdapter()).getList().size() == 25;
        });
        // One more idle gives any upload the download set off time to fire the listener before the
        // count.
        idle();
        // One event is the first snapshot only; downloaded favourites written back up would fire
        // the listener again.
        assertEquals("what came down went up again", 1, reads[0]);
    }

    private void saveTwoPhonesAReviewAndANews() {
        section(R.id.navigation_phone);
        // Waits for at least two top phones before rows 1 and 0 are opened.
        rows(0, PhoneFragment.class, 2);
        favourite(open(0, PhoneFragment.class, 1));
        favourite(open(0, PhoneFragment.class, 0));
        section(R.id.navigation_review);
        rows(0, ReviewFragment.class, 1);
        favourite(open(0, ReviewFragment.class, 0));
        section(R.id.navigation_news);
        rows(0, NewsFragment.class, 1);
        favourite(open(0, NewsFragment.class, 0));
    }

    /**
     * A new install: no favourites, tracks or prefs on this device.
     */
    private static void emptyInstall() {
        Context context = RuntimeEnvironment.getApplication();
        // blockingAwait makes the wipe finish on the io scheduler before the method returns.
        Completable.fromAction(Database.get(context)::clearAllTables).subscribeOn(Schedulers.io()).blockingAwait();
        // commit rather than apply, so the clear is written before the next launch reads the
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        // The Firebase preference file is cleared too, so no sync state from an earlier install
        // carries over.
        context.getSharedPreferences(Constants.PREFS_FIREBASE, Context.MODE_PRIVATE).edit().clear().commit();
    }

    private void launch() {
        main = start(MainActivity.class, null);
        idle();
    }

    private void section(int item) {
        showSection(main, item);
    }

    /**
     * Taps the tab and gives the list of its page, a fragment of the type.
     */
    private RecyclerView list(int tab, Class<? extends Fragment> type) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // Idling lets the pager create and attach the selected page's fragment before the
        // fragments are searched.
        idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment) && fragment.getView() != null) return fragment.getView().findViewById(R.id.medias_list);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private List<Base> rows(int tab, Class<? extends Fragment> type, int atLeast) {
        RecyclerView list = list(tab, type);
        // Polls until the adapter holds at least the expected count; more rows also pass.
        waitFor(() -> ((BaseAdapter) list.getAdapter()).getList().size() >= atLeast);
        return ((BaseAdapter) list.getAdapter()).getList();
    }

    /**
     * Taps the row of the shown page and opens the screen it starts.
     */
    private Activity open(int tab, Class<? extends Fragment> type, int row) {
        RecyclerView list = list(tab, type);
        // Holders exist only for rows on screen, so callers pass rows visible without scrolling.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        try {
            // Builds the screen class the Intent names, with that Intent, so its extras arrive.
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create through resume; the controller is kept so quit can finish the
        // lifecycle.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /**
     * Ends the app: every screen started is destroyed.
     */
    private void quit() {
        // Each screen runs pause, stop and destroy in lifecycle order, as when the app exits.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        screens.clear();
        idle();
    }

    /**
     * Taps the screen's favourite button once the row shows.
     */
    private static void favourite(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.medias_list);
        List<Base> rows = ((BaseAdapter) list.getAdapter()).getList();
        // The favourite row comes with the loaded details, so the list is polled for a
        // SpecBase.Favourite.
        waitFor(() -> rows.stream().anyMatch(SpecBase.Favourite.class::isInstance));
        // The row is found by type rather than by a fixed position, then scrolled to so its holder
        // is bound.
        int index = rows.indexOf(rows.stream().filter(SpecBase.Favourite.class::isInstance).findFirst().get());
        list.scrollToPosition(index);
        idle();
        // This button toggles the saved state: one tap saves an unsaved item, and a tap on a saved
        // one removes it.
        list.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.add_to_library_button1).performClick();
        idle();
    }
}
