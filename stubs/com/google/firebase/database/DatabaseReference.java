/*
 * Stands in for the Firebase SDK's reference to a node of the Realtime Database, on the local tree
 * that FirebaseDatabase keeps.
 */
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase mDatabase;
    private final String mPath;

    DatabaseReference(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = FirebaseDatabase.canonical(path);
    }

    // Delivers the node once, unless the listener is removed before that.
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        mDatabase.mPending.add(listener);
        mDatabase.post(new Runnable() {
            @Override
            public void run() {
                if (mDatabase.mPending.remove(listener)) {
                    listener.onDataChange(mDatabase.snapshot(mPath));
                }
            }
        });
    }

    // Delivers the node now and after each change at, above or below it, until removed.
    public void addValueEventListener(ValueEventListener listener) {
        mDatabase.mListeners.put(listener, mPath);
        mDatabase.deliver(listener, mPath);
    }

    // Stops the listener, a single delivery still pending included.
    public void removeEventListener(ValueEventListener listener) {
        mDatabase.mPending.remove(listener);
        mDatabase.mListeners.remove(listener);
    }

    // Hands the node to the handler, stores what it returns and reports the stored node.
    public void runTransaction(final Transaction.Handler handler) {
        mDatabase.post(new Runnable() {
            @Override
            public void run() {
                DataSnapshot current = mDatabase.snapshot(mPath);
                Transaction.Result result = handler.doTransaction(new MutableData(current.getKey(), current.getValue()));
                mDatabase.write(mPath, result.mData.getValue());
                handler.onComplete(null, true, mDatabase.snapshot(mPath));
            }
        });
    }
}
