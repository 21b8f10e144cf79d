// Stand-in for the Facebook SDK's com.facebook.CallbackManager: the activity forwards its
// onActivityResult here, and the result goes to the handler registered for that request code
// (the stand-in LoginButton registers for LoginButton.REQUEST_CODE).
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

public class CallbackManager {
    /** What a component registers to be given the results of its request code. */
    public interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final SparseArray<ResultHandler> handlers = new SparseArray<>();

    private CallbackManager() {
    }

    public void registerCallback(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    /** Returns false when nothing is registered for requestCode (the result is not ours). */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = handlers.get(requestCode);
        if (handler == null)
            return false;
        handler.onActivityResult(resultCode, data);
        return true;
    }
}
