package com.selbetia.passconnect.domainobjects;

/**
 * One entry of a wallet pass's "beacons": a BLE beacon near which the pass becomes relevant.
 * Major and minor are null when the pass leaves them out.
 */
public class PassBeacon {
    private String mProximityUUID;
    private Integer mMajor;
    private Integer mMinor;
    private String mRelevantText;

    public String getProximityUuid() {
        return mProximityUUID;
    }

    public Integer getMajor() {
        return mMajor;
    }

    public Integer getMinor() {
        return mMinor;
    }

    public String getRelevantText() {
        return mRelevantText;
    }
}
