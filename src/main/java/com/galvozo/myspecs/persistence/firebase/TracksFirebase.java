/*
 * Keeps a signed-in user's tracks matched between the local track table and the Firebase Realtime
 * Database node /users/<uid>. A fetch reads that node in key-ordered pages of 20 and turns each
 * child map into a Track. It stores the page with insertIgnore, copies phone, news and review
 * tracks through favDao, and records the page's start key under "tracks_fetched" so an interrupted
 * fetch resumes there. A short page ends the fetch with the "::fetched" marker; sync() then
 * uploads the tracks returned by getNotSynced, using Track.toMap, and saves them again as synced.
 * Atomic flags let one fetch chain and one sync pass run at a time, with a single queued follow-up
 * pass.
 */
package com.galvozo.myspecs.persistence.firebase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.galvozo.macros.Strings;
import com.galvozo.myspecs.persistence.Database;
import com.galvozo.myspecs.persistence.models.Track;
import com.galvozo.myspecs.ui.activities.BaseActivity;
import com.galvozo.myspecs.ui.models.News;
import com.galvozo.myspecs.ui.models.Phone;
import com.galvozo.myspecs.ui.models.Review;
import com.galvozo.utils.Constants;
import com.galvozo.utils.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

public class TracksFirebase {

    @NonNull private final FirebaseAuth mAuth;
    @NonNull private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Set while a paged fetch chain is running and cleared when it completes, is cancelled, lacks
     * a user id or fails to insert. While it is set, the public fetchFromFirebase() declines to
     * start another chain.
     */
    private final AtomicBoolean fetching = new AtomicBoolean(false);
    /**
     * Marks a sync pass in progress, from reading unsynced tracks until they are stored again as
     * synced.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Collects sync() calls made during a pass; however many arrive, they yield one extra pass
     * when the current pass ends.
     */
    private final AtomicBoolean syncingWhileSyncing = new AtomicBoolean(false);

    @NonNull private final BaseActivity activity;

    public TracksFirebase(@NonNull BaseActivity activity, @NonNull FirebaseAuth mAuth) {
        this.activity = activity;
        this.mAuth = mAuth;
    }

    /**
     * Without the stored page key, the next fetch restarts from the first page, and sync() will
     * not upload until that fetch writes "::fetched" again.
     */
    public void reset() {
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit()
                .remove("tracks_fetched")
                .apply();
    }

