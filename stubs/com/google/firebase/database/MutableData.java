/*
 * Stands in for the Firebase SDK's data that a transaction changes: a copy of one node of the local
 * tree, stored back when the transaction succeeds.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MutableData {
    private final String mKey;
    private Object mValue;

    MutableData(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public Object getValue() {
        return mValue;
    }

    // Replaces the value; a map's entries become the children.
    public void setValue(Object value) {
        mValue = FirebaseDatabase.normalize(value);
    }

    // The children in key order.
    public Iterable<MutableData> getChildren() {
        List<MutableData> children = new ArrayList<>();
        for (Map.Entry<String, Object> entry : FirebaseDatabase.children(mValue).entrySet()) {
            children.add(new MutableData(entry.getKey(), entry.getValue()));
        }
        return children;
    }

    @Override
    public String toString() {
        return "MutableData { key = " + mKey + ", value = " + mValue + " }";
    }
}
