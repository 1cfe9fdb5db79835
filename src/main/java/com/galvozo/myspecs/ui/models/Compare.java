/*
 * Downloads a device comparison web page with Jsoup and turns its candidate headings, images and
 * tables into device names, image URLs and titled groups of key/value rows. get keeps each parsed
 * result in a static map keyed by URL and returns that same object on later calls until clearCache
 * empties the map. toList then turns one parsed comparison into the Comp rows shown in the list:
 * names, images, then each table's heading followed by its entries.
 */
package com.galvozo.myspecs.ui.models;

import com.galvozo.macros.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Compare {

    /**
     * Shared by every caller of get. Entries stay until clearCache is called.
     */
    private static final Map<String, Compare> cache = new HashMap<>();

    /**
     * One table row: its first non-header cell is the key, and the following cells are up to three
     * device values.
     */
    public static class CEntry {
        public String key;
        public String value1;
        public String value2;
        public String value3;
    }

    /**
     * One tbody: an optional heading plus the rows that have at least one non-empty value.
     */
    public static class CBox {
        public final List<CEntry> entries = new ArrayList<>();
        public String title;
    }

    public final List<CBox> boxes = new ArrayList<>();
    public String device1, device2, device3;
    public String img1, img2, img3;

    public static void clearCache() {
        cache.clear();
    }

    /**
     * Copies the device and image fields and refills boxes with the same CBox objects as com, not
     * copies of them.
     */
    public void assign(Compare com) {
        this.device1 = com.device1;
        this.device2 = com.device2;
        this.device3 = com.device3;
        this.img1 = com.img1;
        this.img2 = com.img2;
        this.img3 = com.img3;
        this.boxes.clear();
        this.boxes.addAll(com.boxes);
    }

    /**
     * A cache hit returns the stored instance without any network request. On a miss, the page is
     * fetched and parsed, and the result is cached only when parsing finishes without throwing.
     */
    public static Compare get(String url) throws Throwable {
        Compare compare = cache.get(url);
        if (compare != null) {
            return compare;
        }
        compare = new Compare();

        // Blocking request with a 30 second timeout that sends a browser-like User-Agent header.
        Document doc = Jsoup.connect(url)
                .timeout(30000)
                .header("User-Agent", "Mozilla/5.0")
                .get();

        // First get general infos
        Element candidates = doc.getElementsByClass("compare-candidates").first();
        // Only the first element with class compare-candidates is read. Its h3 texts are taken as
        // device names and its img src attributes as image URLs.
        Elements h3 = candidates.getElementsByTag("h3");
        Elements images = candidates.getElementsByTag("img");

        // Only the first three headings are used. A page with two candidates leaves device3 null,
        // which getCount relies on.
        for (int i = 0; i < h3.size(); i++) {
            if (i == 0) {
                compare.device1 = h3.get(0).text();
            } else if (i == 1) {
                compare.device2 = h3.get(1).text();
            } else if (i == 2) {
                compare.device3 = h3.get(2).text();
            }
        }
        for (int i = 0; i < images.size(); i++) {
            if (i == 0) {
                compare.img1 = images.get(0).attr("src");
            } else if (i == 1) {
                compare.img2 = images.get(1).attr("src");
            } else if (i == 2) {
                compare.img3 = images.get(2).attr("src");
            }
        }

        // Get all compare infos

        Elements bodies = doc.getElementsByTag("tbody");

        // Each tbody becomes one box, in page order.
        for (Element body : bodies) {
            CBox box = new CBox();
            for (Element tr : body.children()) {
                CEntry entry = new CEntry();
                for (Element el : tr.children()) {

                    // Change urls to their absolute uris
                    Elements urls = el.getElementsByTag("a");
                    for (Element link : urls) {
                        link.attr("href", link.absUrl("href"));
                    }

                    // If a row has several th cells, the last one seen sets the box title.
                    if (el.tagName().equals("th")) {
                        // This is the title
                        box.title = el.text();
                    } else {
                        // Key first, then values (1 - 3)
                        if (entry.key == null) {
                            entry.key = el.text();
                        } else {
                            String value = el.text();
                            // Values of a row keyed "price", in any letter case, are passed
                            // through Specs.getPrice instead of being kept as raw text.
                            if (entry.key.equalsIgnoreCase("price")) {
                                value = Specs.getPrice(el.text());
                            }
                            if (entry.value1 == null) {
                                entry.value1 = value;
                            } else if (entry.value2 == null) {
                                entry.value2 = value;
                            } else {
                                // A fourth or later value cell overwrites value3, so only the last
                                // one is kept.
                                entry.value3 = value;
                            }
                        }
                    }
                }
                // Drops rows with no value in any column, such as a row holding only a th heading.
                if (!(Strings.isEmpty(entry.value1) && Strings.isEmpty(entry.value2) && Strings.isEmpty(entry.value3))) {
                    box.entries.add(entry);
                }
            }
            // A box is added even when all its rows were dropped, so toList still emits its
            // heading.
            compare.boxes.add(box);
        }

        cache.put(url, compare);

        return compare;
    }

    /**
     * Counts the named devices, given that device2 is always filled before device3. Both null
     * gives 2-1=1. Only device3 null gives 3-1=2. Neither null gives 3.
     */
    private int getCount() {
        int c = device2 == null ? 2 : 3;
        c = device3 == null ? (c - 1) : c;
        return c;
    }

    /**
     * Produces a Titles row, then an Images row, then for each box a heading followed by its
     * entries. Each entry gets the device count so its holder shows the matching number of value
     * views.
     */
    public List<Comp> toList() {
        int count = getCount();

        List<Comp> models = new ArrayList<>(20);

        models.add(new Comp.Titles(device1, device2, device3));

        models.add(new Comp.Images(img1, img2, img3));

        for (CBox box : boxes) {
            // A missing box title becomes an empty heading rather than null.
            models.add(new Comp.Title(box.title == null ? "" : box.title.toUpperCase()));
            for (CEntry entry : box.entries) {
                models.add(new Comp.Entry(entry.key, entry.value1, entry.value2, entry.value3, count));
            }
        }

        return models;
    }
}
