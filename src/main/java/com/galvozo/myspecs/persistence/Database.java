/*
 * Room database holding favourites, sync tracks, prefs and cached lists, reached through the get
 * singleton. Saving or removing a favourite writes two tables in order: first the fav table for
 * the item's kind, then the tracks table keyed by type and id. isFav reads only the tracks side.
 * Saving prefs writes the prefs table first and then hands the prefs to PrefsFirebase.insertPrefs.
 * Each operation returns an RxJava Completable or Single, so the work runs only when subscribed.
 */
package com.galvozo.myspecs.persistence;

import android.content.Context;

import androidx.room.Dao;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.PrimaryKey;
import androidx.room.Query;
import androidx.room.RewriteQueriesToDropUnusedColumns;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.galvozo.myspecs.persistence.cache.Cache;
import com.galvozo.myspecs.persistence.firebase.PrefsFirebase;
import com.galvozo.myspecs.persistence.models.Pref;
import com.galvozo.myspecs.persistence.models.Track;
import com.galvozo.myspecs.ui.models.Base;
import com.galvozo.myspecs.ui.models.News;
import com.galvozo.myspecs.ui.models.Phone;
import com.galvozo.myspecs.ui.models.Review;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.Collections;
import java.util.List;

/**
 * The app's local store: favourites (newest first, in pages of 20 counted from 1), their tracks
 * for sync, the synced prefs and the list cache.
 */
@androidx.room.Database(entities = {Database.FavPhone.class, Database.FavNews.class, Database.FavReview.class,
        Cache.CachePhone.class, Cache.CacheNews.class, Cache.CacheReview.class, Track.class, Pref.class},
        version = 1, exportSchema = false)
public abstract class Database extends RoomDatabase {
    private static Database instance;

    public static synchronized Database get(Context context) {
        if (instance == null) {
            // Built from the application context, so the singleton does not hold on to whichever
            // activity asked first. The builder allows no main-thread queries, so subscribers must
            // use a background scheduler.
            instance = Room.databaseBuilder(context.getApplicationContext(), Database.class, "myspecs.db").build();
        }
        return instance;
    }

    public abstract FavDao favDao();

    public abstract TrackDao trackDao();

    public abstract PrefDao prefDao();

    public abstract Cache cache();

    /**
     * Replaces the rows of the same keys and puts the values in the "prefs_firebase" store the
     * app reads them from.
     */
    public Completable insert(List<Pref> prefs, Context context) {
        // andThen runs the PrefsFirebase write only after the Room insert completes, and skips it
        // if the insert fails.
        return prefDao().insert(prefs).andThen(Completable.fromAction(() -> PrefsFirebase.insertPrefs(prefs, context)));
    }

    public Single<List<Pref>> getNotSynced() {
        return prefDao().getNotSynced();
    }

    public Single<Boolean> isFav(Base item) {
        // The key is rebuilt from type and id, and as the primary key it matches at most one row,
        // so the count is 0 or 1.
        return trackDao().count(Track.fromBase(item).trackKey).map(count -> count > 0);
    }

    /**
     * Saves the item as a favourite with a track still to sync, or removes both.
     */
    public Completable setFav(Base item, boolean fav) {
        Track track = Track.fromBase(item);
        if (!fav) {
            // The type set by fromBase picks the table: 0 is phone, 1 is news, anything else is
            // review. Rows are matched by url, and the track by its key.
            Completable delete = track.type == 0 ? favDao().deletePhone(track.url)
                    : track.type == 1 ? favDao().deleteNews(track.url) : favDao().deleteReview(track.url);
            return delete.andThen(trackDao().delete(track.trackKey));
        }
        Completable insert = track.type == 0 ? favDao().insertPhones(Collections.singletonList((Phone) item))
                : track.type == 1 ? favDao().insertNews(Collections.singletonList((News) item))
                : favDao().insertReviews(Collections.singletonList((Review) item));
        // The casts follow the instanceof choice made in fromBase, and the track is written only
        // after the item row succeeds.
        return insert.andThen(trackDao().insert(Collections.singletonList(track)));
    }

