// Stand-in for Firebase Storage's UploadTask (StorageReference.putFile).
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    @Override
    TaskSnapshot snapshot(long bytesTransferred) {
        return new TaskSnapshot(bytesTransferred);
    }

    /**
     * Has no total byte count or metadata, unlike the service's.
     */
    public static class TaskSnapshot {
        private final long bytesTransferred;

        TaskSnapshot(long bytesTransferred) {
            this.bytesTransferred = bytesTransferred;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }
    }
}
