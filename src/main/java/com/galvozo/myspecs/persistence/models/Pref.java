package com.galvozo.myspecs.persistence.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One user setting kept in the local database and mirrored under /prefs/<uid>/<key>. A row with
 * synced false still has to go up.
 */
@Entity(tableName = "prefs")
public class Pref {
    @PrimaryKey @NonNull private final String key;
    private String val;
    private boolean synced;

    public Pref(@NonNull String key) {
        this.key = key;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
