/*
 * Holds one location tied to a pass template by id, with coordinates, a title and text, and passes
 * it through a Parcel. The Parcel constructor reads strings and doubles in the same order
 * writeToParcel writes them, so adding a field means editing both. Without setters, an object from
 * the no-argument constructor has null strings and 0.0 coordinates, which cannot be told apart
 * from a real point at 0,0.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

public class PMSearchPassTemplateRelevantLocation implements Parcelable {
    
    private String mPassTemplateId;
    private double mLatitude;
    private double mLongitude;
    private double mAltitude;
    private String mTitle;
    private String mRelevantText;
    
    public PMSearchPassTemplateRelevantLocation() {
        super();
    }

    public static final Creator<PMSearchPassTemplateRelevantLocation> CREATOR = new PMSearchPassTemplateRelevantLocationCreator();
    
    public PMSearchPassTemplateRelevantLocation(Parcel in) {
        super();
        mPassTemplateId= in.readString();
        // Latitude, longitude and altitude are three consecutive doubles, so swapping a pair here
        // but not in writeToParcel silently mixes up the coordinates.
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mAltitude = in.readDouble();
        mTitle = in.readString();
        mRelevantText = in.readString();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPassTemplateId);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeDouble(mAltitude);
        dest.writeString(mTitle);
        dest.writeString(mRelevantText);
    }

    public String getPassTemplateId() {
        return mPassTemplateId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getRelevantText() {
        return mRelevantText;
    }
    
}
