package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds PMSearchRequest by calling its package-private Parcel constructor, so this creator must
 * stay in the same package; newArray allocates null-filled arrays.
 */
final class PMSearchRequestCreator implements Parcelable.Creator<PMSearchRequest> {
    
    @Override
    public PMSearchRequest createFromParcel(Parcel in) {
        return new PMSearchRequest(in);
    }

    @Override
    public PMSearchRequest[] newArray(int size) {
        return new PMSearchRequest[size];
    }
}
