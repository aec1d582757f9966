/*
 * Holds one value of a pass, keyed by its own id and a template id, with creation and revision
 * data kept as strings rather than Date objects. The Parcel constructor delegates to
 * readFromParcel, which must read the eight values in the order writeToParcel writes them: two
 * ints, then six strings.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

public final class PMPassField implements Parcelable {

    private int mPassFieldId;
    private int mPassFieldTemplateId;
    private String mPassId;
    private String mValue;
    private String mCreationDateTime;
    private String mRevisionDateTime;
    private String mCreationAuthor;
    private String mRevisionAuthor;

    public PMPassField() {
    }

    /**
     * All reading happens in readFromParcel, so checking the order only means comparing that
     * method with writeToParcel.
     */
    public PMPassField(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ids are plain ints, so an id that was never set travels as 0.
        dest.writeInt(mPassFieldId);
        dest.writeInt(mPassFieldTemplateId);
        dest.writeString(mPassId);
        dest.writeString(mValue);
        dest.writeString(mCreationDateTime);
        dest.writeString(mRevisionDateTime);
        dest.writeString(mCreationAuthor);
        dest.writeString(mRevisionAuthor);
    }

    /**
     * Private and called only from the Parcel constructor. It assigns every field, so the order
     * below is the whole read format.
     */
    private void readFromParcel(Parcel source) {
        mPassFieldId = source.readInt();
        mPassFieldTemplateId = source.readInt();
        mPassId = source.readString();
        mValue = source.readString();
        mCreationDateTime = source.readString();
        mRevisionDateTime = source.readString();
        mCreationAuthor = source.readString();
        mRevisionAuthor = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getPassFieldId() {
        return mPassFieldId;
    }

    public int getPassFieldTemplateId() {
        return mPassFieldTemplateId;
    }

    public String getPassId() {
        return mPassId;
    }

    public String getValue() {
        return mValue;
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
    public static final Parcelable.Creator<PMPassField> CREATOR
            = new Parcelable.Creator<PMPassField>() {
        // Called once per element when PMPass rebuilds its field list through
        // createTypedArrayList.
        public PMPassField createFromParcel(Parcel in) {
            return new PMPassField(in);
        }

        public PMPassField[] newArray(int size) {
            return new PMPassField[size];
        }
    };
}
