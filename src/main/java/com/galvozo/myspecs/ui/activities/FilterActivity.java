/*
 * Builds a fixed list of filter rows, sets each from the query of the incoming results URL, and on
 * Apply turns the rows back into query parameters for a new results URL. loadServer makes the rows
 * and calls generate on each with the parsed parameters. onOptionsItemSelected walks the adapter's
 * list, lets each row add its parameters into one ordered map through populate, and returns the
 * built URL to the caller.
 */
package com.galvozo.myspecs.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.galvozo.macros.net.Request;
import com.galvozo.myspecs.R;
import com.galvozo.myspecs.ui.models.Base;
import com.galvozo.myspecs.ui.models.Filter;
import com.galvozo.utils.Config;
import com.galvozo.utils.Constants;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone filter: its rows start from the results URL in "DATA" and Apply returns the new
 * results URL in "RESULT".
 */
public class FilterActivity extends BaseActivity<Filter> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, such as the up button, gets the default handling.
        if (item.getItemId() != R.id.action_apply) return super.onOptionsItemSelected(item);
        // A LinkedHashMap keeps the parameters in the order the rows add them.
        Map<String, String> map = new LinkedHashMap<>();
        for (Base filter : baseUI.getAdapter().getList()) ((Filter) filter).populate(map);
        // RESULT_OK with the URL under Constants.RESULT is what the caller receives; the base site
        // goes through Config.site first.
        setResult(RESULT_OK, new Intent().putExtra(Constants.RESULT, Request.makeURL(Config.site("https://www.gsmarena.com") + "/results.php3", map)));
        finish();
        return true;
    }

    @Override
    public List<Filter> loadServer() {
        // The rows are built here with nothing fetched, so unlike the other loadServer overrides
        // this one declares no Throwable.
        List<Filter> filters = Arrays.asList(
                new Filter.Title("General"),
                new Filter.Spinner("Brand", "sMakers", 9, "Samsung", 48, "Apple", 80, "Xiaomi", 95, "OnePlus", 107, "Google", 4, "Motorola", 1, "Nokia", 7, "Sony"),
                new Filter.SingleSpinner("Platform", "sOSes", 0, "Any", "android", "Android", "ios", "iOS"),
                new Filter.Slider("Price", "nPriceMin", 50, "nPriceMax", 1500, 50, value -> "€" + value),
                new Filter.Title("Hardware"),
                new Filter.SliderValues("RAM", "nRamMin", "nRamMax", 1, "1 GB", 2, "2 GB", 4, "4 GB", 6, "6 GB", 8, "8 GB", 12, "12 GB"),
                new Filter.Check("NFC", "chkNFC"),
                new Filter.Edit("Free text", "sFreeText"));
        // String.valueOf turns a missing extra into the text "null", so Uri.parse never gets null;
        // that URI has no query and gives no parameters.
        Uri data = Uri.parse(String.valueOf(getIntent().getStringExtra(Constants.KEY_DATA)));
        Map<String, String> map = new LinkedHashMap<>();
        // For a name repeated in the query, getQueryParameter returns only its first value.
        for (String name : data.getQueryParameterNames()) map.put(name, data.getQueryParameter(name));
        // Every row gets the same map of incoming parameters.
        for (Filter filter : filters) filter.generate(map);
        return filters;
    }
}
