// Stands in for Google Play services (common): the Play services app on the device is not here.
package com.google.android.gms.common;

/**
 * Result codes of a Play services availability check or connection attempt.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private ConnectionResult() {
    }
}
