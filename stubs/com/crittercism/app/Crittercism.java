// Stands in for the Crittercism crash-reporting agent (com.crittercism.app): its service is not
// here, so reports are not sent anywhere.
package com.crittercism.app;

import android.content.Context;

/**
 * Crash-reporting entry points as the app calls them; each call is accepted and nothing is sent.
 */
public final class Crittercism {

    private Crittercism() {
    }

    /** Starts crash reporting for the given app id and settings. */
    public static synchronized void initialize(Context context, String appId, CrittercismConfig config) {
    }

    /** Names the signed-in user in later reports. */
    public static void setUsername(String username) {
    }
}
