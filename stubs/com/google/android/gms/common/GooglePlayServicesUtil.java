// Stands in for Google Play services (common): the Play services app on the device is not here;
// this stand-in plays its part, so it always reports Play services available.
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Availability check of Play services on the device and the help offered when it is missing.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** Is Play services available: the stand-in is, so this is {@link ConnectionResult#SUCCESS}. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Whether the user can fix the given status (install, update or enable Play services). */
    public static boolean isUserRecoverableError(int status) {
        return status == ConnectionResult.SERVICE_MISSING || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || status == ConnectionResult.SERVICE_DISABLED;
    }

    /** A readable text for the given status. */
    public static String getErrorString(int status) {
        switch (status) {
            case ConnectionResult.SUCCESS: return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING: return "SERVICE_MISSING";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: return "SERVICE_VERSION_UPDATE_REQUIRED";
            case ConnectionResult.SERVICE_DISABLED: return "SERVICE_DISABLED";
            default: return "UNKNOWN_ERROR_CODE(" + status + ")";
        }
    }

    /** Opens the store page of Play services, where the user can fix the given status. */
    public static PendingIntent getErrorPendingIntent(int status, Context context, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
