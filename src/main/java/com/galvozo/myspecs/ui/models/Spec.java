/*
 * Defines the row models of a RecyclerView list, each a Spec subclass that pairs a VIEW_TYPE
 * constant with a nested ViewHolder whose setUp copies the model's fields into views. getTitle in
 * each subclass joins the model's fields into one string. Comment.get downloads a comment page
 * with Jsoup and parses each user thread into a Comment. Button hands a Review to ReviewActivity
 * as a Parcelable extra. Slider relies on its holder to build prefixed and plain URL arrays and
 * store them back on the model before the slider adapter reads them.
 */
package com.galvozo.myspecs.ui.models;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvozo.macros.Strings;
import com.galvozo.myspecs.R;
import com.galvozo.myspecs.ui.activities.ReviewActivity;
import com.galvozo.utils.Config;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ss.com.bannerslider.adapters.SliderAdapter;
import ss.com.bannerslider.event.OnSlideClickListener;
import ss.com.bannerslider.viewholder.ImageSlideViewHolder;

public class Spec extends SpecBase {
    public static class Title extends Spec {
        public static final int VIEW_TYPE = 180;
        private final String title;

        private int color;

        public Title(String title) {
            this.title = title;
        }

        /**
         * Returns this so it can be chained onto the constructor.
         */
        public Title setColor(int newColor) {
            color = newColor;
            return this;
        }

        @Override
        public String getTitle() {
            return title;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView textView;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.title);
            }