    /**
     * Handles one fetched page; once its inserts succeed, it asks for the page starting at
     * firebaseKey. An empty page always carries "::fetched", since zero is short of 20, so it goes
     * straight to the finishing branch.
     */
    private void insertFromFirebase(@NonNull List<Track> tracks, @Nullable String firebaseKey) {
        if (tracks.isEmpty()) {
            fetchFromFirebase(firebaseKey);
        } else {
            compositeDisposable.add(Database.get(activity).trackDao().insertIgnore(tracks)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        Logger.e("Inserted %s tracks.", tracks.size());
                        // Each page is split by track type and converted with Track.fromTrack; a
                        // type other than 0, 1 or 2 is stored in the track table only.
                        List<Phone> phones = new ArrayList<>();
                        List<News> news = new ArrayList<>();
                        List<Review> reviews = new ArrayList<>();
                        // Track types: 0 = phone, 1 = news, 2 = review
                        for (Track track : tracks) {
                            if (track.getType() == 0) {
                                phones.add((Phone) Track.fromTrack(track));
                            } else if (track.getType() == 1) {
                                news.add((News) Track.fromTrack(track));
                            } else if (track.getType() == 2) {
                                reviews.add((Review) Track.fromTrack(track));
                            }
                        }
                        // andThen runs the three inserts one after another, phones, then news,
                        // then reviews. An empty list still takes part in the chain.
                        compositeDisposable.add(Database.get(activity).favDao().insertPhones(phones)
                                .andThen(Database.get(activity).favDao().insertNews(news))
                                .andThen(Database.get(activity).favDao().insertReviews(reviews))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(() -> {
                                    // The next page is requested only after the library event is
                                    // posted and all three inserts have succeeded.
                                    EventBus.getDefault().post(new Constants.LibraryChangedEvent());
                                    fetchFromFirebase(firebaseKey);
                                }, throwable -> fetching.set(false)));
                    }, throwable -> {
                        // The page key stays where it was, so the next fetch reloads the page
                        // whose insert failed.
                        fetching.set(false);
                        Logger.e(throwable, "Error inserting %s tracks from firebase.", tracks.size());
                    }));
        }
    }

    /**
     * Only a stored "::fetched" marker yields true, which lets sync() go on to upload. Both a
     * running fetch and a newly started one yield false, and the new fetch calls sync() itself
     * when it ends.
     */
    public boolean fetchFromFirebase() {
        if (fetching.get()) {
            return false;
        } else {
            String firebaseKey = PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString("tracks_fetched", null);
            if (firebaseKey != null && firebaseKey.equals("::fetched")) {
                Logger.e("Firebase has been fetched already.");
                return true;
            }
            // Raised before the first query, so a repeat call made while the first page is still
            // loading is rejected.
            fetching.set(true);
            fetchFromFirebase(firebaseKey);
            return false;
        }
    }

    private void fetchFromFirebase(@Nullable String firebaseKey) {
        String userId = mAuth.getUid();
        if (Strings.isEmpty(userId)) {
            fetching.set(false);
            Logger.e("UserId not available. Cannot fetch.");
        } else {
            // The key of the page about to be read is saved first, so a fetch cut off mid-way
            // restarts at that page. The first page, with no key, leaves the stored value
            // unchanged.
            if (!Strings.isEmpty(firebaseKey)) {
                PreferenceManager.getDefaultSharedPreferences(activity)
                        .edit()
                        .putString("tracks_fetched", firebaseKey)
                        .apply();
            }
            if ("::fetched".equals(firebaseKey)) {
                Logger.e("Firebase fetch complete.");
                // Cleared before sync() runs; otherwise sync's call to fetchFromFirebase() would
                // return false and stop it. apply() has already put "::fetched" into the in-memory
                // preferences, so that call returns true.
                fetching.set(false);
                EventBus.getDefault().post(new Constants.SyncFinishedEvent());
                sync();
            } else {
                DatabaseReference tracksReference = FirebaseDatabase.getInstance()
                        .getReference("/users/" + userId + "/");
                Query query;
                if (Strings.isEmpty(firebaseKey)) {
                    query = tracksReference.orderByKey().limitToFirst(20);
                } else {
                    // startAt includes its own key, so each page after the first repeats the
                    // previous page's last entry. For 45 children the pages are 1-20, 20-39 and
                    // 39-45, and the third page, with 7 children, finishes the fetch.
                    query = tracksReference
                            .orderByKey()
                            .startAt(firebaseKey)
                            .limitToFirst(20);
                }
                Query pageQuery = query;

                query.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Detaching on the first callback makes this a single read; staying
                        // attached would rerun the page on every later change under /users/<uid>.
                        pageQuery.removeEventListener(this);
                        long childrenCount = dataSnapshot.getChildrenCount();
                        List<Track> tracks = new ArrayList<>((int) childrenCount);
                        String newFirebaseKey = null;
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            // Each child value is cast to a map and passed to Track.fromMap, so a
                            // child whose value is not a map fails at this cast.
                            Track track = Track.fromMap((Map<String, Object>) ds.getValue());
                            tracks.add(track);
                            // The cursor for the next page is the track key of the last track in
                            // the page, taken from getTrackKey rather than from ds.getKey().
                            newFirebaseKey = track.getTrackKey();
                        }
                        // A short page means there is nothing left to fetch
                        insertFromFirebase(tracks, childrenCount == 20 ? newFirebaseKey : "::fetched");
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // The flag is dropped so a later call can try again from the saved page
                        // key.
                        fetching.set(false);
                        Logger.e("Fetch cancelled.");
                    }
                });
            }
        }
    }

    /**
     * Uploads tracks only once a full fetch has finished. It returns at once with no signed-in
     * user, or when fetchFromFirebase() reports a fetch is running or was just started; that fetch
     * calls sync() again when it completes.
     */
    public void sync() {
        if (Strings.isEmpty(mAuth.getUid())) {
            return;
        }
        if (!fetchFromFirebase()) {
            return;
        }

        if (syncing.get()) {
            // During a running pass this call just asks for one more pass afterwards.
            syncingWhileSyncing.set(true);
        } else {
            syncing.set(true);
            Logger.e("Starting sync");
            compositeDisposable.add(Database.get(activity).trackDao().getNotSynced()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((tracks, throwable) -> {
                        if (throwable != null) {
                            Logger.e(throwable, "Error retrieving not synced tracks.");
                            syncing.set(false);
                            // getAndSet reads and clears the request in one step, so one queued
                            // request leads to exactly one new pass.
                            if (syncingWhileSyncing.getAndSet(false)) sync();
                        } else if (tracks.isEmpty()) {
                            Logger.e("All tracks already synced.");
                            syncing.set(false);
                            if (syncingWhileSyncing.getAndSet(false)) sync();
                        } else {
                            String userId = mAuth.getUid();
                            if (Strings.isEmpty(userId)) {
                                Logger.e("UserId not available. Cannot sync.");
                                syncing.set(false);
                            } else {
                                // Keys are root-relative paths, so updateChildren writes all
                                // tracks in one multi-path update. For user u, tracks k1 and k2 go
                                // to "/users/u/k1" and "/users/u/k2", each with the map from
                                // toMap.
                                Map<String, Object> tracksMap = new HashMap<>(tracks.size());
                                for (Track track : tracks) {
                                    tracksMap.put("/users/" + userId + "/" + track.getTrackKey(), track.toMap());
                                }
                                FirebaseDatabase.getInstance()
                                        .getReference()
                                        .updateChildren(tracksMap, (databaseError, databaseReference) -> {
                                            // If the server rejects the write, no local track is
                                            // changed. The pass ends, and any queued pass starts.
                                            if (databaseError != null) {
                                                Logger.e(databaseError.toException(), "Error writing tracks to firebase.");
                                                syncing.set(false);
                                                if (syncingWhileSyncing.getAndSet(false)) sync();
                                            } else {
                                                // Marked synced only after the server accepted the
                                                // batch, then written back with trackDao().insert so
                                                // the local rows carry the new flag.
                                                for (Track track : tracks) {
                                                    track.setSynced(true);
                                                }
                                                compositeDisposable.add(Database.get(activity).trackDao().insert(tracks)
                                                        .subscribeOn(Schedulers.io())
                                                        .observeOn(AndroidSchedulers.mainThread())
                                                        .subscribe(() -> {
                                                            Logger.e("Sync finished.");
                                                            syncing.set(false);
                                                            EventBus.getDefault().post(new Constants.SyncFinishedEvent());
                                                            // The remembered follow-up pass starts here, as
                                                            // after an empty pass, a failed read or a
                                                            // rejected write.
                                                            if (syncingWhileSyncing.get()) {
                                                                syncingWhileSyncing.set(false);
                                                                sync();
                                                            }
                                                        }, throwable2 -> {
                                                            // Ends the pass so that a later sync() call can
                                                            // begin a new one.
                                                            syncing.set(false);
                                                            Logger.e(throwable2,
                                                                    "Error updating synced to true for %s tracks.",
                                                                    tracks.size());
                                                        }));
                                            }
                                        });
                            }
                        }
                    }));
        }
    }
}
