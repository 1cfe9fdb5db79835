/*
 * Nested item models, each with a VIEW_TYPE number and its own RecyclerView.ViewHolder, describe
 * one row of a spec screen: text, image, spinnable frame strip, web page, page picker, rating, two
 * buttons and a favourite toggle. A holder is built once for its view type and then setUp is
 * called with the matching model on each bind. State that must survive rebinding, such as the Spin
 * frames and current frame or the Favourite flag, lives on the model rather than on the holder.
 * Network and database work runs through RxJava on the io scheduler and returns to the main thread
 * before touching views.
 */
package com.galvozo.myspecs.ui.models;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvozo.macros.Strings;
import com.galvozo.myspecs.R;
import com.galvozo.myspecs.persistence.Database;
import com.galvozo.utils.Config;
import com.galvozo.utils.Constants;
import com.galvozo.utils.Logger;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

/**
 * Every nested model overrides getTitle with a text form of its content, and the VIEW_TYPE
 * constants in use are 1, 2, 3, 4, 6, 7, 8, 105 and 109, all distinct.
 */
public class SpecBase extends Base {

    public static class Text extends SpecBase {
        private final String text;
        public static final int VIEW_TYPE = 1;

        public Text(String text) {
            this.text = text;
        }

        @Override
        public String getTitle() {
            return text;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView textView;
            private final Activity activity;

            public ViewHolder(@NonNull View itemView, Activity activity) {
                super(itemView);
                this.activity = activity;
                textView = itemView.findViewById(R.id.text);
            }

            public void setUp(@NonNull Text text) {
                // The raw string goes to Config.makeSpannable together with the activity, which
                // fills the TextView.
                Config.makeSpannable(activity, textView, text.text);
            }
        }
    }

    public static class Image extends SpecBase {
        private final String url;
        public static final int VIEW_TYPE = 2;

        public Image(String url) {
            // A url that Strings.isEmpty accepts is stored as given; any other gets the "fit:"
            // prefix, so "a.png" is kept as "fit:a.png", and getTitle and loadImg both see the
            // prefixed form.
            this.url = Strings.isEmpty(url) ? url : "fit:" + url;
        }

        @Override
        public String getTitle() {
            return url;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final ImageView imageView;
            private final Activity activity;
            private Image image;

            public ViewHolder(@NonNull View itemView, Activity activity) {
                super(itemView);
                this.activity = activity;
                imageView = itemView.findViewById(R.id.img);
                imageView.setOnClickListener(this);
            }

            public void setUp(@NonNull Image image) {
                this.image = image;
                Config.loadImg(image.url, imageView);
            }

            @Override
            public void onClick(@NonNull View v) {
                // The viewer gets a one-element array, and the 0 passed next is the index of that
                // single image.
                String url[] = {this.image.url};
                Config.showImgs(activity, url, 0);
            }
        }
    }

    /**
     * Decoded frames, the current frame index and the last touch coordinates are stored on the
     * model, so a recycled holder bound to it again resumes at the same frame without downloading.
     */
    public static class Spin extends SpecBase {
        private final String url;
        /**
         * Stays null until a load finishes, then holds whatever Config.splitBitmap returned for
         * the downloaded bitmap.
         */
        private Bitmap [] bitmaps;
        public static final int VIEW_TYPE = 3;
        private int mStartX;
        private int mStartY;
        private int mEndX;
        private int mEndY;
        /**
         * Index into bitmaps; onTouch wraps it so it stays between 0 and bitmaps.length - 1.
         */
        private int frame = 0;

        public Spin(String url) {
            this.url = url;
        }

