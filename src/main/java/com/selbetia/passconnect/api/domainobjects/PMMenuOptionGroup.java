/*
 * Holds a text label and an array of PMMenuOption entries and moves both across Android Parcels.
 * The Parcel constructor reads back exactly what writeToParcel wrote, in the same order, and
 * CREATOR is how the framework rebuilds instances.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

public class PMMenuOptionGroup implements Parcelable {

    private String mText;
    private PMMenuOption[] mOptions;

    public PMMenuOptionGroup() {
    }

    /**
     * Reads the string first and then the typed array, matching writeToParcel; if either side's
     * order changes, the array length is read from the wrong position.
     */
    public PMMenuOptionGroup(Parcel source) {
        mText = source.readString();
        mOptions = source.createTypedArray(PMMenuOption.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mText);
        // A null array is written as a length marker of -1, so createTypedArray gives back null
        // rather than an empty array.
        dest.writeTypedArray(mOptions, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getText() {
        return mText;
    }

    public PMMenuOption[] getOptions() {
        return mOptions;
    }

    public static final Parcelable.Creator<PMMenuOptionGroup> CREATOR
            = new Parcelable.Creator<PMMenuOptionGroup>() {
        public PMMenuOptionGroup createFromParcel(Parcel in) {
            return new PMMenuOptionGroup(in);
        }

        public PMMenuOptionGroup[] newArray(int size) {
            return new PMMenuOptionGroup[size];
        }
    };

}
