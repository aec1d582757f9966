// Stands in for the Facebook SDK (com.facebook.internal): Facebook's sign-in service is not here.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one result handler per request code.
 */
public final class CallbackManagerImpl implements CallbackManager {

    private final Map<Integer, Callback> mCallbacks = new HashMap<>();

    /** Sets the handler for results with the given request code. */
    public void registerCallback(int requestCode, Callback callback) {
        mCallbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = mCallbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }

    /** Handles the result of one kind of Facebook operation. */
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    /** The request codes Facebook operations use, each offset from a common base. */
    public enum RequestCodeOffset {
        Login;

        private static final int BASE = 0xface;

        public int toRequestCode() {
            return BASE + ordinal();
        }
    }
}
