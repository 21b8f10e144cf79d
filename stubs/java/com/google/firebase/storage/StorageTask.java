// Stand-in for Firebase Storage's StorageTask: a file copy done later on the main thread, with
// progress after each chunk and the outcome through play-services-tasks listeners.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class StorageTask<T> {
    private final TaskCompletionSource<T> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super T>> progressListeners = new ArrayList<>();

    abstract T snapshot(long bytesTransferred);

    public StorageTask<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    public StorageTask<T> addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    public StorageTask<T> addOnProgressListener(OnProgressListener<? super T> listener) {
        progressListeners.add(listener);
        return this;
    }

    /** Copies from to to; fails with the message missing when from is not a file. */
    void start(final File from, final File to, final String missing) {
        // The copy runs on the main thread, whereas the service transfers on background threads.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!from.isFile()) {
                // A plain Exception, where the service fails with a StorageException.
                source.setException(new Exception(missing));
                return;
            }
            to.getAbsoluteFile().getParentFile().mkdirs();
            long done = 0;
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    for (OnProgressListener<? super T> listener : progressListeners) listener.onProgress(snapshot(done));
                }
            } catch (IOException e) {
                source.setException(e);
                return;
            }
            source.setResult(snapshot(done));
        });
    }
}
