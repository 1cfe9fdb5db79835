package com.galvozo.myspecs.ui.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;

import com.galvozo.myspecs.R;
import com.galvozo.myspecs.ui.adapters.PagerAdapter;
import com.galvozo.myspecs.ui.models.Base;
import com.galvozo.utils.Constants;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The launcher: a section per bottom navigation item (its order is the section's index), each
 * shown as tabs over a pager; the toolbar searches the pages and holds the page's actions.
 */
public class MainActivity extends BaseActivity<Base> implements BottomNavigationView.OnNavigationItemSelectedListener, SearchView.OnQueryTextListener {

    private PagerAdapter pagerAdapter;
    private Constants.Nav nav = Constants.Nav.MYSPECS;
    private String searchQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(this);
        // A recreated activity gets its section back, to match the pages its pager restores.
        if (savedInstanceState != null) nav = Constants.Nav.valueOf(savedInstanceState.getString("nav"));
        pagerAdapter = new PagerAdapter(getSupportFragmentManager(), this, findViewById(R.id.view_pager), findViewById(R.id.tab_layout), navigation);
        pagerAdapter.setNav(nav);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("nav", nav.name());
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        nav = Constants.Nav.getByIndex(item.getOrder());
        pagerAdapter.setNav(nav);
        supportInvalidateOptionsMenu();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // The menu is made again for each page: a search goes on in the new box.
        if (!searchQuery.isEmpty()) {
            searchView.setIconified(false);
            searchView.setQuery(searchQuery, false);
        }
        searchView.setOnQueryTextListener(this);
        return true;
    }

    /**
     * Compare shows on the phone lists, Filter on Phones > Top, search off My Specs.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean first = pagerAdapter.getViewPager().getCurrentItem() == 0;
        menu.findItem(R.id.search).setVisible(nav != Constants.Nav.MYSPECS);
        menu.findItem(R.id.compare).setVisible(nav == Constants.Nav.PHONES || nav == Constants.Nav.LIBRARY && first);
        menu.findItem(R.id.filter).setVisible(nav == Constants.Nav.PHONES && first);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.compare || item.getItemId() == R.id.filter) {
            pagerAdapter.onMenuItemClick(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchQuery = query;
        pagerAdapter.setSearchQuery(query);
        return false;
    }

    /**
     * Clearing the box ends the search.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText.isEmpty() && !searchQuery.isEmpty()) onQueryTextSubmit("");
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!pagerAdapter.scrollToTop()) super.onBackPressed();
    }
}
