// Stands in for Google Play services location (the fused location provider): the Play services
// app on the device is not here, so locations come from the platform's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The device's location as the platform's providers last knew it.
 */
public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /** The newest last known location among the enabled providers, or null when none has one. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