    // rowId is generated on insert. Because the unique url index with REPLACE deletes the old row
    // first, saving an item again gives it a new, higher rowId and moves it to the top of the
    // newest-first pages.
    @Entity(tableName = "fav_phones", indices = @Index(value = "url", unique = true))
    public static class FavPhone extends Phone {
        @PrimaryKey(autoGenerate = true) public long rowId;
    }

    @Entity(tableName = "fav_news", indices = @Index(value = "url", unique = true))
    public static class FavNews extends News {
        @PrimaryKey(autoGenerate = true) public long rowId;
    }

    @Entity(tableName = "fav_reviews", indices = @Index(value = "url", unique = true))
    public static class FavReview extends Review {
        @PrimaryKey(autoGenerate = true) public long rowId;
    }

    // The rewrite lets SELECT * return only the columns Phone, News and Review need, leaving out
    // rowId.
    @Dao
    @RewriteQueriesToDropUnusedColumns
    public interface FavDao {
        @Insert(entity = FavPhone.class, onConflict = OnConflictStrategy.REPLACE)
        Completable insertPhones(List<Phone> phones);

        @Insert(entity = FavNews.class, onConflict = OnConflictStrategy.REPLACE)
        Completable insertNews(List<News> news);

        @Insert(entity = FavReview.class, onConflict = OnConflictStrategy.REPLACE)
        Completable insertReviews(List<Review> reviews);

        /**
         * Page 1 gives OFFSET 0, and page 3 gives OFFSET 40, rows 41 to 60 counted newest first.
         */
        @Query("SELECT * FROM fav_phones ORDER BY rowId DESC LIMIT 20 OFFSET (:page - 1) * 20")
        Single<List<Phone>> getPhones(int page);

        /**
         * The search is a substring LIKE on title, and an empty q becomes '%%', which matches
         * every non-null title.
         */
        @Query("SELECT * FROM fav_phones WHERE title LIKE '%' || :q || '%' ORDER BY rowId DESC LIMIT 20 OFFSET (:page - 1) * 20")
        Single<List<Phone>> getPhonesSearch(int page, String q);

        @Query("SELECT * FROM fav_news ORDER BY rowId DESC LIMIT 20 OFFSET (:page - 1) * 20")
        Single<List<News>> getNews(int page);

        @Query("SELECT * FROM fav_news WHERE title LIKE '%' || :q || '%' ORDER BY rowId DESC LIMIT 20 OFFSET (:page - 1) * 20")
        Single<List<News>> getNewsSearch(int page, String q);

        @Query("SELECT * FROM fav_reviews ORDER BY rowId DESC LIMIT 20 OFFSET (:page - 1) * 20")
        Single<List<Review>> getReviews(int page);

        @Query("SELECT * FROM fav_reviews WHERE title LIKE '%' || :q || '%' ORDER BY rowId DESC LIMIT 20 OFFSET (:page - 1) * 20")
        Single<List<Review>> getReviewsSearch(int page, String q);

        @Query("DELETE FROM fav_phones WHERE url = :url")
        Completable deletePhone(String url);

        @Query("DELETE FROM fav_news WHERE url = :url")
        Completable deleteNews(String url);

        @Query("DELETE FROM fav_reviews WHERE url = :url")
        Completable deleteReview(String url);
    }

    @Dao
    public interface TrackDao {
        /**
         * IGNORE keeps an existing row with the same trackKey, where insert below overwrites it.
         */
        @Insert(onConflict = OnConflictStrategy.IGNORE)
        Completable insertIgnore(List<Track> tracks);

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        Completable insert(List<Track> tracks);

        /**
         * Booleans are stored as integers, so synced = 0 picks the rows still to upload.
         */
        @Query("SELECT * FROM tracks WHERE synced = 0")
        Single<List<Track>> getNotSynced();

        @Query("SELECT COUNT(*) FROM tracks WHERE trackKey = :trackKey")
        Single<Integer> count(String trackKey);

        @Query("DELETE FROM tracks WHERE trackKey = :trackKey")
        Completable delete(String trackKey);
    }

    @Dao
    public interface PrefDao {
        /**
         * The key is the primary key, so REPLACE overwrites a setting's earlier value.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        Completable insert(List<Pref> prefs);

        @Query("SELECT * FROM prefs WHERE synced = 0")
        Single<List<Pref>> getNotSynced();
    }
}
