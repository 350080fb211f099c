/*
 * Stands in for the Firebase SDK's snapshot: a copy of one node of the local tree, taken as it is
 * delivered.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String mKey;
    private final Object mValue;

    DataSnapshot(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    // The node's key, null for the root.
    public String getKey() {
        return mKey;
    }

    // String, Long, Double, Boolean, or a map of the children; null where nothing is stored.
    public Object getValue() {
        return mValue;
    }

    // The value as the type: numbers are converted for int and long, the rest is given as stored.
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        if (mValue instanceof Number && (type == int.class || type == Integer.class)) {
            return (T) Integer.valueOf(((Number) mValue).intValue());
        }
        if (mValue instanceof Number && (type == long.class || type == Long.class)) {
            return (T) Long.valueOf(((Number) mValue).longValue());
        }
        return (T) mValue;
    }

    // The children in key order.
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> entry : FirebaseDatabase.children(mValue).entrySet()) {
            children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
        }
        return children;
    }

    public long getChildrenCount() {
        return FirebaseDatabase.children(mValue).size();
    }

    // The node at the slash path below this one; its value is null where nothing is stored.
    public DataSnapshot child(String path) {
        String key = mKey;
        Object value = mValue;
        for (String segment : FirebaseDatabase.segments(path)) {
            key = segment;
            value = FirebaseDatabase.children(value).get(segment);
        }
        return new DataSnapshot(key, value);
    }
}
