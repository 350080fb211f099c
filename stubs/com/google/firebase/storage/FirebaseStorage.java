/*
 * Stands in for the Firebase SDK's Cloud Storage and its server, on local data: the bucket is the
 * folder that the system property firebase.storage names (none: the working directory).
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage sInstance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return sInstance;
    }

    // A reference into the local folder: the URL's bucket is the folder, the rest a path in it.
    public StorageReference getReferenceFromUrl(String url) {
        String folder = System.getProperty("firebase.storage", ".");
        return new StorageReference(new File(folder, url.replaceFirst("^[a-z]+://[^/]*", "")));
    }
}
