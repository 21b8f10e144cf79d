// Stand-in for Firebase Storage's StorageReference: one object path, kept as a file under
// FirebaseStorage.folder(). Results arrive later, on the main thread.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;

public class StorageReference {
    static final String NOT_FOUND = "Object does not exist at location.";
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String childPath) {
        String joined = (path + "/" + childPath).replaceAll("/+", "/");
        return new StorageReference(joined.replaceAll("^/|/$", ""));
    }

    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        task.start(new File(uri.getPath()), file(), uri.getPath() + " (No such file)");
        return task;
    }

    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        task.start(file(), destination, NOT_FOUND);
        return task;
    }

    /** Only a stored file is an object: a folder path fails as missing, like the service. */
    public Task<Void> delete() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!file().isFile()) source.setException(new Exception(NOT_FOUND));
            else if (file().delete()) source.setResult(null);
            else source.setException(new IOException("cannot delete " + this));
        });
        return source.getTask();
    }

    private File file() {
        return new File(FirebaseStorage.folder(), path);
    }

    @Override
    public String toString() {
        return "gs://default-bucket/" + path;
    }
}
