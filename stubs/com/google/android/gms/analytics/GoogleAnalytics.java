// Stands in for Google Analytics (Google Play services): the Play services app on the device is
// not here, so no hits are sent.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * The app-wide analytics instance; it takes the app's tracker configuration and dry-run setting.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private int mConfigResId;
    private boolean mDryRun;

    private GoogleAnalytics() {
    }

    /** Returns the one instance for the app. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** Sets up tracking from the given XML configuration resource. */
    public void newTracker(int configResId) {
        mConfigResId = configResId;
    }

    /** In dry-run mode hits are kept on the device and never sent. */
    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }
}