            public void setUp(Title title) {
                // The title is wrapped in bold tags and passed through Config.fromHtml as a whole,
                // so any markup inside the title text is rendered as HTML as well.
                this.textView.setText(Config.fromHtml("<b>" + title.title + "</b>"));
            }
        }
    }

    public static class Entry extends Spec {
        public static final int VIEW_TYPE = 104;
        public String key;
        public String value;

        public Entry(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String getTitle() {
            return key + ": " + value;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView keyView;
            private final TextView valueView;
            private final Activity activity;

            public ViewHolder(@NonNull View itemView, Activity activity) {
                super(itemView);
                this.activity = activity;
                keyView = itemView.findViewById(R.id.key);
                valueView = itemView.findViewById(R.id.value);
            }

            public void setUp(Entry entry) {
                keyView.setText(entry.key);
                // Unlike the key, the value is not set directly but passed with the activity to
                // Config.makeSpannable, which fills valueView.
                Config.makeSpannable(activity, valueView, entry.value);
            }
        }
    }

    public static class Button extends Spec {
        public static final int VIEW_TYPE = 5;
        private final String text;
        private final String intentTitle;
        private final String intentUrl;

        public Button(String text, String intentTitle, String intentUrl) {
            this.text = text;
            this.intentTitle = intentTitle;
            this.intentUrl = intentUrl;
        }

        @Override
        public String getTitle() {
            return text + ", " + intentTitle + ", " + intentUrl;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final android.widget.Button buttonView;
            private Button button;
            private final Activity activity;

            public ViewHolder(@NonNull View itemView, Activity activity) {
                super(itemView);
                this.activity = activity;
                buttonView = itemView.findViewById(R.id.button);
            }

            public void setUp(Button button) {
                // The model is kept so onClick reads the one bound last; a recycled holder
                // therefore opens the link of its current row.
                this.button = button;

                buttonView.setText(this.button.text);
                buttonView.setOnClickListener(this);
            }

            /**
             * Opens the linked review.
             */
            @Override
            public void onClick(View v) {
                // Besides the plain title and url extras, a Review is sent as "parcel" carrying
                // only the title and url, with img, date and baseUrl null and timestamp 0.
                activity.startActivity(new Intent(activity, ReviewActivity.class).putExtra("title", button.intentTitle)
                        .putExtra("url", button.intentUrl).putExtra("parcel", new Review(button.intentTitle, null, null, null, button.intentUrl, 0)));
            }
        }
    }

    public static class Highlights extends Spec {
        public static final int VIEW_TYPE = 103;
        private final String display;
        private final String camera;
        private final String ram;
        private final String battery;

        public Highlights(String display, String camera, String ram, String battery) {
            this.display = display;
            this.camera = camera;
            this.ram = ram;
            this.battery = battery;
        }

        @Override
        public String getTitle() {
            return display + ", " + camera + ", " + ram + ", " + battery;
        }

        /**
         * Makes the four highlight boxes the same height by waiting for a layout pass and then
         * setting each box's height to the largest measured height.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder implements ViewTreeObserver.OnGlobalLayoutListener {
            private final TextView textv1;
            private final TextView textv2;
            private final TextView textv3;
            private final TextView textv4;
            /**
             * Becomes true after the first equalizing pass; from then on setUp only sets texts and
             * onGlobalLayout returns at once, even when the holder is rebound to different data.
             */
            private boolean set = false;
            private int heightMax;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                textv1 = itemView.findViewById(R.id.text1);
                textv2 = itemView.findViewById(R.id.text2);
                textv3 = itemView.findViewById(R.id.text3);
                textv4 = itemView.findViewById(R.id.text4);
            }

            public void setUp(Highlights highlights) {
                textv1.setText(highlights.display);
                textv2.setText(highlights.camera);
                textv3.setText(highlights.ram);
                textv4.setText(highlights.battery);

                // Texts are always updated, but measuring and listener registration happen only
                // until the first equalization.
                if (set) return;

                // A measure spec of 0 means UNSPECIFIED with size 0, so each view is measured at
                // its natural size before any layout.
                textv1.measure(0, 0);
                textv2.measure(0, 0);
                textv3.measure(0, 0);
                textv4.measure(0, 0);
                // Listen for layout on the view holding the longest text
                TextView longestView = textv1;
                // Longest is by character count and ties keep the earlier view: lengths 10, 14, 6,
                // 14 choose textv2. All four strings must be non-null here.
                int widthMax = highlights.display.length();
                if (highlights.camera.length() > widthMax) {
                    widthMax = highlights.camera.length();
                    longestView = textv2;
                }
                if (highlights.ram.length() > widthMax) {
                    widthMax = highlights.ram.length();
                    longestView = textv3;
                }
                if (highlights.battery.length() > widthMax) {
                    widthMax = highlights.battery.length();
                    longestView = textv4;
                }

                // Only the chosen view's tree observer is used; onGlobalLayout then runs on each
                // global layout pass until set turns true.
                longestView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }

            @Override
            public void onGlobalLayout() {
                if (set) return;

                // Give all four views the height of the tallest one
                heightMax = textv1.getMeasuredHeight();
                if (textv2.getMeasuredHeight() > heightMax)
                    heightMax = textv2.getMeasuredHeight();
                if (textv3.getMeasuredHeight() > heightMax)
                    heightMax = textv3.getMeasuredHeight();
                if (textv4.getMeasuredHeight() > heightMax)
                    heightMax = textv4.getMeasuredHeight();
                // The casts require each text view's parent to be a LinearLayout; any other parent
                // type throws ClassCastException.
                LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) textv1.getLayoutParams();
                layoutParams1.height = heightMax;
                textv1.setLayoutParams(layoutParams1);
                LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) textv2.getLayoutParams();
                layoutParams2.height = heightMax;
                textv2.setLayoutParams(layoutParams2);
                LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) textv3.getLayoutParams();
                layoutParams3.height = heightMax;
                textv3.setLayoutParams(layoutParams3);
                LinearLayout.LayoutParams layoutParams4 = (LinearLayout.LayoutParams) textv4.getLayoutParams();
                layoutParams4.height = heightMax;
                textv4.setLayoutParams(layoutParams4);

                // Set last, so the heights are applied once before every later layout pass is
                // skipped.
                set = true;
            }
        }
    }

    public static class Hits extends Spec {
        public static final int VIEW_TYPE = 102;
        private final String hits;
        private final String fans;

        public Hits(String hits, String fans) {
            this.hits = hits;
            this.fans = fans;
        }

        @Override
        public String getTitle() {
            return hits + ", " + fans;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView hitsView;
            private final TextView fansView;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                hitsView = itemView.findViewById(R.id.hits);
                fansView = itemView.findViewById(R.id.fans);
            }

            public void setUp(Hits hits) {
                // An empty value clears the view; otherwise a leading space keeps the text apart
                // from the icon placed on its left.
                hitsView.setText(Strings.isEmpty(hits.hits) ? null : " " + hits.hits);
                fansView.setText(Strings.isEmpty(hits.fans) ? null : " " + hits.fans);
                // Both icons are rebuilt on every bind, tinted with the theme's colorAccent
                // attribute resolved by Config.getColor and sized by actionBar().
                hitsView.setCompoundDrawablesWithIntrinsicBounds(new IconicsDrawable(hitsView.getContext(), GoogleMaterial.Icon.gmd_arrow_upward).color(Config.getColor(hitsView.getContext(), androidx.transition.R.attr.colorAccent)).actionBar(), null, null, null);
                fansView.setCompoundDrawablesWithIntrinsicBounds(new IconicsDrawable(hitsView.getContext(), GoogleMaterial.Icon.gmd_favorite).color(Config.getColor(hitsView.getContext(), androidx.transition.R.attr.colorAccent)).actionBar(), null, null, null);
            }
        }
    }

    public static class Slider extends Spec {
        public static final int VIEW_TYPE = 190;
        private final String[] imgs;
        /**
         * Filled by the ViewHolder's setUp, not the constructor, so it is null until the first
         * bind.
         */
        private String[] urls;

        public Slider(String[] imgs) {
            this.imgs = imgs;
        }

        @Override
        public String getTitle() {
            return Arrays.toString(imgs);
        }


        /**
         * Same length and order as imgs once setUp has run; before that it is null, as
         * onSlideClick would find.
         */
        public String[] plainUrls;

        public static class ViewHolder extends RecyclerView.ViewHolder implements OnSlideClickListener {
            private final ss.com.bannerslider.Slider slider;
            private Spec.Slider s;
            private final Activity activity;

            public ViewHolder(@NonNull View itemView, Activity activity) {
                super(itemView);
                this.activity = activity;
                slider = itemView.findViewById(R.id.slider);
            }

            /**
             * Rebuilds both URL arrays on every bind and stores them on the model. urls feeds the
             * slider and plainUrls feeds the full-screen viewer. Both have the same length and order
             * as imgs.
             */
            public void setUp(Spec.Slider s) {
                // Stored so onSlideClick and the inner Adapter, which both read s at call time,
                // see this model.
                this.s = s;

                // Images without an explicit "fit:" mode get the "sit:" prefix
                this.s.urls = Arrays.copyOf(this.s.imgs, this.s.imgs.length);
                // For example, imgs {"fit:a.jpg", "b.jpg"} give urls {"fit:a.jpg", "sit:b.jpg"};
                // every entry of imgs must be non-null.
                for (int i = 0; i < this.s.urls.length; i++) {
                    if (!this.s.urls[i].startsWith("fit:"))
                        this.s.urls[i] = "sit:" + this.s.urls[i];
                }

                // Plain URLs with the mode prefix stripped
                this.s.plainUrls = Arrays.copyOf(this.s.urls, this.s.urls.length);
                for (int i = 0; i < this.s.plainUrls.length; i++) {
                    // Every urls entry now starts with one of the two four-character prefixes, so
                    // every plainUrls entry is stripped. The example gives "a.jpg" and "b.jpg".
                    if (this.s.plainUrls[i].startsWith("fit:") || this.s.plainUrls[i].startsWith("sit:"))
                        this.s.plainUrls[i] = this.s.plainUrls[i].substring(4);
                }

                // The adapter is set after both arrays are built, so its first getItemCount call
                // already sees s.urls; a new adapter is made on each bind.
                this.slider.setAdapter(new Adapter());
                this.slider.setOnSlideClickListener(this);
            }

            @Override
            public void onSlideClick(int position) {
                // plainUrls lines up with the slides, so position opens the viewer at the clicked
                // image.
                Config.showImgs(activity, s.plainUrls, position);
            }

            /**
             * An inner class, so it reads the enclosing holder's current s rather than a copy
             * taken when it was created.
             */
            private class Adapter extends SliderAdapter {
                @Override
                public int getItemCount() {
                    return s.urls.length;
                }

                @Override
                public void onBindImageSlide(int position, ImageSlideViewHolder imageSlideViewHolder) {
                    // Slides get the prefixed entries from urls, while the full-screen viewer gets
                    // the stripped ones from plainUrls.
                    imageSlideViewHolder.bindImageSlide(s.urls[position]);
                }
            }
        }
    }

    public static class Comment extends Spec {
        public static final int VIEW_TYPE = 160;
        /**
         * These fields are set only by get; rating, replyDate and replyMsg stay null when a thread
         * has no such parts.
         */
        private String name;
        private String date;
        private String rating;
        private String replyDate;
        private String replyMsg;
        private String msg;

        @Override
        public String getTitle() {
            return name + ", " + date + ", " + rating + ", " + replyDate + ", " + replyMsg + ", " + msg;
        }

        public static List<SpecBase> get(String url, int page) throws IOException {
            List<SpecBase> list = new ArrayList<>();

            // Insert the page suffix before the file extension
            if (page > 1) {
                int dot = url.lastIndexOf('.');
                url = url.substring(0, dot) + "p" + page + url.substring(dot);
            }

            Document doc = Jsoup.connect(url).timeout(30000).header("User-Agent", "Mozilla/5.0").get();

            Elements threads = doc.getElementsByClass("user-thread");
            for (Element thread : threads) {
                Spec.Comment item = new Spec.Comment();

                Elements uname = thread.getElementsByClass("uname");
                // The name is looked up under uname, then uname2, then uname3; if none match,
                // first() returns null and the text call throws, as it also does when upost or
                // uopin is missing.
                if (uname.isEmpty()) uname = thread.getElementsByClass("uname2");
                if (uname.isEmpty()) uname = thread.getElementsByClass("uname3");
                item.name = uname.first().text();
                item.date = thread.getElementsByClass("upost").first().text();
                Elements ratingElements = thread.getElementsByClass("thumbs-score");
                // A thread without a score leaves rating null, which the ViewHolder treats as
                // empty and hides.
                if (!ratingElements.isEmpty())
                    item.rating = ratingElements.first().text();
                Element opinion = thread.getElementsByClass("uopin").first();
                Elements replyElements = opinion.getElementsByClass("uinreply");
                if (!replyElements.isEmpty()) {
                    item.replyDate = replyElements.first().text();
                    // The reply parts are removed from opinion so they don't show up again in msg.
                    replyElements.first().remove();
                }
                // Links inside the reply message are removed together with their text before its
                // HTML is taken, and the whole block is then removed from opinion.
                Elements innerReplyElements = opinion.getElementsByClass("uinreply-msg");
                if (!innerReplyElements.isEmpty()) {
                    Elements links = innerReplyElements.first().getElementsByTag("a");
                    links.remove();
                    item.replyMsg = innerReplyElements.first().html();
                    innerReplyElements.first().remove();
                }
                // Taken last, so msg is the opinion's inner HTML without the reply date and reply
                // message removed above.
                item.msg = opinion.html();

                list.add(item);
            }

            return list;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            private final Activity activity;
            private final TextView name;
            private final TextView stars;
            private final TextView date;
            private final LinearLayout reply;
            private final TextView replyDate;
            private final TextView replyMsg;
            private final TextView msg;

            public ViewHolder(@NonNull View itemView, Activity activity) {
                super(itemView);
                this.activity = activity;
                name = itemView.findViewById(R.id.name);
                stars = itemView.findViewById(R.id.stars);
                date = itemView.findViewById(R.id.date);
                reply = itemView.findViewById(R.id.reply);
                replyDate = itemView.findViewById(R.id.reply_date);
                replyMsg = itemView.findViewById(R.id.reply_msg);
                msg = itemView.findViewById(R.id.msg);
            }

            public void setUp(Comment comment) {
                name.setText(comment.name);
                // Visibility is set in both branches because a recycled holder may have hidden
                // stars for an earlier comment.
                if (Strings.isEmpty(comment.rating)) stars.setVisibility(View.GONE);
                else {
                    stars.setVisibility(View.VISIBLE);
                    stars.setText(comment.rating + " ");
                    stars.setCompoundDrawablesWithIntrinsicBounds(null, null, new IconicsDrawable(name.getContext(), GoogleMaterial.Icon.gmd_star).colorRes(R.color.colorAccent).actionBar(), null);
                }
                date.setText(comment.date);
                replyDate.setText(comment.replyDate);
                Config.makeSpannable(activity, replyMsg, comment.replyMsg);
                // The reply box is hidden only when both reply parts are empty; replyMsg is still
                // filled even when the box stays hidden.
                if (Strings.isEmpty(comment.replyDate) && Strings.isEmpty(comment.replyMsg))
                    reply.setVisibility(View.GONE);
                else reply.setVisibility(View.VISIBLE);
                Config.makeSpannable(activity, msg, comment.msg);
            }
        }
    }
}
