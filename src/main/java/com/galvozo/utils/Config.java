package com.galvozo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galvozo.macros.Strings;
import com.galvozo.macros.net.Request;
import com.galvozo.myspecs.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class Config {

    /**
     * Null (a comment without a reply) gives empty text.
     */
    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Shows the html with its links clickable.
     */
    public static void makeSpannable(Activity activity, TextView textView, String html) {
        textView.setText(fromHtml(html));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A "fit:" url is scaled to fit inside the view, a "sit:" one to fill it; any other loads as
     * it is. An empty url clears the view.
     */
    public static void loadImg(String url, ImageView imageView) {
        String mode = Strings.isEmpty(url) || url.length() < 4 ? "" : url.substring(0, 4);
        boolean scaled = mode.equals("fit:") || mode.equals("sit:");
        RequestCreator request = Picasso.get().load(Strings.isEmpty(url) ? null : scaled ? url.substring(4) : url);
        if (mode.equals("fit:")) {
            request.fit().centerInside();
        } else if (mode.equals("sit:")) {
            request.fit().centerCrop();
        }
        request.into(imageView);
    }

    /**
     * Opens the images full screen, one a page, at the given one.
     */
    public static void showImgs(Activity activity, String[] urls, int position) {
        activity.startActivity(new Intent(activity, FullScreenActivity.class)
                .putExtra("urls", urls)
                .putExtra("position", position));
    }

    public static Bitmap getBitmapFromURL(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Cuts a strip of square frames, laid side by side or one above another, into its frames.
     */
    public static Bitmap[] splitBitmap(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        boolean across = bitmap.getWidth() >= bitmap.getHeight();
        Bitmap[] frames = new Bitmap[side == 0 ? 0 : Math.max(bitmap.getWidth(), bitmap.getHeight()) / side];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Bitmap.createBitmap(bitmap, across ? i * side : 0, across ? 0 : i * side, side, side);
        }
        return frames;
    }

    /**
     * 0 when the text holds no number.
     */
    public static float parseFloat(String text) {
        try {
            return Float.parseFloat(text);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * The colour a theme attribute points at.
     */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The address the app reads for this host of the site (or its web search). The setting
     * "myspecs.site" (a system property) points every host at one other address, such as the
     * local stand-in (stubs/sitestub); unset, the host's own address stays.
     */
    public static String site(String host) {
        return System.getProperty("myspecs.site", host);
    }

    /**
     * The site's home page (its top phones) for an empty query, else its phone search.
     */
    public static String getPhonesUrl(String q) {
        return Strings.isEmpty(q) ? site("https://www.gsmarena.com")
                : Request.makeURL(site("https://www.gsmarena.com") + "/results.php3", "sQuickSearch", "yes", "sName", q);
    }

    /**
     * The site's comparison of the phones of these ids, in this order.
     */
    public static String formCompareURL(List<Integer> ids) {
        Object[] params = new Object[ids.size() * 2];
        for (int i = 0; i < ids.size(); i++) {
            params[2 * i] = "idPhone" + (i + 1);
            params[2 * i + 1] = ids.get(i);
        }
        return Request.makeURL(site("https://www.gsmarena.com") + "/compare.php3", params);
    }

    public static class FullScreenActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_fullscreen_view);
            String[] urls = getIntent().getStringArrayExtra("urls");
            ViewPager pager = findViewById(R.id.pager);
            pager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return urls.length;
                }

                @Override
                public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                    return view == object;
                }

                @NonNull
                @Override
                public Object instantiateItem(@NonNull ViewGroup container, int position) {
                    View view = getLayoutInflater().inflate(R.layout.layout_fullscreen_image, container, false);
                    loadImg(urls[position], view.findViewById(R.id.myZoomageView));
                    container.addView(view);
                    return view;
                }

                @Override
                public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                    container.removeView((View) object);
                }
            });
            pager.setCurrentItem(getIntent().getIntExtra("position", 0));
        }
    }
}
