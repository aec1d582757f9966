/*
 * Represents a pass as a read-only snapshot: its fields, relevant locations, identifiers, status,
 * barcode data, timestamps, authors and a loyalty flag. It exposes getters only, and the Parcel
 * constructor is the one place in this class that assigns the fields. writeToParcel and that
 * constructor form one wire format. Child lists go first through the PMPassField and
 * PMPassRelevantLocation creators, and the status travels as its numeric id. Dates and the boolean
 * pass through iM3ParcelHelper.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.toolkit.utils.iM3ParcelHelper;

import java.util.Date;
import java.util.List;

public final class PMPass implements Parcelable {

    private List<PMPassField> mPassFields;
    private List<PMPassRelevantLocation> mPassRelevantLocations;
    private String mPassId;
    private String mPassTemplateId;
    private String mAccountId;
    private PMTypes.PassStatusType mPassStatusTypeId;
    private String mUserId;
    private String mExternalIdentifier;
    private String mAuthenticationToken;
    private String mDescription;
    private String mBarcode;
    private String mBarcodeAlternateText;
    private Date mRelevantDateTime;
    private Date mCreationDateTime;
    private Date mRevisionDateTime;
    private String mCreationAuthor;
    private String mRevisionAuthor;
    private boolean mLoyaltyUsesHistoricalPunches;

    public PMPass() {
    }

    /**
     * Each read must match the write at the same position in writeToParcel. A new field has to be
     * inserted at the same spot on both sides, or every later value shifts and is read as the
     * wrong type.
     */
    public PMPass(Parcel source) {
        // createTypedArrayList yields null when a null list was written, so getPassFields and
        // getPassRelevantLocations can return null.
        mPassFields = source.createTypedArrayList(PMPassField.CREATOR);
        mPassRelevantLocations = source.createTypedArrayList(PMPassRelevantLocation.CREATOR);
        mPassId = source.readString();
        mPassTemplateId = source.readString();
        mAccountId = source.readString();
        // The status is stored as an int id and turned back into the enum by
        // PassStatusType.getById.
        mPassStatusTypeId = PMTypes.PassStatusType.getById(source.readInt());
        mUserId = source.readString();
        mExternalIdentifier = source.readString();
        mAuthenticationToken = source.readString();
        mDescription = source.readString();
        mBarcode = source.readString();
        mBarcodeAlternateText = source.readString();
        // The three dates are read through iM3ParcelHelper in the order they are written:
        // relevant, creation, revision.
        mRelevantDateTime = iM3ParcelHelper.readDate(source);
        mCreationDateTime = iM3ParcelHelper.readDate(source);
        mRevisionDateTime = iM3ParcelHelper.readDate(source);
        mCreationAuthor = source.readString();
        mRevisionAuthor = source.readString();
        mLoyaltyUsesHistoricalPunches = iM3ParcelHelper.readBoolean(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mPassFields);
        dest.writeTypedList(mPassRelevantLocations);
        dest.writeString(mPassId);
        dest.writeString(mPassTemplateId);
        dest.writeString(mAccountId);
        // Only the enum's id is written, so the parcel format depends on the ids that getId
        // returns, not on the enum's declaration order.
        dest.writeInt(mPassStatusTypeId.getId());
        dest.writeString(mUserId);
        dest.writeString(mExternalIdentifier);
        dest.writeString(mAuthenticationToken);
        dest.writeString(mDescription);
        dest.writeString(mBarcode);
        dest.writeString(mBarcodeAlternateText);
        iM3ParcelHelper.write(dest, mRelevantDateTime);
        iM3ParcelHelper.write(dest, mCreationDateTime);
        iM3ParcelHelper.write(dest, mRevisionDateTime);
        dest.writeString(mCreationAuthor);
        dest.writeString(mRevisionAuthor);
        // The loyalty flag is written last and read last with iM3ParcelHelper.readBoolean; the
        // write and read helpers must stay paired.
        iM3ParcelHelper.write(dest, mLoyaltyUsesHistoricalPunches);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Returns the list this object holds, not a copy made here, so a caller's changes show up in
     * later writeToParcel calls.
     */
    public List<PMPassField> getPassFields() { return this.mPassFields; }

    public List<PMPassRelevantLocation> getPassRelevantLocations() {
        return mPassRelevantLocations;
    }

    public String getPassId() {
        return mPassId;
    }

    public String getPassTemplateId() {
        return mPassTemplateId;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public PMTypes.PassStatusType getPassStatusType() {
        return mPassStatusTypeId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getExternalIdentifier() {
        return mExternalIdentifier;
    }

    public String getAuthenticationToken() {
        return mAuthenticationToken;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getBarcode() {
        return mBarcode;
    }

    public String getBarcodeAlternateText() {
        return mBarcodeAlternateText;
    }

    public Date getRelevantDateTime() {
        return mRelevantDateTime;
    }

    public Date getCreationDateTime() {
        return mCreationDateTime;
    }

    public Date getRevisionDateTime() {
        return mRevisionDateTime;
    }

    public String getCreationAuthor() {
        return mCreationAuthor;
    }

    public String getRevisionAuthor() {
        return mRevisionAuthor;
    }

    public boolean loyaltyUsesHistoricalPunches() {
        return mLoyaltyUsesHistoricalPunches;
    }

    /*
     * Nested class
     */
    public static final Parcelable.Creator<PMPass> CREATOR
            = new Parcelable.Creator<PMPass>() {
        // Rebuilds one pass starting at the Parcel's current position, by way of the Parcel
        // constructor.
        public PMPass createFromParcel(Parcel in) {
            return new PMPass(in);
        }

        public PMPass[] newArray(int size) {
            return new PMPass[size];
        }
    };
}
