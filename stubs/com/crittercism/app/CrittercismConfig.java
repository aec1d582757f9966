// Stands in for the Crittercism crash-reporting agent's settings (com.crittercism.app).
package com.crittercism.app;

/**
 * Settings passed to {@link Crittercism#initialize}.
 */
public class CrittercismConfig {

    private String mCustomVersionName;

    /** Sets the version name that reports carry instead of the app's own. */
    public final void setCustomVersionName(String customVersionName) {
        mCustomVersionName = customVersionName;
    }
}
