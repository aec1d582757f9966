/*
 * Holds a read-only summary of a recent transaction and encodes it for Parcels by hand rather than
 * through a helper. The date becomes epoch milliseconds, the pass type its numeric id, the amount
 * a string and the manual-entry flag a byte. readFromParcel reverses each step in the same order.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbetia.passconnect.api.constants.PMTypes;

import java.math.BigDecimal;
import java.util.Date;

public final class PMRecentTransactionDetails implements Parcelable {

    private Date mDateTime;
    private PMTypes.PassType mPassTemplateTypeId;
    private BigDecimal mAmount;
    private int mPunches;
    private int mPoints;
    private String mComments;
    private String mCreationAuthor;
    private boolean mIsManualEntry;

    public PMRecentTransactionDetails() {
    }

    public PMRecentTransactionDetails(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null date is written as 0, and 0 is read back as absent; a real Date at exactly the
        // epoch, new Date(0), also comes back as null.
        dest.writeLong(mDateTime == null ? 0 : mDateTime.getTime());
        dest.writeInt(mPassTemplateTypeId.getId());
        // The amount travels in its string form, so 12.50 is written as "12.50" and rebuilt with
        // new BigDecimal. A null amount is written as a string of length zero.
        dest.writeString(mAmount == null ? "" : mAmount.toString());
        dest.writeInt(mPunches);
        dest.writeInt(mPoints);
        dest.writeString(mComments);
        dest.writeString(mCreationAuthor);
        // The flag is written as one byte, 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte((byte) (mIsManualEntry ? 1 : 0));
    }

    private void readFromParcel(Parcel source) {
        long epoch = source.readLong();
        if (epoch != 0) {
            mDateTime = new Date(epoch);
        }

        // The pass type is rebuilt from its id by PassType.getById.
        mPassTemplateTypeId = PMTypes.PassType.getById(source.readInt());

        String amount = source.readString();
        // Only a non-empty string produces a BigDecimal; the zero-length string written for a null
        // amount leaves mAmount null.
        if (amount.length() > 0) mAmount = new BigDecimal(amount);

        // Punches and points are plain ints, so an absent count reads as 0, unlike the nullable
        // Integer counts in PMPassTransaction.
        mPunches = source.readInt();
        mPoints = source.readInt();
        mComments = source.readString();
        mCreationAuthor = source.readString();
        mIsManualEntry = source.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Date getDateTime() {
        return mDateTime;
    }

    public PMTypes.PassType getPassTemplateType() {
        return mPassTemplateTypeId;
    }

    public BigDecimal getAmount() {
        return mAmount;
    }

    public int getPunches() {
        return mPunches;
    }

    public int getPoints() {
        return mPoints;
    }

    public String getComments() {
        return mComments;
    }

    public String getCreationAuthor() {
        return mCreationAuthor;
    }

    public boolean isManualEntry() {
        return mIsManualEntry;
    }

    /*
     * Nested class
     */
    public static final Parcelable.Creator<PMRecentTransactionDetails> CREATOR
            = new Parcelable.Creator<PMRecentTransactionDetails>() {
        // Rebuilds one summary from the Parcel's current position by way of readFromParcel.
        public PMRecentTransactionDetails createFromParcel(Parcel in) {
            return new PMRecentTransactionDetails(in);
        }

        public PMRecentTransactionDetails[] newArray(int size) {
            return new PMRecentTransactionDetails[size];
        }
    };
}
