package com.galvozo.myspecs.ui.activities;

/**
 * A news article: the same article view as a review.
 */
public class NewsActivity extends ReviewActivity {
}
