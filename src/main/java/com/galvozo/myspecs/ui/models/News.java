/*
 * Holds one news item and scrapes a page of them from a news search. get builds the search address
 * with makeUrl, fetches and parses it with Jsoup, and turns each news-item element into a News
 * stamped with the fetch time and the search page's address. The Parcel constructor and
 * writeToParcel carry the same six fields in one order, and CREATOR rebuilds items through that
 * constructor.
 */
package com.galvozo.myspecs.ui.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvozo.macros.Strings;
import com.galvozo.macros.net.Request;
import com.galvozo.utils.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * One entry from a news search results page, read like a review entry. It is Parcelable so it can
 * be passed through a Parcel.
 */
public class News extends Base implements Parcelable {
    public String title = "";
    public String img;
    public String date;
    /**
     * The search page this item was scraped from, set by get; Track.fromBase keeps it when the
     * item is saved.
     */
    private String baseUrl;
    public String url;
    /**
     * Fetch time in epoch milliseconds, shared by every item of one page.
     */
    private long timestamp;

    public News() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side swaps the strings.
     */
    protected News(Parcel in) {
        this.title = in.readString();
        this.img = in.readString();
        this.date = in.readString();
        this.baseUrl = in.readString();
        this.url = in.readString();
        this.timestamp = in.readLong();
    }

    /**
     * Track.fromTrack rebuilds a saved favourite through this constructor.
     */
    public News(String title, String img, String date, String baseUrl, String url, long timestamp) {
        this.title = title;
        this.img = img;
        this.date = date;
        this.baseUrl = baseUrl;
        this.url = url;
        this.timestamp = timestamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * For q "pixel" and page 2, appends ?sSearch=pixel&iPage=2 (encoded) to the news.php3 path, or
     * &-joined if that path already has a query.
     */
    public static String makeUrl(String q, int page) {
        return Request.makeURL(Config.site("https://www.gsmarena.com") + "/news.php3", "sSearch", q, "iPage", page);
    }

    /**
     * Blocking network call with a 30000 ms timeout. A failed connection or timeout throws
     * IOException, and a page with no "news-item" elements gives an empty list.
     */
    public static List<News> get(String q, int page) throws IOException {
        List<News> list = new ArrayList<>();
        String url = makeUrl(q, page);
        Document doc = Jsoup.connect(url).timeout(30000).header("User-Agent", "Mozilla/5.0").get();
        // Taken once, so all items of the page carry the same time.
        long timestamp = new Date().getTime();

        Elements ne = doc.getElementsByClass("news-item");
        for (Element n : ne) {
            News item = new News();
            item.baseUrl = url;
            // Each child(n) step throws IndexOutOfBoundsException when that child is missing, so
            // one differently shaped item fails the whole page.
            item.img = n.child(0).child(0).child(0).attr("src");
            // html() keeps the inner markup, unlike text() used for the date.
            item.title = n.child(1).child(2).child(0).html();
            String titleSuffix = n.child(1).child(0).html();
            // A title "A" with suffix "B" becomes "A: B".
            if (!Strings.isEmpty(titleSuffix)) item.title += ": " + titleSuffix;
            item.date = n.child(1).child(3).child(0).text();
            // absUrl resolves a relative href against the page's address, and gives an empty
            // string when it cannot.
            item.url = n.child(0).child(0).absUrl("href");
            item.timestamp = timestamp;
            list.add(item);
        }

        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.img);
        dest.writeString(this.date);
        dest.writeString(this.baseUrl);
        dest.writeString(this.url);
        dest.writeLong(this.timestamp);
    }

    public static final Creator<News> CREATOR = new Creator<News>() {
        @Override
        public News createFromParcel(Parcel in) {
            return new News(in);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };
}
