// Stands in for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon): there is no
// Bluetooth beacon hardware here.
package com.radiusnetworks.ibeacon;

/**
 * A set of beacons to monitor: a proximity UUID with an optional major and minor (null matches
 * any), named by a unique id.
 */
public class Region {

    private final String mUniqueId;
    private final String mProximityUuid;
    private final Integer mMajor;
    private final Integer mMinor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        mUniqueId = uniqueId;
        mProximityUuid = proximityUuid;
        mMajor = major;
        mMinor = minor;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public String getProximityUuid() {
        return mProximityUuid;
    }

    public Integer getMajor() {
        return mMajor;
    }

    public Integer getMinor() {
        return mMinor;
    }

    /** Whether a beacon with these identifiers belongs to this region. */
    boolean matches(String proximityUuid, Integer major, Integer minor) {
        return (mProximityUuid == null || mProximityUuid.equalsIgnoreCase(proximityUuid))
                && (mMajor == null || mMajor.equals(major))
                && (mMinor == null || mMinor.equals(minor));
    }

    @Override
    public String toString() {
        return "proximityUuid: " + mProximityUuid + " major: " + mMajor + " minor: " + mMinor;
    }
}
