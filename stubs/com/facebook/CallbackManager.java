// Stands in for the Facebook SDK (com.facebook): Facebook's sign-in service is not here.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/**
 * Routes activity results of Facebook operations to their callbacks.
 */
public interface CallbackManager {

    /** Returns true when the result belonged to a registered Facebook operation. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Makes callback managers. */
    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
