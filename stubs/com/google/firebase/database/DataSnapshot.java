// Stand-in for the Firebase Realtime Database snapshot (see FirebaseDatabase): a copy of one node
// as it was when read; a node with children gives them as a map, ordered by key.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> map = new TreeMap<>();
        ((Map<?, ?>) node).forEach((key, child) -> map.put((String) key, copy(child)));
        return map;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((key, child) -> children.add(new DataSnapshot((String) key, child)));
        }
        return children;
    }
}
