/*
 * Describes one location tied to a pass: coordinates as doubles, a text, and creation and revision
 * data as strings. The Parcel constructor hands off to readFromParcel, whose ten reads mirror
 * writeToParcel one for one. PMPass carries a list of these and rebuilds it through CREATOR.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

public final class PMPassRelevantLocation implements Parcelable {

    private int mPassRelevantLocationId;
    private String mPassId;
    private double mLatitude;
    private double mLongitude;
    private double mAltitude;
    private String mRelevantText;
    private String mCreationDateTime;
    private String mRevisionDateTime;
    private String mCreationAuthor;
    private String mRevisionAuthor;

    public PMPassRelevantLocation() {
    }

    public PMPassRelevantLocation(Parcel source) {
        // The constructor does no reading of its own; readFromParcel fills all ten fields.
        readFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPassRelevantLocationId);
        dest.writeString(mPassId);
        // Latitude, longitude and altitude are written as doubles in this order. Reading them in
        // another order would silently swap coordinates, since all three share one type and no
        // error is raised.
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeDouble(mAltitude);
        dest.writeString(mRelevantText);
        dest.writeString(mCreationDateTime);
        dest.writeString(mRevisionDateTime);
        dest.writeString(mCreationAuthor);
        dest.writeString(mRevisionAuthor);
    }

    /**
     * Reads the id as an int and the pass id as a string before the three doubles. A location id
     * that was never set arrives as 0, because int fields start at 0.
     */
    private void readFromParcel(Parcel source) {
        mPassRelevantLocationId = source.readInt();
        mPassId = source.readString();
        mLatitude = source.readDouble();
        mLongitude = source.readDouble();
        mAltitude = source.readDouble();
        mRelevantText = source.readString();
        mCreationDateTime = source.readString();
        mRevisionDateTime = source.readString();
        mCreationAuthor = source.readString();
        mRevisionAuthor = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getPassRelevantLocationId() {
        return mPassRelevantLocationId;
    }

    public String getPassId() {
        return mPassId;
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

    public String getRelevantText() {
        return mRelevantText;
    }

    public String getCreationDateTime() {
        return mCreationDateTime;
    }

    public String getRevisionDateTime() {
        return mRevisionDateTime;
    }

    public String getCreationAuthor() {
        return mCreationAuthor;
    }

    public String getRevisionAuthor() {
        return mRevisionAuthor;
    }

    /*
     * Nested class
     */
    public static final Parcelable.Creator<PMPassRelevantLocation> CREATOR
            = new Parcelable.Creator<PMPassRelevantLocation>() {
        // Called once per element when PMPass rebuilds its location list.
        public PMPassRelevantLocation createFromParcel(Parcel in) {
            return new PMPassRelevantLocation(in);
        }

        public PMPassRelevantLocation[] newArray(int size) {
            return new PMPassRelevantLocation[size];
        }
    };
}
