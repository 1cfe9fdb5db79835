/*
 * Defines the row models of a device comparison list and the RecyclerView holders that bind them.
 * Each nested model has its own VIEW_TYPE constant and a ViewHolder whose setUp fills one row's
 * views. Each model overrides getTitle, which Base.getId hashes together with Base's fixed text,
 * so equals and hashCode compare models by the content they show. The multi-column holders hide
 * the second and third views when those are empty, then set the parent LinearLayout's weight sum
 * to the number of views left visible.
 */
package com.galvozo.myspecs.ui.models;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvozo.macros.Strings;
import com.galvozo.myspecs.R;
import com.galvozo.utils.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Comp extends Base {

    /**
     * Section heading row, built from a table's title.
     */
    public static class Title extends Comp {
        public static final int VIEW_TYPE = 104;

        private final String title;

        public Title(String title) {
            this.title = title;
        }

        /**
         * Returning the stored title makes Base.getId, and so equals and hashCode, depend on it,
         * because getText is left as Base's constant.
         */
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
                // Wrapping the title in bold tags and passing it through Config.fromHtml is what
                // makes the heading render bold.
                textView.setText(Config.fromHtml("<b>" + title.title + "</b>"));
            }
        }
    }

    /**
     * One spec row: a key plus up to three device values, where words that appear in only one
     * column are wrapped in bold tags.
     */
    public static class Entry extends Comp {
        public static final int VIEW_TYPE = 105;

        private final String key;
        private final String value1;
        private final String value2;
        private final String value3;
        /**
         * Number of devices being compared. In the holder, more than 1 shows the second value view
         * and more than 2 shows the third.
         */
        private final int count;

        public Entry(String key, String value1, String value2, String value3, int count) {
            this.key = key;
            this.count = count;
            // A null or empty value becomes an empty array. The length guards below then stop that
            // column from being used as a match source, so it never keeps another column's words
            // plain.
            String[] values1 = Strings.isEmpty(value1) ? new String[0] : value1.split("\\s+");
            String[] values2 = Strings.isEmpty(value2) ? new String[0] : value2.split("\\s+");
            String[] values3 = Strings.isEmpty(value3) ? new String[0] : value3.split("\\s+");
            // Example: "8 GB RAM" against "6 GB RAM" with no third value. "8" has no match in
            // column 2, so it becomes "<b>8</b>". "GB" and "RAM" match, so they stay plain.
            for (int i = 0; i < values1.length; i++) {
                boolean a = values2.length > 0 && contains(values1[i], values2);
                boolean b = values3.length > 0 && contains(values1[i], values3);
                if (!a && !b) {
                    values1[i] = "<b>" + values1[i] + "</b>";
                }
            }
            // This loop compares against values1, which may already hold bold tokens. A token that
            // matched here was left plain there, because contains tests both directions, so
            // matched pairs stay plain on both sides.
            for (int i = 0; i < values2.length; i++) {
                boolean a = values1.length > 0 && contains(values2[i], values1);
                boolean b = values3.length > 0 && contains(values2[i], values3);
                if (!a && !b) {
                    values2[i] = "<b>" + values2[i] + "</b>";
                }
            }
            for (int i = 0; i < values3.length; i++) {
                boolean a = values1.length > 0 && contains(values3[i], values1);
                boolean b = values2.length > 0 && contains(values3[i], values2);
                if (!a && !b) {
                    values3[i] = "<b>" + values3[i] + "</b>";
                }
            }
            // Joining with single spaces replaces any original run of whitespace between words.
            this.value1 = Strings.join(" ", values1);
            this.value2 = Strings.join(" ", values2);
            this.value3 = Strings.join(" ", values3);
        }

        @Override
        public String getTitle() {
            // The title includes the key and all three values with their bold markup, so rows with
            // different content get different ids.
            return key + "; " + value1 + "; " + value2 + "; " + value3;
        }

        /**
         * Two tokens match if they are equal or differ only by non-word characters around them.
         * For example, "(5G)" matches "5G" through the \W* on each side. Pattern.quote keeps
         * characters such as "." or "+" in a token literal. Null entries are skipped.
         */
        private boolean contains(String check, String[] values) {
            for (String value : values) {
                if (value != null) {
                    if (value.equals(check)) return true;
                    if (value.matches("\\W*" + Pattern.quote(check) + "\\W*")) return true;
                    if (check.matches("\\W*" + Pattern.quote(value) + "\\W*")) return true;
                }
            }
            return false;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {

            private final TextView keyView;
            private final TextView valueView1;
            private final TextView valueView2;
            private final TextView valueView3;
            private final Activity activity;

            public ViewHolder(@NonNull View itemView, Activity activity) {
                super(itemView);
                this.activity = activity;
                keyView = itemView.findViewById(R.id.key);
                valueView1 = itemView.findViewById(R.id.value1);
                valueView2 = itemView.findViewById(R.id.value2);
                valueView3 = itemView.findViewById(R.id.value3);
            }

            public void setUp(Entry entry) {
                // The key is set as plain text. The values go through Config.fromHtml so the bold
                // tags from the constructor render.
                keyView.setText(entry.key);

                valueView1.setText(Config.fromHtml(entry.value1));

                // w ends equal to the number of visible value views. A count of 1 gives 2, then 1
                // after the third view is hidden. A count of 2 gives 3, then 2. A count of 3 gives
                // 3.
                int w = 2;

                if (entry.count > 1) {
                    w++;
                    valueView2.setVisibility(View.VISIBLE);
                    valueView2.setText(Config.fromHtml(entry.value2));
                } else {
                    valueView2.setVisibility(View.GONE);
                }

                if (entry.count > 2) {
                    valueView3.setVisibility(View.VISIBLE);
                    valueView3.setText(Config.fromHtml(entry.value3));
                } else {
                    valueView3.setVisibility(View.GONE);
                    w--;
                }

                ((LinearLayout) valueView1.getParent()).setWeightSum(w);
            }
        }
    }

    /**
     * Row of up to three device images.
     */
    public static class Images extends Comp {
        public static final int VIEW_TYPE = 103;

        private final String img1, img2, img3;

        public Images(String img1, String img2, String img3) {
            // Non-empty paths get the "fit:" prefix, and null or empty ones are stored unchanged
            // so the later isEmpty checks still treat them as absent.
            this.img1 = Strings.isEmpty(img1) ? img1 : ("fit:" + img1);
            this.img2 = Strings.isEmpty(img2) ? img2 : ("fit:" + img2);
            this.img3 = Strings.isEmpty(img3) ? img3 : ("fit:" + img3);
        }

        /**
         * Collects the non-empty paths in column order. The click listeners index into this array,
         * so its positions can differ from the column numbers.
         */
        private String[] getImgs() {
            List<String> list = new ArrayList<>(3);
            if (!Strings.isEmpty(img1)) list.add(img1);
            if (!Strings.isEmpty(img2)) list.add(img2);
            if (!Strings.isEmpty(img3)) list.add(img3);
            return list.toArray(new String[list.size()]);
        }

        @Override
        public String getTitle() {
            // Null paths appear in the title as "null", so rows with the same missing images still
            // produce equal ids.
            return img1 + "; " + img2 + "; " + img3;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {

            private final ImageView img1, img2, img3;
            private final Activity activity;

            public ViewHolder(@NonNull View itemView, Activity activity) {
                super(itemView);
                this.activity = activity;
                img1 = itemView.findViewById(R.id.img1);
                img2 = itemView.findViewById(R.id.img2);
                img3 = itemView.findViewById(R.id.img3);
            }

            public void setUp(Images images) {
                // img1 is loaded whether or not its path is empty. Only img2 and img3 are hidden
                // when empty.
                Config.loadImg(images.img1, img1);

                // Same count as the text rows: w starts at 2, img2 adds one and a missing img3
                // removes one. With img2 empty and img3 present, w stays 2: img1 plus img3.
                int w = 2;

                if (!Strings.isEmpty(images.img2)) {
                    img2.setVisibility(View.VISIBLE);
                    Config.loadImg(images.img2, img2);
                    w++;
                } else {
                    img2.setVisibility(View.GONE);
                }

                if (!Strings.isEmpty(images.img3)) {
                    img3.setVisibility(View.VISIBLE);
                    Config.loadImg(images.img3, img3);
                } else {
                    img3.setVisibility(View.GONE);
                    w--;
                }

                ((LinearLayout) img1.getParent()).setWeightSum(w);

                // Built once per bind and captured by the click listeners below, so every listener
                // opens the same list, at the tapped image's place among the non-empty ones.
                String[] imgs = images.getImgs();


                if (!Strings.isEmpty(images.img1)) {
                    img1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Config.showImgs(activity, imgs, 0);
                        }
                    });
                }

                if (!Strings.isEmpty(images.img2)) {
                    img2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // img2's position in the array is 1 only when img1 is present. If img1
                            // is empty, img2 is first, at 0.
                            Config.showImgs(activity, imgs, Strings.isEmpty(images.img1) ? 0 : 1);
                        }
                    });
                }

                if (!Strings.isEmpty(images.img3)) {
                    img3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // img3 is always added last by getImgs when present, so its index is
                            // the array's last. With img1 empty it is 1, not 2.
                            Config.showImgs(activity, imgs, imgs.length - 1);
                        }
                    });
                }
            }
        }
    }

    /**
     * Header row showing the device names.
     */
    public static class Titles extends Comp {
        public static final int VIEW_TYPE = 102;

        private final String title1, title2, title3;

        public Titles(String title1, String title2, String title3) {
            this.title1 = title1;
            this.title2 = title2;
            this.title3 = title3;
        }

        @Override
        public String getTitle() {
            return title1 + "; " + title2 + "; " + title3;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {

            private final TextView tv1, tv2, tv3;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                tv1 = itemView.findViewById(R.id.title1);
                tv2 = itemView.findViewById(R.id.title2);
                tv3 = itemView.findViewById(R.id.title3);
            }

            public void setUp(Titles titles) {
                // tv1 always shows title1. Only the second and third names are hidden when empty.
                tv1.setText(titles.title1);

                // Same visible-count weighting as Entry and Images. With only two names, w ends at
                // 2.
                int w = 2;

                if (!Strings.isEmpty(titles.title2)) {
                    tv2.setVisibility(View.VISIBLE);
                    tv2.setText(titles.title2);
                    w++;
                } else {
                    tv2.setVisibility(View.GONE);
                }

                if (!Strings.isEmpty(titles.title3)) {
                    tv3.setVisibility(View.VISIBLE);
                    tv3.setText(titles.title3);
                } else {
                    tv3.setVisibility(View.GONE);
                    w--;
                }

                ((LinearLayout) tv1.getParent()).setWeightSum(w);
            }
        }
    }
}
