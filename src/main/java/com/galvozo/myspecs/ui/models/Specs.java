/*
 * Builds and caches a device's spec sheet by scraping a phone page with Jsoup. getMine is the
 * entry point: it reuses a JSON cache no older than DELAY_SPECS, or else resolves the page URL and
 * calls get. get fills the scalar fields and the Box/Entry table, and fetchImages optionally
 * replaces the image list from the picture page. toList flattens a Specs into display rows in a
 * fixed order, so it expects get or a cache load to have run first.
 */
package com.galvozo.myspecs.ui.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.jaredrummler.android.device.DeviceName;
import com.galvozo.controller.Controller;
import com.galvozo.macros.Files;
import com.galvozo.macros.Strings;
import com.galvozo.macros.net.Request;
import com.galvozo.utils.Config;
import com.galvozo.utils.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressWarnings({"unused", "SpellCheckingInspection"})
public class Specs {
  // 1000*60*60*48 = 172,800,000 ms, i.e. cached specs are reused for 48 hours.
  private static final long DELAY_SPECS = 1000 * 60 * 60 * 48;
  private static final String SPECS_LAST_SYNCED = "specs_last_synced";
  // Maps a lowercased listing title to the title that find matches against, for devices whose
  // listed name hides the usual one.
  private static final Map<String, String> DEVICES = new HashMap<>(1);

  static {
    DEVICES.put("xiaomi redmi 4 (4x)", "xiaomi redmi 4x");
  }

  public String[] imgs = new String[0];
  public final List<Box> boxes = new ArrayList<>();

  public String device;
  public String picUrl;
  public String display;
  public String camera;
  public String ram;
  public String battery;
  public String hits;
  public String fans;

  public String review;
  public String reviewTitle;
  public String commentsUrl;

  // Copies every field from specs; imgs gets a new array, but boxes receives the same Box objects
  // rather than copies.
  public void assign(Specs specs) {
    device = specs.device;
    picUrl = specs.picUrl;
    display = specs.display;
    camera = specs.camera;
    ram = specs.ram;
    battery = specs.battery;
    hits = specs.hits;
    fans = specs.fans;
    review = specs.review;
    reviewTitle = specs.reviewTitle;
    commentsUrl = specs.commentsUrl;
    imgs = Arrays.copyOf(specs.imgs, specs.imgs.length);
    boxes.clear();
    boxes.addAll(specs.boxes);
  }

  // Returns null when neither the cache nor any lookup yields a page URL; any scrape failure in
  // get propagates to the caller.
  public static Specs getMine(Context context) throws Throwable {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    long lastUpdated = prefs.getLong(SPECS_LAST_SYNCED, 0);
    long elapsedTime = new DateTime().getMillis() - lastUpdated;
    File specsFile = new File(context.getFilesDir(), "specs.txt");

    Gson gson = new Gson();
    Specs specs = null;
    // A missing or unreadable cache is only logged, so specs stays null and the fetch path below
    // runs.
    if (elapsedTime <= DELAY_SPECS) {
      try (FileReader reader = new FileReader(specsFile)) {
        specs = gson.fromJson(reader, Specs.class);
      } catch (Throwable e) {
        Logger.wrap(e);
      }
    }

    if (specs == null) {
      // A URL already saved in preferences skips the whole name lookup.
      Phone phone = Phone.fromPrefs(PreferenceManager.getDefaultSharedPreferences(context));
      String url = phone.url;
      String img = "";
      if (Strings.isEmpty(phone.url)) {
        String name = "";
        try {
          name = DeviceName.getDeviceInfo(context).getName();
        } catch (Throwable throwable) {
          Logger.wrap(throwable);
        }
        // Falls back to Controller's name when the device-name library throws or returns an empty
        // name.
        if (Strings.isEmpty(name)) name = Controller.getDeviceName();

        // Splits on the separator runs in the character class, then strips non-word characters
        // from each part before rejoining with single spaces.
        String[] parts = name.split("[\\s-_]+");
        for (int i = 0; i < parts.length; ++i) {
          parts[i] = parts[i].replaceAll("\\W", "");
        }
        name = Strings.join(" ", parts);

        // Joins a split Moto model letter and digit, e.g. "Moto G 5 Plus" becomes "Moto G5 Plus".
        name = name.replaceAll("(Moto|moto|Motorola|motorola) ([a-zA-Z]) ([0-9])", "$1 $2$3");
        // Adds a space after the brand, e.g. "OnePlus5T" becomes "OnePlus 5T" ("OnePlus 5T" stays).
        name = name.replaceAll("(OnePlus|onePlus|Oneplus|oneplus) ?", "$1 ");
        prefs.edit().putString("device_name", name).apply();

        Log.e("Specs.getMine()", "Name: " + name);
        phone = find(Phone.get(Config.getPhonesUrl(name)), name);
        // Falls back to a web search only when no listed phone title contains the name.
        url = phone == null ? getDeviceUrlFromGoogle(name) : phone.url;
        Log.e("Specs.getMine()", "Url: " + url);
      }

      if (phone != null) img = phone.img;

      // The phone is persisted before get runs, so a later call reuses the URL even if the scrape
      // below throws.
      if (!Strings.isEmpty(url)) {
        if (phone == null) {
          phone = new Phone();
          phone.url = url;
          phone.img = img;
        }
        phone.toPrefs(PreferenceManager.getDefaultSharedPreferences(context));

        specs = get(url, img, true);
        // When the listing gave no image, the first scraped image is saved back to the stored
        // phone.
        if (Strings.isEmpty(img) && specs.imgs.length > 0) {
          phone.img = specs.imgs[0];
          phone.toPrefs(PreferenceManager.getDefaultSharedPreferences(context));
        }
        Files.write(specsFile, gson.toJson(specs), false);
        // The timestamp is written only after the cache file, so a failed write does not mark
        // stale data as fresh.
        prefs.edit().putLong(SPECS_LAST_SYNCED, new DateTime().getMillis()).apply();
      }
    }

    return specs;
  }

