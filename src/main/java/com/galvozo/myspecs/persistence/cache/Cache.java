/*
 * Room DAO over three cache tables, one per list kind, where each row remembers the list address
 * it came from. Reads return one list's rows in insertion order. Inserts replace a row with the
 * same list address and item url. The delete helpers loop over a list and remove each item from
 * its own list address.
 */
package com.galvozo.myspecs.persistence.cache;

import android.content.Context;

import androidx.room.Dao;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.PrimaryKey;
import androidx.room.Query;
import androidx.room.RewriteQueriesToDropUnusedColumns;

import com.galvozo.myspecs.persistence.Database;
import com.galvozo.myspecs.ui.models.News;
import com.galvozo.myspecs.ui.models.Phone;
import com.galvozo.myspecs.ui.models.Review;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

/**
 * The lists last loaded from the site, kept under the address they came from (baseUrl), so a list
 * shows at once before the site answers.
 */
@Dao
@RewriteQueriesToDropUnusedColumns
public abstract class Cache {

    public static Cache getInstance(Context context) {
        // Goes through Database.get, so every caller shares one Room instance.
        return Database.get(context).cache();
    }

    /**
     * ORDER BY rowId returns the rows in the order they were inserted.
     */
    @Query("SELECT * FROM cache_phones WHERE baseUrl = :url ORDER BY rowId")
    public abstract Single<List<Phone>> getPhonesByUrl(String url);

    @Query("SELECT * FROM cache_news WHERE baseUrl = :url ORDER BY rowId")
    public abstract Single<List<News>> getNewsByUrl(String url);

    @Query("SELECT * FROM cache_reviews WHERE baseUrl = :url ORDER BY rowId")
    public abstract Single<List<Review>> getReviewsByUrl(String url);

    /**
     * On a clash with the same baseUrl and url, REPLACE deletes the old row and inserts a new one
     * with a fresh rowId, so the item moves to the end of its list.
     */
    @Insert(entity = CachePhone.class, onConflict = OnConflictStrategy.REPLACE)
    public abstract Completable insertPhones(List<Phone> phones);

    @Insert(entity = CacheNews.class, onConflict = OnConflictStrategy.REPLACE)
    public abstract Completable insertNews(List<News> news);

    @Insert(entity = CacheReview.class, onConflict = OnConflictStrategy.REPLACE)
    public abstract Completable insertReviews(List<Review> reviews);

    public Completable deletePhones(List<Phone> phones) {
        // fromAction runs the loop only on subscription and on the subscribing thread. The delete
        // queries are synchronous, so that thread must not be the main one.
        return Completable.fromAction(() -> {
            for (Phone phone : phones) deletePhone(phone.baseUrl, phone.url);
        });
    }

    public Completable deleteNews(List<News> news) {
        return Completable.fromAction(() -> {
            for (News item : news) deleteNews(item.getBaseUrl(), item.url);
        });
    }

    public Completable deleteReviews(List<Review> reviews) {
        return Completable.fromAction(() -> {
            for (Review review : reviews) deleteReview(review.getBaseUrl(), review.url);
        });
    }

    /**
     * Both columns are matched, so an item cached under several lists is removed only from the one
     * given.
     */
    @Query("DELETE FROM cache_phones WHERE baseUrl = :baseUrl AND url = :url")
    abstract void deletePhone(String baseUrl, String url);

    @Query("DELETE FROM cache_news WHERE baseUrl = :baseUrl AND url = :url")
    abstract void deleteNews(String baseUrl, String url);

    @Query("DELETE FROM cache_reviews WHERE baseUrl = :baseUrl AND url = :url")
    abstract void deleteReview(String baseUrl, String url);

    /**
     * The unique pair lets one item appear under several list addresses, but only once under each.
     */
    @Entity(tableName = "cache_phones", indices = @Index(value = {"baseUrl", "url"}, unique = true))
    public static class CachePhone extends Phone {
        @PrimaryKey(autoGenerate = true) public long rowId;
    }

    @Entity(tableName = "cache_news", indices = @Index(value = {"baseUrl", "url"}, unique = true))
    public static class CacheNews extends News {
        @PrimaryKey(autoGenerate = true) public long rowId;
    }

    @Entity(tableName = "cache_reviews", indices = @Index(value = {"baseUrl", "url"}, unique = true))
    public static class CacheReview extends Review {
        @PrimaryKey(autoGenerate = true) public long rowId;
    }
}
