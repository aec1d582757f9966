/*
 * Carries a section name and its PMMenuSubsection array between Android components through a
 * Parcel. There are no setters, and the default constructor leaves both fields null.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

public class PMMenuSection implements Parcelable {

    private String mName;
    private PMMenuSubsection[] mSubsections;

    public PMMenuSection() { }

    /**
     * Reads the name before the subsections, mirroring writeToParcel; if either side is reordered,
     * every later read shifts.
     */
    public PMMenuSection(Parcel source) {
        mName = source.readString();
        mSubsections = source.createTypedArray(PMMenuSubsection.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeTypedArray(mSubsections, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return mName;
    }

    public PMMenuSubsection[] getSubsections() {
        return mSubsections;
    }

    public static final Parcelable.Creator<PMMenuSection> CREATOR
            = new Parcelable.Creator<PMMenuSection>() {
        public PMMenuSection createFromParcel(Parcel in) {
            return new PMMenuSection(in);
        }
        public PMMenuSection[] newArray(int size) {
            return new PMMenuSection[size];
        }
    };
}
