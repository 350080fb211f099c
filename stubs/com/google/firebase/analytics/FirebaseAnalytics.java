/*
 * Stands in for the Firebase SDK's Analytics and its server, on local data: each event is written
 * to the log under the tag FirebaseAnalytics, where it can be read back.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String LOG_TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics sInstance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return sInstance;
    }

    // Logs the event with its parameters (null: none).
    public void logEvent(String name, Bundle params) {
        Log.i(LOG_TAG, "Logging event: name=" + name + ", params=" + params);
    }
}
