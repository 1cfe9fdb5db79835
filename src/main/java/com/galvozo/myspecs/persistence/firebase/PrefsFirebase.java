/*
 * Keeps a signed-in user's preferences matched between local storage and the Firebase Realtime
 * Database node /prefs/<uid>. A fetch reads that node in key-ordered pages of 20 and stores each
 * page through Database and in the "prefs_firebase" SharedPreferences file. It records each page's
 * start key under "prefs_fetched" in the default preferences, so an interrupted fetch resumes
 * where it stopped. When a short page ends the fetch, the marker becomes "::fetched" and sync()
 * runs; it pushes the prefs Database returns from getNotSynced in one multi-path update, then
 * stores them again as synced. Atomic flags keep one fetch chain and one sync pass running per
 * instance, with one queued follow-up pass.
 */
package com.galvozo.myspecs.persistence.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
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
import com.galvozo.myspecs.persistence.models.Pref;
import com.galvozo.myspecs.ui.activities.BaseActivity;
import com.galvozo.utils.Constants;
import com.galvozo.utils.Logger;
import com.galvozo.utils.PreferenceUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

public class PrefsFirebase {

    @NonNull private final FirebaseAuth mAuth;
    @NonNull private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * True from the moment the public fetchFromFirebase() starts a paged fetch until the chain
     * ends. The chain ends on completion, cancellation, a missing user id or a failed insert.
     * While it is set, the public method returns false without starting another chain.
     */
    private final AtomicBoolean fetching = new AtomicBoolean(false);
    /**
     * Set for the length of one sync pass, from reading the unsynced prefs to storing them again
     * as synced.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Records that sync() was called during a running pass; any number of such calls fold into a
     * single extra pass once the current one ends.
     */
    private final AtomicBoolean syncingWhileSyncing = new AtomicBoolean(false);

    @NonNull private final BaseActivity activity;

    public PrefsFirebase(@NonNull BaseActivity activity, @NonNull FirebaseAuth mAuth) {
        this.activity = activity;
        this.mAuth = mAuth;
    }

    /**
     * Dropping the stored page key makes the next fetchFromFirebase() start again from the first
     * page. Since sync() pushes only once that key reads "::fetched", pushes also wait for the
     * fresh fetch to finish.
     */
    public void reset() {
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit()
                .remove("prefs_fetched")
                .apply();
    }

    /**
     * Continues the page chain once a page is in Database: it mirrors the page into
     * SharedPreferences, then requests the page starting at firebaseKey, or finishes when the key
     * is "::fetched".
     */
    private void insertPrefs(@NonNull List<Pref> prefs, @Nullable String firebaseKey) {
        insertPrefs(prefs, activity);
        fetchFromFirebase(firebaseKey);
    }

    /**
     * A key repeated in the list keeps the value of its last occurrence. apply() makes the values
     * visible in memory at once and writes them to disk in the background. An empty list still
     * applies an empty edit.
     */
    public static void insertPrefs(@NonNull List<Pref> prefs, @NonNull Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("prefs_firebase", Context.MODE_PRIVATE)
                .edit();
        for (Pref pref : prefs) {
            editor.putString(pref.getKey(), pref.getVal());
        }
        editor.apply();
        Logger.e("Inserted %s prefs.", prefs.size());
    }