  // Searches for the name plus a site keyword and returns the first URL in the result HTML that
  // starts with the configured site root and ends in ".php", or "" when none appears.
  private static String getDeviceUrlFromGoogle(String name) throws IOException {
    String q = name + " gsmarena";
    Connection connection = Jsoup.connect(
        Request.makeURL(Config.site("https://www.google.com") + "/search", "q", q));
    connection.timeout(30 * 1000).header("User-Agent", "Mozilla/5.0");
    Document document = connection.get();

    Matcher matcher = Pattern.compile(Pattern.quote(Config.site("https://www.gsmarena.com")) + "/(.+?)\\.php")
        .matcher(document.outerHtml());
    return !matcher.find() ? "" : matcher.group();
  }

  // Keeps phones whose lowercased title contains name and picks the one where the match starts
  // earliest, then leaves the fewest trailing characters. For "redmi 4", "xiaomi redmi 4" (start
  // 7, trailing 0) beats "xiaomi redmi 4 prime" (start 7, trailing 6). Returns null if nothing
  // matches.
  private static Phone find(List<Phone> phones, String name) {
    name = name.toLowerCase();
    List<PhoneBox> phoneBoxes = new ArrayList<>(phones.size());
    for (int i = 0; i < phones.size(); ++i) {
      Phone phone = phones.get(i);
      String title = phone.title.toLowerCase();
      String value = DEVICES.get(title);
      if (value != null) title = value;

      int start = title.lastIndexOf(name);
      if (start != -1) {
        int trailing = title.length() - (start + name.length());
        phoneBoxes.add(new PhoneBox(phone, start, trailing));
      }
    }

    if (phoneBoxes.isEmpty()) return null;
    Collections.sort(phoneBoxes);
    return phoneBoxes.get(0).phone;
  }

  // Sort key for find: ascending start, ties broken by ascending trailing.
  private static class PhoneBox implements Comparable<PhoneBox> {
    public final Phone phone;
    public final int start;
    public final int trailing;

    public PhoneBox(Phone phone, int start, int trailing) {
      this.phone = phone;
      this.start = start;
      this.trailing = trailing;
    }

    @Override
    public int compareTo(PhoneBox o) {
      int ret = Integer.compare(start, o.start);
      if (ret == 0) ret = Integer.compare(trailing, o.trailing);
      return ret;
    }
  }

