// Stand-in for Firebase Storage's FileDownloadTask (StorageReference.getFile).
package com.google.firebase.storage;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    @Override
    TaskSnapshot snapshot(long bytesTransferred) {
        // Ignores bytesTransferred, which the service's snapshot reports.
        return new TaskSnapshot();
    }

    public static class TaskSnapshot {
    }
}
