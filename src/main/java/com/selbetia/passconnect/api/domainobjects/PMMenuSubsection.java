/*
 * Wraps a subsection name and its PMMenuItem array so menus travel as one nested Parcel tree.
 * PMMenuSection writes these through writeTypedArray, and each subsection then writes its own
 * items the same way.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

public class PMMenuSubsection implements Parcelable {

    private String mName;
    private PMMenuItem[] mContents;

    public PMMenuSubsection() { }

    /**
     * The order must match writeToParcel: the name, then the item array rebuilt element by element
     * through PMMenuItem.CREATOR.
     */
    public PMMenuSubsection(Parcel source) {
        mName = source.readString();
        mContents = source.createTypedArray(PMMenuItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeTypedArray(mContents, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return mName;
    }

    public PMMenuItem[] getContents() {
        return mContents;
    }

    /*
     * Nested class
     */
    public static final Parcelable.Creator<PMMenuSubsection> CREATOR
            = new Parcelable.Creator<PMMenuSubsection>() {
        // Called once per element when PMMenuSection rebuilds its subsection array.
        public PMMenuSubsection createFromParcel(Parcel in) {
            return new PMMenuSubsection(in);
        }

        public PMMenuSubsection[] newArray(int size) {
            return new PMMenuSubsection[size];
        }
    };
}