  // Scrapes one phone page; img seeds imgs, and images controls whether the picture page is
  // fetched as well.
  public static Specs get(String url, String img, boolean images)
      throws Throwable {
    int id = Phone.parseId(url);
    Specs specs = new Specs();

    Connection connection = Jsoup.connect(url);
    connection.timeout(30 * 1000).header("User-Agent", "Mozilla/5.0");
    Document document = connection.get();

    // These five classes and the main photo must be present; Jsoup's first() returns null on an
    // empty selection, so a missing one makes this method throw.
    specs.device = document.getElementsByClass("specs-phone-name-title").first().text();
    specs.display = document.getElementsByClass("help-display").first().text();
    specs.camera = document.getElementsByClass("help-camera").first().text();
    specs.ram = document.getElementsByClass("help-expansion").first().text();
    specs.battery = document.getElementsByClass("help-battery").first().text();

    Elements hits = document.getElementsByClass("help-popularity");
    if (!hits.isEmpty()) {
      String hit = "";
      // The second child holds the count, e.g. "12,345 hits" becomes "12,345"; it is removed
      // before reading the parent text so the count is not repeated inside the parentheses.
      if (hits.first().children().size() > 1) {
        hit = hits.first().child(1).text();
        hit = hit.replaceAll("\\s*hits", "");
        hits.first().child(1).remove();
      }
      hit += " (" + hits.first().text() + ")";
      specs.hits = hit;
    }

    Elements fans = document.getElementsByClass("icon-fans");
    if (!fans.isEmpty()) specs.fans = fans.first().parent().text();
    Elements reviews = document.getElementsByClass("icon-review");
    if (!reviews.isEmpty()) {
      specs.review = reviews.first().parent().absUrl("href");
      specs.reviewTitle = reviews.first().parent().text().toLowerCase();
    }
    Elements comments = document.getElementsByClass("icon-comment-count");
    if (!comments.isEmpty()) specs.commentsUrl = comments.first().parent().absUrl("href");

    // Each tbody becomes a Box and each row an Entry: a th sets the box title (the last one wins),
    // the first td is the key and the next td the value.
    Elements elements = document.getElementsByTag("tbody");
    for (Element element : elements) {
      Box box = new Box();

      Elements children = element.children();
      for (Element child : children) {
        Entry entry = new Entry();

        Elements elmts = child.children();
        for (Element elmt : elmts) {
          Elements links = elmt.getElementsByTag("a");
          // Links are made absolute before html() is taken, so stored values keep working outside
          // the page.
          for (Element link : links) link.attr("href", link.absUrl("href"));

          if (elmt.tagName().equals("th")) {
            box.title = elmt.text();
          } else {
            if (entry.key == null) {
              entry.key = elmt.text();
            } else {
              Elements divs = elmt.getElementsByTag("div");
              if (!divs.isEmpty()) {
                Elements link = divs.first().getElementsByTag("a");
                if (!link.isEmpty()) {
                  Element first = link.first();
                  // When the value cell holds a div with a link, the cell is reduced to that first
                  // link alone.
                  elmt.children().remove();
                  elmt.appendChild(first);
                }
              }

              if (entry.key.equalsIgnoreCase("price")) {
                entry.value = getPrice(elmt.text());
              } else {
                entry.value = elmt.html();
              }
            }
          }
        }

        // Rows with neither key nor value, such as header-only rows, are dropped.
        if (!Strings.isEmpty(entry.key) || !Strings.isEmpty(entry.value)) box.entries.add(entry);
      }

      specs.boxes.add(box);
    }

    specs.picUrl = document.getElementsByClass("specs-photo-main").first().child(0).absUrl("href");
    // A single-element array lets fetchImages proceed, since it only skips when more than one
    // image is already present.
    specs.imgs = new String[]{img};
    if (images) fetchImages(specs, id);

    return specs;
  }

  public static String getPrice(int euro) {
    // Converts at fixed rates: 500 gives "€500/$600/₹39000".
    return String.format(Locale.getDefault(), "€%d/$%d/₹%d", euro,
        (int) (euro * 1.2), (int) (euro * 78f));
  }

  public static String getPrice(String euro) {
    // Only a three-token string with an "eur" unit and a non-zero amount is rewritten; for example
    // "About 500 EUR" becomes "About 500 EUR/600 USD/39,000 INR" (digit grouping follows the
    // locale), and anything else is returned as given.
    String[] split = euro.trim().toLowerCase().split("\\s+");
    if (split.length != 3) return euro;

    int num = (int) Config.parseFloat(split[1]);
    if (num != 0 && split[2].equals("eur")) {
      euro = String.format(Locale.getDefault(), "About %d EUR/%d USD/%,d INR", num,
          (int) (num * 1.2), (int) (num * 78f));
    }
    return euro;
  }

  public static void fetchImages(Specs specs, int id) {
    try {
      // Errors, including a missing pictures-list element, are only logged, and imgs then keeps
      // its previous value.
      if (specs.imgs.length > 1) return;
      Connection connection = Jsoup.connect(specs.picUrl);
      connection.timeout(30 * 1000).header("User-Agent", "Mozilla/5.0");
      Document document = connection.get();
      Element element = document.getElementById("pictures-list");
      Elements elements = element.getElementsByTag("img");
      specs.imgs = new String[elements.size()];
      for (int i = 0; i < elements.size(); ++i) {
        String src = elements.get(i).absUrl("src");
        String dataSrc = elements.get(i).absUrl("data-src");
        // Uses data-src when src is empty, which covers lazily loaded images.
        specs.imgs[i] = Strings.isEmpty(src) ? dataSrc : src;
      }
    } catch (Throwable e) {
      Logger.wrap(e);
    }
  }

  // Row order is fixed: image slider, hits only when hits or fans is set, highlights, then a title
  // row followed by its entries for each box.
  public List<SpecBase> toList(boolean showComment) {
    List<SpecBase> list = new ArrayList<>(20);
    list.add(new Spec.Slider(imgs));
    if (!Strings.isEmpty(hits) || !Strings.isEmpty(fans)) list.add(new Spec.Hits(hits, fans));
    list.add(new Spec.Highlights(display, camera, ram, battery));

    for (Box box : boxes) {
      // An untitled box is shown under "OTHER".
      String title = Strings.isEmpty(box.title) ? "OTHER" : box.title.toUpperCase();
      list.add(new Spec.Title(title));
      for (Entry entry : box.entries) list.add(new Spec.Entry(entry.key, entry.value));
    }
    // The opinions header is added only when the caller asks for it and a comments URL was
    // scraped.
    if (showComment && !Strings.isEmpty(commentsUrl)) list.add(new Spec.Title("OPINIONS"));
    return list;
  }

  // One table from the page: its heading and the key/value rows under it.
  public static class Box {
    public String title;
    public final List<Entry> entries = new ArrayList<>();
  }

  // One row; value holds HTML, except for price rows, which hold the converted price text.
  public static class Entry {
    public String key;
    public String value;
  }
}
