package com.galvozo.myspecs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.models.Base;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the app's Robolectric tests share: the site stand-in, waiting for the app's background work
 * and reading its screens.
 */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Starts the site stand-in on its sample catalogue and points the app at it.
     */
    static HttpServer startSite() throws IOException {
        HttpServer site = sitestub.SiteServer.start(0, "stubs/sitestub/catalogue.txt");
        System.setProperty("myspecs.site", "http://127.0.0.1:" + site.getAddress().getPort());
        return site;
    }

    static void stopSite(HttpServer site) {
        System.clearProperty("myspecs.site");
        site.stop(0);
    }

    /**
     * Taps the bottom navigation's item.
     */
    static void showSection(Activity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        idle();
    }

    /**
     * Submits the query in the toolbar's search box.
     */
    static void search(Activity main, String query) {
        SearchView box = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        box.setQuery(query, true);
        idle();
    }

    static List<String> titles(RecyclerView list) {
        return titles(((BaseAdapter) list.getAdapter()).getList());
    }

    static List<String> titles(List<Base> items) {
        List<String> titles = new ArrayList<>();
        for (Base item : items) titles.add(item.getTitle());
        return titles;
    }

    /**
     * Waits up to 15 s: the site is read on background threads, slowly on a loaded machine.
     */
    static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) idle();
        assertTrue(condition.getAsBoolean());
    }

    static void idle() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
