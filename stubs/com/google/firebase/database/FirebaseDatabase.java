/*
 * Stands in for the Firebase SDK's Realtime Database and its server, on local data: one in-memory
 * JSON tree per process, seeded from the JSON file that the system property firebase.database
 * names (none: an empty tree). As with the real client, every callback is posted to the main
 * looper, never run inside the call.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase sInstance;
    /** The whole tree, under the key "" so that the root is addressed like any other node. */
    private final Map<String, Object> mTree = new TreeMap<>();
    /** Listeners added by addValueEventListener, with the path each listens to. */
    final Map<ValueEventListener, String> mListeners = new HashMap<>();
    /** Listeners added by addListenerForSingleValueEvent whose delivery is still pending. */
    final Set<ValueEventListener> mPending = new HashSet<>();

    // Seeds the tree from the file that firebase.database names; .info/connected reads true.
    private FirebaseDatabase() {
        String file = System.getProperty("firebase.database");
        if (file != null) {
            try {
                mTree.put("", normalize(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8))));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        write(".info/connected", true);
    }

    // The one database of this process.
    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    // A reference to the node at the slash path.
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    // The path in the form the listeners are kept under: each segment followed by a slash.
    static String canonical(String path) {
        StringBuilder canonical = new StringBuilder();
        for (String segment : segments(path)) {
            canonical.append(segment).append('/');
        }
        return canonical.toString();
    }

    // The segments of a slash path, empty ones left out.
    static List<String> segments(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    // The children of a stored value in key order; none for a leaf or nothing.
    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
    }

    // Turns JSON and Java values into a fresh copy in the stored form: a map of children in key
    // order, Long, Double, Boolean or String; null for nothing, an empty map included.
    static Object normalize(Object value) {
        Map<String, Object> children = new TreeMap<>();
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                putNormalized(children, key, object.opt(key));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                putNormalized(children, String.valueOf(i), array.opt(i));
            }
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putNormalized(children, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof Integer) {
            return ((Integer) value).longValue();
        } else if (value == JSONObject.NULL) {
            return null;
        } else {
            return value;
        }
        return children.isEmpty() ? null : children;
    }

    private static void putNormalized(Map<String, Object> children, String key, Object value) {
        Object normalized = normalize(value);
        if (normalized != null) {
            children.put(key, normalized);
        }
    }

    // A copy of the value stored at the path, null where nothing is.
    Object read(String path) {
        Object node = mTree.get("");
        for (String segment : segments(path)) {
            node = children(node).get(segment);
        }
        return normalize(node);
    }

    // Stores the value at the path (null removes it) and tells the listeners at, above or below it.
    @SuppressWarnings("unchecked")
    void write(String path, Object value) {
        Map<String, Object> parent = mTree;
        String key = "";
        for (String segment : segments(path)) {
            Object child = parent.get(key);
            if (!(child instanceof Map)) {
                child = new TreeMap<String, Object>();
                parent.put(key, child);
            }
            parent = (Map<String, Object>) child;
            key = segment;
        }
        Object normalized = normalize(value);
        if (normalized == null) {
            parent.remove(key);
        } else {
            parent.put(key, normalized);
        }
        String written = canonical(path);
        for (Map.Entry<ValueEventListener, String> entry : mListeners.entrySet()) {
            if (entry.getValue().startsWith(written) || written.startsWith(entry.getValue())) {
                deliver(entry.getKey(), entry.getValue());
            }
        }
    }

    // A snapshot of the node at the canonical path, as it is now.
    DataSnapshot snapshot(String path) {
        List<String> segments = segments(path);
        return new DataSnapshot(segments.isEmpty() ? null : segments.get(segments.size() - 1), read(path));
    }

    // Posts the node to a value listener, if it still listens to the path when the post runs.
    void deliver(final ValueEventListener listener, final String path) {
        post(new Runnable() {
            @Override
            public void run() {
                if (path.equals(mListeners.get(listener))) {
                    listener.onDataChange(snapshot(path));
                }
            }
        });
    }

    // Runs the task on the main looper, after the call that asked for it has returned.
    void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
