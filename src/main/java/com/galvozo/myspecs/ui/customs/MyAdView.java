/*
 * Compound LinearLayout that inflates view_add into itself and starts a mobile ad load from every
 * constructor. The contained AdView is made visible only after an ad has loaded, and the ad
 * request is built with default settings.
 */
package com.galvozo.myspecs.ui.customs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galvozo.myspecs.R;

public class MyAdView extends LinearLayout {

    private AdView adView;

    public MyAdView(Context context) {
        super(context);
        load();
    }

    public MyAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        load();
    }

    public MyAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        load();
    }

    public MyAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        load();
    }


    private void load() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated layout to this view, so findViewById below can locate
        // the AdView.
        inflater.inflate(R.layout.view_add, this, true);

        adView = findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Reveals the ad only once content has arrived; until then the view keeps whatever
                // visibility view_add gives it.
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }
}
