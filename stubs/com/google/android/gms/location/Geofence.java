// Stands in for Google Play services location (geofencing): the Play services app on the device
// is not here.
package com.google.android.gms.location;

/**
 * A circular area, named by a request id, whose enter and/or exit transitions are reported.
 */
public final class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    private final String mRequestId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final int mTransitionTypes;

    Geofence(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
        mRequestId = requestId;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mTransitionTypes = transitionTypes;
    }

    public String getRequestId() {
        return mRequestId;
    }

    /** Whether this geofence reports the given transition. */
    boolean reports(int transition) {
        return (mTransitionTypes & transition) != 0;
    }

    @Override
    public String toString() {
        return "Geofence[" + mRequestId + " " + mLatitude + "," + mLongitude + " r=" + mRadius + " transitions=" + mTransitionTypes + "]";
    }

    /** Builds a geofence. */
    public static final class Builder {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private int mTransitionTypes;

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        /** Sets the transitions to report (GEOFENCE_TRANSITION_* flags). */
        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        /** The stand-in keeps geofences until they are removed, whatever the duration. */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Geofence build() {
            return new Geofence(mRequestId, mLatitude, mLongitude, mRadius, mTransitionTypes);
        }
    }
}
