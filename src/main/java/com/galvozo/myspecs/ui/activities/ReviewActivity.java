package com.galvozo.myspecs.ui.activities;

import android.os.Bundle;

import com.galvozo.macros.Strings;
import com.galvozo.myspecs.ui.models.Content;
import com.galvozo.myspecs.ui.models.Spec;
import com.galvozo.myspecs.ui.models.SpecBase;

import java.util.ArrayList;
import java.util.List;

/**
 * An article ("url" extra): its page picker, favourite row, rows and then its comments, a page of
 * comments for each page of the list.
 */
public class ReviewActivity extends BaseActivity<SpecBase> implements SpecBase.Pages.Listener {

    private String url;
    private String commentsUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("url");
        setUpList();
    }

    @Override
    public List<SpecBase> loadServer() throws Throwable {
        List<SpecBase> list = new ArrayList<>();
        if (baseUI.page == 1) {
            Content content = Content.get(url);
            commentsUrl = content.commentsUrl;
            if (content.pages.length > 1) list.add(new SpecBase.Pages(content.pages, content.selected, this));
            list.add(new SpecBase.Favourite());
            list.addAll(content.content);
        }
        if (!Strings.isEmpty(commentsUrl)) list.addAll(Spec.Comment.get(commentsUrl, baseUI.page));
        return list;
    }

    @Override
    public boolean canLoadMore() {
        return true;
    }

    @Override
    public void onSelected(int position, String url) {
        this.url = url;
        baseUI.refresh();
    }
}
