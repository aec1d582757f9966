// Stands in for Google Play services location (geofencing): the Play services app on the device
// is not here.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of geofences to add in one call.
 */
public final class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;
    public static final int INITIAL_TRIGGER_EXIT = 2;
    public static final int INITIAL_TRIGGER_DWELL = 4;

    private final List<Geofence> mGeofences;

    GeofencingRequest(List<Geofence> geofences) {
        mGeofences = geofences;
    }

    List<Geofence> getGeofences() {
        return mGeofences;
    }

    /** Builds a request; the geofences are copied, so the caller may reuse its list. */
    public static final class Builder {
        private final List<Geofence> mGeofences = new ArrayList<>();

        public Builder addGeofences(List<Geofence> geofences) {
            mGeofences.addAll(geofences);
            return this;
        }

        /** The stand-in sends no initial triggers; transitions come from {@link GeofencingApi#fire}. */
        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest(new ArrayList<>(mGeofences));
        }
    }
}
