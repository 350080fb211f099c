/*
 * Stands in for the Firebase SDK's transaction types, run on the local tree by
 * DatabaseReference.runTransaction.
 */
package com.google.firebase.database;

public class Transaction {

    /** What doTransaction returns: the data to store. */
    public static class Result {
        final MutableData mData;

        Result(MutableData data) {
            mData = data;
        }
    }

    /** Changes a node and learns the outcome. */
    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    // Stores the data as the node's new value.
    public static Result success(MutableData data) {
        return new Result(data);
    }
}
