// Stands in for Google Play services location (geofencing): the Play services app on the device
// is not here. Geofences are kept in this process; a transition is reported, as Play services
// does, by sending the geofence's PendingIntent with the event filled in.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Adds and removes geofences, and reports their transitions.
 */
public final class GeofencingApi {

    private final Map<String, Geofence> mGeofences = new LinkedHashMap<>();
    private final Map<String, PendingIntent> mIntents = new LinkedHashMap<>();

    GeofencingApi() {
    }

    /**
     * Keeps the request's geofences; a geofence with an id already kept replaces it. While the
     * device's location is off, keeps none and answers GEOFENCE_NOT_AVAILABLE (1000).
     */
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        if (!((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled()) {
            return new PendingResult<>(new Status(1000));
        }
        for (Geofence geofence : request.getGeofences()) {
            mGeofences.put(geofence.getRequestId(), geofence);
            mIntents.put(geofence.getRequestId(), pendingIntent);
        }
        return new PendingResult<>(new Status(ConnectionResult.SUCCESS));
    }

    /** Drops the geofences with the given ids. */
    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        for (String requestId : requestIds) {
            mGeofences.remove(requestId);
            mIntents.remove(requestId);
        }
        return new PendingResult<>(new Status(ConnectionResult.SUCCESS));
    }

    /** The geofences kept now, in the order they were added. */
    public synchronized List<Geofence> getGeofences() {
        return new ArrayList<>(mGeofences.values());
    }

    /**
     * Reports a transition (Geofence.GEOFENCE_TRANSITION_*) of a kept geofence through its
     * PendingIntent. Returns false, sending nothing, when the id is not kept or the geofence does
     * not report that transition.
     */
    public boolean fire(Context context, String requestId, int transition) throws PendingIntent.CanceledException {
        PendingIntent pendingIntent;
        synchronized (this) {
            Geofence geofence = mGeofences.get(requestId);
            if (geofence == null || !geofence.reports(transition)) {
                return false;
            }
            pendingIntent = mIntents.get(requestId);
        }
        ArrayList<String> ids = new ArrayList<>();
        ids.add(requestId);
        Intent event = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ids);
        pendingIntent.send(context, 0, event);
        return true;
    }

    /**
     * Reports that geofencing stopped working (for example location was turned off) with an error
     * event to every kept PendingIntent.
     */
    public void fail(Context context, int errorCode) throws PendingIntent.CanceledException {
        List<PendingIntent> pendingIntents;
        synchronized (this) {
            pendingIntents = new ArrayList<>(new LinkedHashSet<>(mIntents.values()));
        }
        for (PendingIntent pendingIntent : pendingIntents) {
            pendingIntent.send(context, 0, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, errorCode));
        }
    }
}
