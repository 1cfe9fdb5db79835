// Stand-in for the Firebase Realtime Database (not served by Maven Central): one tree of nested
// maps held in this process, read through queries and written through updateChildren. Listeners
// and completions are called on the main thread, as the real client does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    final TreeMap<String, Object> root = new TreeMap<>();
    final Map<ValueEventListener, Query> listeners = new LinkedHashMap<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return getReference("/");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>(Arrays.asList(path.split("/")));
        segments.removeIf(String::isEmpty);
        return segments;
    }

    /**
     * The node at the path: a TreeMap, a value, or null.
     */
    synchronized Object get(List<String> path) {
        Object node = root;
        for (String segment : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    /**
     * A map value becomes a subtree of its own; null removes the node.
     */
    @SuppressWarnings("unchecked")
    synchronized void set(List<String> path, Object value) {
        TreeMap<String, Object> parent = root;
        for (String segment : path.subList(0, path.size() - 1)) {
            Object child = parent.get(segment);
            if (!(child instanceof TreeMap)) {
                child = new TreeMap<String, Object>();
                parent.put(segment, child);
            }
            parent = (TreeMap<String, Object>) child;
        }
        String key = path.get(path.size() - 1);
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>();
            parent.put(key, node);
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                List<String> childPath = new ArrayList<>(path);
                childPath.add(entry.getKey());
                set(childPath, entry.getValue());
            }
        } else if (value == null) {
            parent.remove(key);
        } else {
            parent.put(key, value);
        }
    }

    /**
     * Tells every listener whose place is at, above or below a written path.
     */
    void changed(Collection<List<String>> paths) {
        for (Map.Entry<ValueEventListener, Query> entry : new ArrayList<>(listeners.entrySet())) {
            List<String> at = entry.getValue().path;
            for (List<String> path : paths) {
                int common = Math.min(at.size(), path.size());
                if (at.subList(0, common).equals(path.subList(0, common))) {
                    deliver(entry.getKey(), entry.getValue());
                    break;
                }
            }
        }
    }

    void deliver(ValueEventListener listener, Query query) {
        post(() -> {
            if (listeners.get(listener) == query) {
                listener.onDataChange(query.snapshot());
            }
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
