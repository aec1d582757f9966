package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The framework calls this through the CREATOR field: createFromParcel hands the Parcel to the
 * location's Parcel constructor, and newArray sizes an array whose slots start out null.
 */
final class PMSearchPassTemplateRelevantLocationCreator implements Parcelable.Creator<PMSearchPassTemplateRelevantLocation> {
    
    @Override
    public PMSearchPassTemplateRelevantLocation createFromParcel(Parcel in) {
        return new PMSearchPassTemplateRelevantLocation(in);
    }

    @Override
    public PMSearchPassTemplateRelevantLocation[] newArray(int size) {
        return new PMSearchPassTemplateRelevantLocation[size];
    }
}