        @Override
        public String getTitle() {
            return url;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
            private final ImageView imageView;
            private Spin spin;
            /**
             * Supplied by the holder's creator and shared, so every load started here is disposed
             * together with its owner.
             */
            private final CompositeDisposable compositeDisposable;

            public ViewHolder(@NonNull View itemView, CompositeDisposable compositeDisposable) {
                super(itemView);
                this.compositeDisposable = compositeDisposable;
                imageView = itemView.findViewById(R.id.img);
                imageView.setOnTouchListener(this);
            }

            public void setUp(@NonNull Spin spin) {
                this.spin = spin;
                // Frames already on the model are shown at once; otherwise a load starts only for
                // a non-empty url, and with neither the ImageView is left as it was.
                if(spin.bitmaps != null && spin.bitmaps.length > 0) {
                    imageView.setImageBitmap(spin.bitmaps[spin.frame]);
                } else if(!Strings.isEmpty(spin.url)) {
                    Log.e("Loading spin: %s", spin.url);

                    // The download and decode run on the io scheduler, and the result comes back
                    // on the main thread because it updates the ImageView. The subscription goes
                    // into the shared composite so its owner can dispose it. It keeps to the item
                    // it was started for, even if the holder is bound to another one meanwhile.
                    compositeDisposable.add(Single.fromCallable(() -> {
                        try{
                            return Config.getBitmapFromURL(spin.url);
                        } catch(Throwable e) {
                            // The failure is logged and rethrown wrapped, so the Single ends with
                            // an error that the subscriber below receives as throwable.
                            Logger.wrap(e);
                            throw new RuntimeException(e);
                        }
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe((bitmap, throwable) -> {
                                if(throwable != null) {
                                    Logger.e(throwable, "Could not load spinner bitmap.");
                                } else {
                                    // The frames are kept on the model even when the holder has
                                    // moved on, so the next bind of this item finds them at the
                                    // check above.
                                    spin.bitmaps = Config.splitBitmap(bitmap);
                                    // splitBitmap may return no frames, or the holder may show
                                    // another item by now; the image is then left unchanged.
                                    if(spin.bitmaps.length > 0 && this.spin == spin) {
                                        imageView.setImageBitmap(spin.bitmaps[spin.frame]);
                                    }
                                }
                            })
                    );
                }
            }

            /**
             * Returning false while no frames exist lets touches pass on to the parent.
             */
            public boolean onTouch(View v, MotionEvent event) {
                if(spin.bitmaps == null || spin.bitmaps.length == 0) {
                    return false;
                }
                int action = MotionEventCompat.getActionMasked(event);
                switch(action) {
                    case (MotionEvent.ACTION_DOWN) :
                        spin.mStartX = (int) event.getX();
                        spin.mStartY = (int) event.getY();
                        return true;
                    case (MotionEvent.ACTION_MOVE) :
                        spin.mEndX = (int) event.getX();
                        spin.mEndY = (int) event.getY();
                        // A horizontal move of more than 3 pixels since the last event steps the
                        // frame: from x 100 to 95 the difference is -5, so the frame advances, and
                        // with 4 frames frame 3 wraps to 0.
                        if((spin.mEndX - spin.mStartX) < -3) {
                            spin.frame++;
                            if(spin.frame >= spin.bitmaps.length) {
                                spin.frame = 0;
                            }
                            imageView.setImageBitmap(spin.bitmaps[spin.frame]);
                        }
                        // A move right of more than 3 pixels steps back, and from frame 0 it wraps
                        // to the last frame, bitmaps.length - 1.
                        if((spin.mEndX - spin.mStartX) > 3) {
                            spin.frame--;
                            if(spin.frame < 0) {
                                spin.frame = spin.bitmaps.length - 1;
                            }
                            imageView.setImageBitmap(spin.bitmaps[spin.frame]);
                        }
                        // The start is reset to this event's position on each move, so every step
                        // compares with the previous event only; a drag of 3 pixels or less per
                        // event never changes the frame.
                        spin.mStartX = (int) event.getX();
                        spin.mStartY = (int) event.getY();
                        return true;
                    // Cancel and outside events are consumed without changing the frame.
                    case (MotionEvent.ACTION_CANCEL) :
                    case (MotionEvent.ACTION_OUTSIDE):
                        return true;
                    case (MotionEvent.ACTION_UP) :
                        spin.mEndX = (int) event.getX();
                        spin.mEndY = (int) event.getY();
                        return true;
                    // Any other action is reported as not handled.
                    default :
                        return false;
                }
            }
        }
    }

    public static class Web extends SpecBase {
        private final String url;
        public static final int VIEW_TYPE = 4;

        public Web(String url) {
            this.url = url;
        }

        @Override
        public String getTitle() {
            return url;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            private final WebView webView;

            public ViewHolder(View itemView) {
                super(itemView);
                webView = itemView.findViewById(R.id.web_view);
                // These settings are applied once when the holder is built, so each rebind only
                // loads a new url. Setting a WebViewClient keeps navigation inside this WebView
                // instead of handing links to another app.
                webView.getSettings().setJavaScriptEnabled(true); // enable javascript
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                webView.setWebChromeClient(new WebChromeClient());
                webView.setWebViewClient(new WebViewClient());
            }

            public void setUp(@NonNull Web web) {
                webView.loadUrl(web.url);
            }
        }
    }

    public static class Pages extends SpecBase {
        private final Content.Page[] pages;
        /**
         * Index of the page currently shown; the listener is told only about other positions.
         */
        private final int selected;
        private final Listener listener;
        public static final int VIEW_TYPE = 6;

        @Override
        public String getTitle() {
            // Each page gives one line "title: url", and trim drops the final newline, so two
            // pages give "A: u1\nB: u2", and an empty array gives "".
            StringBuilder builder = new StringBuilder();
            for(Content.Page page : pages) {
                builder.append(page.title);
                builder.append(": ");
                builder.append(page.url);
                builder.append("\n");
            }
            return builder.toString().trim();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder implements AdapterView.OnItemSelectedListener {
            private final Spinner spinner;
            private final ArrayAdapter<String> adapter;
            private Pages pages;

            public ViewHolder(View itemView) {
                super(itemView);
                spinner = itemView.findViewById(R.id.spinner);

                adapter = new ArrayAdapter<>(itemView.getContext(), android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                spinner.setOnItemSelectedListener(this);
            }

            /**
             * The adapter is cleared and refilled in array order, so a spinner position is also an
             * index into pages.
             */
            public void setUp(@NonNull Pages pages) {
                this.pages = pages;
                adapter.clear();
                for(Content.Page page : pages.pages) {
                    adapter.add(page.title);
                }
                // The spinner also reports this position when bound: onItemSelected passes it over.
                spinner.setSelection(pages.selected);
            }

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // With selected 0, picking position 2 calls onSelected(2, pages[2].url); picking
                // position 0 again calls nothing.
                if(this.pages.listener != null && position != this.pages.selected) {
                    this.pages.listener.onSelected(position, this.pages.pages[position].url);
                }
            }

            /**
             * Nothing happens when the spinner loses its selection.
             */
            public void onNothingSelected(AdapterView<?> parent) {
            }
        }

        public Pages(Content.Page[] pages, int selected, Listener listener) {
            this.pages = pages;
            this.selected = selected;
            this.listener = listener;
        }

        public interface Listener {
            void onSelected(int position, String url);
        }
    }

    public static class Rating extends SpecBase {
        public static final int VIEW_TYPE = 105;
        private final float ratings;

        public Rating(float ratings) {
            this.ratings = ratings;
        }

        @Override
        public String getTitle() {
            return String.valueOf(ratings);
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView textView;
            private final RatingBar ratingBar;

            public ViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.rtext);
                ratingBar = itemView.findViewById(R.id.ratings);
                // The bar shows five stars with a maximum of 5 and steps of 0.1, and disabling it
                // makes it display-only.
                ratingBar.setNumStars(5);
                ratingBar.setMax(5);
                ratingBar.setStepSize(0.1f);
                ratingBar.setEnabled(false);
            }

            public void setUp(@NonNull Rating rating) {
                // String concatenation prints the float as is, so 4.5f shows "4.5" beside the
                // stars.
                textView.setText("" + rating.ratings);
                ratingBar.setRating(rating.ratings);
            }
        }
    }

