// Stands in for the Facebook SDK (com.facebook): Facebook's sign-in service is not here.
package com.facebook;

import android.content.Context;

/**
 * SDK set-up: keeps the application context the sign-in stand-in works in.
 */
public final class FacebookSdk {

    private static Context sApplicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        sApplicationContext = context.getApplicationContext();
    }

    /** The context given to sdkInitialize. */
    public static synchronized Context getApplicationContext() {
        return sApplicationContext;
    }
}
