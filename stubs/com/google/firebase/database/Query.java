// Stand-in for the Firebase Realtime Database query (see FirebaseDatabase): children ordered by
// key, from startAt on (inclusive), at most limitToFirst of them.
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String startAt;
    private final int limit;

    Query(FirebaseDatabase database, List<String> path, String startAt, int limit) {
        this.database = database;
        this.path = path;
        this.startAt = startAt;
        this.limit = limit;
    }

    public Query orderByKey() {
        return this;
    }

    public Query startAt(String key) {
        return new Query(database, path, key, limit);
    }

    public Query limitToFirst(int limit) {
        return new Query(database, path, startAt, limit);
    }

    /**
     * Called with the data now and again after each change there, until removed.
     */
    public void addValueEventListener(ValueEventListener listener) {
        database.listeners.put(listener, this);
        database.deliver(listener, this);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.listeners.remove(listener);
    }

    @SuppressWarnings("unchecked")
    DataSnapshot snapshot() {
        Object node = database.get(path);
        if (node instanceof TreeMap) {
            TreeMap<String, Object> children = new TreeMap<>();
            for (Map.Entry<String, Object> child : (startAt == null ? (TreeMap<String, Object>) node
                    : ((TreeMap<String, Object>) node).tailMap(startAt, true)).entrySet()) {
                if (children.size() == limit) break;
                children.put(child.getKey(), DataSnapshot.copy(child.getValue()));
            }
            node = children;
        }
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), DataSnapshot.copy(node));
    }
}