    /**
     * Holds a button label and two intent strings; getTitle joins all three with commas, so ("Go",
     * "T", "U") gives "Go, T, U".
     */
    public static class Button1 extends SpecBase {
        public static final int VIEW_TYPE = 7;
        private final String text;
        private final String intentTitle;
        private final String intentUrl;

        public Button1(String text, String intentTitle, String intentUrl) {
            this.text = text;
            this.intentTitle = intentTitle;
            this.intentUrl = intentUrl;
        }

        @Override
        public String getTitle() {
            return text + ", " + intentTitle + ", " + intentUrl;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final Button buttonView;
            private final Activity activity;
            private Button1 button1;

            public ViewHolder(View itemView, Activity activity) {
                super(itemView);
                this.activity = activity;
                buttonView = itemView.findViewById(R.id.button);
            }

            public void setUp(@NonNull Button1 button1) {
                this.button1 = button1;
                buttonView.setText(button1.text);
                // The listener is attached on each bind, after the current model has been stored
                // in button1.
                buttonView.setOnClickListener(this);
            }

            @Override
            public void onClick(@NonNull View v) {
            }
        }
    }

    /**
     * Holds the same three strings as Button1 under its own view type, 8, and getTitle joins them
     * the same way.
     */
    public static class Button2 extends SpecBase {
        public static final int VIEW_TYPE = 8;
        private final String text;
        private final String intentTitle;
        private final String intentUrl;

