/*
 * Stands in for the Firebase SDK's reference to a Cloud Storage object: a file in the local folder
 * that FirebaseStorage maps the bucket to. Its results are real play-services Tasks.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final File mFile;

    StorageReference(File file) {
        mFile = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(mFile, path));
    }

    // The file's bytes; fails when the file is missing or larger than maxDownloadSizeBytes.
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        if (!mFile.isFile()) {
            return Tasks.forException(notFound());
        }
        if (mFile.length() > maxDownloadSizeBytes) {
            return Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN,
                    "The maximum allowed size of " + maxDownloadSizeBytes + " bytes was exceeded."));
        }
        try {
            return Tasks.forResult(Files.readAllBytes(mFile.toPath()));
        } catch (IOException e) {
            return Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN, e.getMessage()));
        }
    }

    // The file's Uri; fails when the file is missing.
    public Task<Uri> getDownloadUrl() {
        if (!mFile.isFile()) {
            return Tasks.forException(notFound());
        }
        return Tasks.forResult(Uri.fromFile(mFile));
    }

    private StorageException notFound() {
        return new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location " + mFile);
    }
}
