/*
 * Shows a comparison as a list: the rows come from the comparison page named by the "url" extra,
 * parsed by Compare and flattened by toList.
 */
package com.galvozo.myspecs.ui.activities;

import android.os.Bundle;

import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.adapters.CompareAdapter;
import com.galvozo.myspecs.ui.models.Comp;
import com.galvozo.myspecs.ui.models.Compare;

import java.util.List;

/**
 * The comparison page ("url" extra) of up to three phones, side by side.
 */
public class CompareActivity extends BaseActivity<Comp> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpList();
    }

    @Override
    public List<Comp> loadServer() throws Throwable {
        return Compare.get(getIntent().getStringExtra("url")).toList();
    }

    @Override
    public BaseAdapter getAdapter() {
        // Replaces the default ContentAdapter, which maps the Comp rows' shared VIEW_TYPE values
        // to Spec rows.
        return new CompareAdapter(this);
    }
}