    /**
     * A page with zero children is shorter than 20, so firebaseKey is "::fetched" here; skipping
     * the insert lets the fetch finish directly.
     */
    private void insertFromFirebase(@NonNull List<Pref> prefs, @Nullable String firebaseKey) {
        if (prefs.isEmpty()) {
            fetchFromFirebase(firebaseKey);
        } else {
            compositeDisposable.add(Database.get(activity).insert(prefs, activity)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        Logger.e("Inserted %s prefs.", prefs.size());
                        insertPrefs(prefs, firebaseKey);
                    }, throwable -> {
                        // The stored page key is left alone, so a later fetch resumes from the
                        // page whose insert failed.
                        fetching.set(false);
                        Logger.e(throwable, "Error inserting %s prefs from firebase.", prefs.size());
                    }));
        }
    }

    /**
     * Returns true only when the stored marker already reads "::fetched", which is the condition
     * sync() waits for. It returns false both while a fetch is running and when this call has just
     * started one; that fetch calls sync() itself when it completes.
     */
    public boolean fetchFromFirebase() {
        if (fetching.get()) {
            return false;
        } else {
            String firebaseKey = PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString("prefs_fetched", null);
            if (firebaseKey != null && firebaseKey.equals("::fetched")) {
                Logger.e("Firebase has been fetched already.");
                return true;
            }
            // Set before the first query goes out, so a second call that arrives before the first
            // page answers is turned away.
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
            // Saving each page's start key before querying it lets a restarted fetch resume at the
            // same page. A null or empty key on the first page leaves any stored value as it is.
            if (!Strings.isEmpty(firebaseKey)) {
                PreferenceManager.getDefaultSharedPreferences(activity)
                        .edit()
                        .putString("prefs_fetched", firebaseKey)
                        .apply();
            }
            // fetching is cleared before sync() so that sync's own call to fetchFromFirebase() is
            // not turned away. That call also sees the "::fetched" marker written just above,
            // because apply() updates the in-memory preferences at once.
            if ("::fetched".equals(firebaseKey)) {
                Logger.e("Firebase fetch complete.");
                fetching.set(false);
                // Applies the night mode from PreferenceUtils once every fetched page has been
                // stored.
                AppCompatDelegate.setDefaultNightMode(PreferenceUtils.getInstance(activity).getNightMode());
                EventBus.getDefault().post(new Constants.SyncFinishedEvent());
                sync();
            } else {
                DatabaseReference prefsReference = FirebaseDatabase.getInstance()
                        .getReference("/prefs/" + userId + "/");
                Query query;
                if (Strings.isEmpty(firebaseKey)) {
                    // With no stored key the fetch starts at the first child in key order.
                    query = prefsReference.orderByKey().limitToFirst(20);
                } else {
                    // startAt is inclusive, so each later page begins with the last entry of the
                    // one before. With 45 children the pages hold keys 1-20, 20-39 and 39-45, and
                    // the 7-child last page ends the fetch.
                    query = prefsReference
                            .orderByKey()
                            .startAt(firebaseKey)
                            .limitToFirst(20);
                }
                Query pageQuery = query;

                query.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Removing the listener on its first callback turns it into a one-shot
                        // read; left attached, every later change under the node would rerun this
                        // page.
                        pageQuery.removeEventListener(this);
                        long childrenCount = dataSnapshot.getChildrenCount();
                        // limitToFirst keeps the count at 20 or below, so the int cast keeps its
                        // value.
                        List<Pref> prefs = new ArrayList<>((int) childrenCount);
                        String newFirebaseKey = null;
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            Pref pref = new Pref(ds.getKey());
                            // String.valueOf stores every value as text: a number or boolean
                            // becomes its string form, and a null value becomes "null".
                            pref.setVal(String.valueOf(ds.getValue()));
                            // Flagged as synced because the value came from the server.
                            pref.setSynced(true);
                            prefs.add(pref);
                            // After the loop this holds the last key in key order, which is where
                            // the next page starts.
                            newFirebaseKey = pref.getKey();
                        }
                        // A short page means there is nothing left to fetch
                        insertFromFirebase(prefs, childrenCount == 20 ? newFirebaseKey : "::fetched");
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // Clears the flag so a later call can retry; the stored page key lets that
                        // retry resume from this page.
                        fetching.set(false);
                        Logger.e("Fetch cancelled.");
                    }
                });
            }
        }
    }

    /**
     * Pushes local prefs only after a complete fetch. With no signed-in user it does nothing. If
     * fetchFromFirebase() returns false, a fetch is running or has just been started, and that
     * fetch calls sync() again when it completes.
     */
    public void sync() {
        if (Strings.isEmpty(mAuth.getUid())) {
            return;
        }
        if (!fetchFromFirebase()) {
            return;
        }

        if (syncing.get()) {
            // A call during a running pass only leaves a note that one more pass is wanted.
            syncingWhileSyncing.set(true);
        } else {
            syncing.set(true);
            Logger.e("Starting sync");
            compositeDisposable.add(Database.get(activity).getNotSynced()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((prefs, throwable) -> {
                        if (throwable != null) {
                            Logger.e(throwable, "Error retrieving not synced prefs.");
                            syncing.set(false);
                            // The follow-up flag is read and cleared in one step, so a queued
                            // request starts exactly one new pass.
                            if (syncingWhileSyncing.getAndSet(false)) sync();
                        } else if (prefs.isEmpty()) {
                            Logger.e("All prefs already synced.");
                            syncing.set(false);
                            if (syncingWhileSyncing.getAndSet(false)) sync();
                        } else {
                            String userId = mAuth.getUid();
                            if (Strings.isEmpty(userId)) {
                                Logger.e("UserId not available. Cannot sync.");
                                syncing.set(false);
                            } else {
                                // Keys are full paths from the database root, so one
                                // updateChildren call writes every pref as a multi-path update.
                                // For user u with keys a and b, the map holds "/prefs/u/a" and
                                // "/prefs/u/b".
                                Map<String, Object> prefsMap = new HashMap<>(prefs.size());
                                for (Pref pref : prefs) {
                                    prefsMap.put("/prefs/" + userId + "/" + pref.getKey(), pref.getVal());
                                }
                                FirebaseDatabase.getInstance()
                                        .getReference()
                                        .updateChildren(prefsMap, (databaseError, databaseReference) -> {
                                            // On a rejected write the local prefs keep their
                                            // flags. The pass is released, and a queued pass runs
                                            // if one was requested.
                                            if (databaseError != null) {
                                                Logger.e(databaseError.toException(), "Error writing prefs to firebase.");
                                                syncing.set(false);
                                                if (syncingWhileSyncing.getAndSet(false)) sync();
                                            } else {
                                                // Flags are set only after the server accepted the
                                                // write. The prefs are then saved again through
                                                // Database.insert, so the local copies record that
                                                // they are synced.
                                                for (Pref pref : prefs) {
                                                    pref.setSynced(true);
                                                }
                                                compositeDisposable.add(Database.get(activity).insert(prefs, activity)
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
                                                            // Releases the pass so that later sync() calls can
                                                            // start a new one.
                                                            syncing.set(false);
                                                            Logger.e(throwable2,
                                                                    "Error updating synced to true for %s prefs.",
                                                                    prefs.size());
                                                        }));
                                            }
                                        });
                            }
                        }
                    }));
        }
    }
}
