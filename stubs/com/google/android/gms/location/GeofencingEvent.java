// Stands in for Google Play services location (geofencing): the Play services app on the device
// is not here. Reads the event that GeofencingApi fills into a geofence's PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A geofence transition or error, as delivered in an intent.
 */
public final class GeofencingEvent {

    static final String EXTRA_TRANSITION = "com.google.android.gms.location.geofence_transition";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.geofence_request_ids";
    static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.geofence_error_code";

    private final int mErrorCode;
    private final int mTransition;
    private final List<Geofence> mGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> geofences) {
        mErrorCode = errorCode;
        mTransition = transition;
        mGeofences = geofences;
    }

    /** Reads the event from an intent that geofencing sent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        List<Geofence> geofences = new ArrayList<>();
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) {
                geofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getIntExtra(EXTRA_TRANSITION, -1), geofences);
    }

    public boolean hasError() {
        return mErrorCode != -1;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mGeofences;
    }
}
