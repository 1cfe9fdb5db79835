// Stand-in for the Firebase Realtime Database reference (see FirebaseDatabase): a place in the
// tree, written through updateChildren.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, Integer.MAX_VALUE);
    }

    /**
     * Each key is a path below this place. All are written, or none when a key holds a character
     * the real database refuses (. # $ [ ]).
     */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            if (entry.getKey().matches(".*[.#$\\[\\]].*")) {
                FirebaseDatabase.post(() -> listener.onComplete(new DatabaseError("Invalid key: " + entry.getKey()), this));
                return;
            }
            List<String> childPath = new ArrayList<>(path);
            childPath.addAll(FirebaseDatabase.split(entry.getKey()));
            writes.put(childPath, entry.getValue());
        }
        writes.forEach(database::set);
        database.changed(writes.keySet());
        FirebaseDatabase.post(() -> listener.onComplete(null, this));
    }
}