        public Button2(String text, String intentTitle, String intentUrl) {
            this.text = text;
            this.intentTitle = intentTitle;
            this.intentUrl = intentUrl;
        }

        @Override
        public String getTitle() {
            return text + ", " + intentTitle + ", " + intentUrl;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final Button buttonView;
            private final Activity activity;
            private Button2 button2;

            public ViewHolder(View itemView, Activity activity) {
                super(itemView);
                buttonView = itemView.findViewById(R.id.button);
                this.activity = activity;
            }

            public void setUp(@NonNull Button2 button2) {
                this.button2 = button2;
                buttonView.setText(button2.text);
                buttonView.setOnClickListener(this);
            }

            @Override
            public void onClick(@NonNull View v) {
            }
        }
    }

    public static class Favourite extends SpecBase {
        public static final int VIEW_TYPE = 109;
        /**
         * Public and mutable because the holder toggles it in place, and the new value then
         * outlives a rebind.
         */
        public boolean selected;

        @Override
        public String getTitle() {
            return "Favourite";
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageButton libraryButton;
            private final TextView libraryTextView;
            private final Activity activity;

            public ViewHolder(View itemView, Activity activity) {
                super(itemView);
                this.activity = activity;
                libraryButton = itemView.findViewById(R.id.add_to_library_button1);
                libraryTextView = itemView.findViewById(R.id.rtext1);
            }

            public void setUp(@NonNull Favourite favourite) {
                Log.e("setUp", "Got here.");
                // The button's selected state mirrors the flag each time the item is bound.
                libraryButton.setSelected(favourite.selected);
                // A tap saves the screen's item ("parcel") as a favourite, or removes it, and tells the Library.
                libraryButton.setOnClickListener(v -> {
                    // The flag and the button change before the database write starts, so the
                    // toggle shows at once. The write runs on the io scheduler, and only a
                    // successful write posts LibraryChangedEvent on the main thread, while errors
                    // go to Logger.wrap.
                    favourite.selected = !favourite.selected;
                    libraryButton.setSelected(favourite.selected);
                    Database.get(activity).setFav(activity.getIntent().getParcelableExtra("parcel"), favourite.selected)
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(() -> EventBus.getDefault().post(new Constants.LibraryChangedEvent()), Logger::wrap);
                });

                this.libraryTextView.setText("Favourite");
            }
        }
    }
}
