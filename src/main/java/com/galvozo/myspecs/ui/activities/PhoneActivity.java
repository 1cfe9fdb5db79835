/*
 * Loads a phone's page as list rows. On page 1 it fetches the specs, inserts a favourite row at
 * index 1, inserts a review button at index 2 when there is a review, and keeps the comments URL.
 * On every page, the first included, it then appends that page's comments. Because canLoadMore
 * returns true, later pages can be asked for, and those hold only comments.
 */
package com.galvozo.myspecs.ui.activities;

import android.os.Bundle;

import com.galvozo.macros.Strings;
import com.galvozo.myspecs.persistence.Database;
import com.galvozo.myspecs.ui.models.Spec;
import com.galvozo.myspecs.ui.models.SpecBase;
import com.galvozo.myspecs.ui.models.Specs;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone's details ("url" and "img" extras): photos, favourite row, review link, hits, highlights
 * and spec boxes, then its opinions, a page of them for each page of the list.
 */
public class PhoneActivity extends BaseActivity<SpecBase> {

    /**
     * Set while page 1 loads and reused for the comment pages after it; while null or empty, no
     * comments are fetched.
     */
    private String commentsUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpList();
    }

    @Override
    public List<SpecBase> loadServer() throws Throwable {
        List<SpecBase> list = new ArrayList<>();
        if (baseUI.page == 1) {
            Specs specs = Specs.get(getIntent().getStringExtra("url"), getIntent().getStringExtra("img"), true);
            commentsUrl = specs.commentsUrl;
            list.addAll(specs.toList(true));
            SpecBase.Favourite favourite = new SpecBase.Favourite();
            // blockingGet holds this call until the database answers.
            favourite.selected = Database.get(this).isFav(getIntent().getParcelableExtra("parcel")).blockingGet();
            // Index 1 puts the favourite right after the first row of specs.toList; add throws
            // IndexOutOfBoundsException if that list is empty.
            list.add(1, favourite);
            // Added after the favourite, so the rows run: first spec row, favourite, review
            // button, then the rest.
            if (!Strings.isEmpty(specs.review)) list.add(2, new Spec.Button(specs.reviewTitle, specs.device, specs.review));
        }
        if (!Strings.isEmpty(commentsUrl)) list.addAll(Spec.Comment.get(commentsUrl, baseUI.page));
        return list;
    }

    @Override
    public boolean canLoadMore() {
        return true;
    }
}
