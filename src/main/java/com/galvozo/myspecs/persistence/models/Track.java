package com.galvozo.myspecs.persistence.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.galvozo.myspecs.ui.models.Base;
import com.galvozo.myspecs.ui.models.News;
import com.galvozo.myspecs.ui.models.Phone;
import com.galvozo.myspecs.ui.models.Review;

import java.util.HashMap;
import java.util.Map;

/**
 * A favourite as it travels to and from /users/<uid>/<trackKey>. Types: 0 = phone, 1 = news,
 * 2 = review. A row with synced false still has to go up.
 */
@Entity(tableName = "tracks")
public class Track {
    @PrimaryKey @NonNull public final String trackKey;
    public int type;
    public int id;
    public String title;
    public String img;
    public String url;
    public String baseUrl;
    public String extras;
    public String date;
    public long timestamp;
    public boolean synced;

    public Track(@NonNull String trackKey) {
        this.trackKey = trackKey;
    }

    @NonNull
    public String getTrackKey() {
        return trackKey;
    }

    public int getType() {
        return type;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    /**
     * The key is made of the type and the item's id, so the same item saved twice, here or on
     * another device, stays one track.
     */
    public static Track fromBase(Base item) {
        int type = item instanceof Phone ? 0 : item instanceof News ? 1 : 2;
        Track track = new Track(type + "_" + item.getId());
        track.type = type;
        track.id = item.getId();
        track.title = item.getTitle();
        if (item instanceof Phone) {
            Phone phone = (Phone) item;
            track.img = phone.img;
            track.url = phone.url;
            track.baseUrl = phone.baseUrl;
            track.extras = phone.extras;
            track.timestamp = phone.timestamp;
        } else if (item instanceof News) {
            News news = (News) item;
            track.img = news.img;
            track.url = news.url;
            track.baseUrl = news.getBaseUrl();
            track.date = news.date;
            track.timestamp = news.getTimestamp();
        } else {
            Review review = (Review) item;
            track.img = review.img;
            track.url = review.url;
            track.baseUrl = review.getBaseUrl();
            track.date = review.date;
            track.timestamp = review.getTimestamp();
        }
        return track;
    }

    public static Base fromTrack(Track track) {
        if (track.type == 0) {
            return new Phone(track.id, track.img, track.title, track.baseUrl, track.url, track.extras, track.timestamp);
        } else if (track.type == 1) {
            return new News(track.title, track.img, track.date, track.baseUrl, track.url, track.timestamp);
        }
        return new Review(track.title, track.img, track.date, track.baseUrl, track.url, track.timestamp);
    }

    /**
     * Every field but synced. The key goes too, so fromMap gives the same track back.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("trackKey", trackKey);
        map.put("type", type);
        map.put("id", id);
        map.put("title", title);
        map.put("img", img);
        map.put("url", url);
        map.put("baseUrl", baseUrl);
        map.put("extras", extras);
        map.put("date", date);
        map.put("timestamp", timestamp);
        return map;
    }

    /**
     * Numbers may come back as any Number (the server keeps them as Long). A track read from the
     * server is already there, so it is synced.
     */
    public static Track fromMap(Map<String, Object> map) {
        Track track = new Track((String) map.get("trackKey"));
        track.type = ((Number) map.get("type")).intValue();
        track.id = ((Number) map.get("id")).intValue();
        track.title = (String) map.get("title");
        track.img = (String) map.get("img");
        track.url = (String) map.get("url");
        track.baseUrl = (String) map.get("baseUrl");
        track.extras = (String) map.get("extras");
        track.date = (String) map.get("date");
        track.timestamp = ((Number) map.get("timestamp")).longValue();
        track.synced = true;
        return track;
    }
}
