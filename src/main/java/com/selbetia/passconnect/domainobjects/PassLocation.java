package com.selbetia.passconnect.domainobjects;

/**
 * One entry of a wallet pass's "locations": where the pass becomes relevant, and the text shown
 * there.
 */
public class PassLocation {
    private double mLatitude;
    private double mLongitude;
    private String mRelevantText;

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getRelevantText() {
        return mRelevantText;
    }
}
