// Stands in for Google Play services location: the Play services app on the device is not here.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Entry points of the location APIs.
 */
public final class LocationServices {

    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
