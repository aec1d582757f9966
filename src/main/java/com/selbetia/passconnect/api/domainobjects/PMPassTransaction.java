/*
 * Collects a transaction's values through chainable setters, each returning this so a request can
 * be built in one expression, and moves the whole object across Android Parcels. The Parcel
 * constructor reads the eleven values in exactly the order writeToParcel writes them. Object-typed
 * values such as the amount, date, punches and points go through iM3ParcelHelper. The strings,
 * coordinates and altitude use plain Parcel calls.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbetia.toolkit.utils.iM3ParcelHelper;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Contains all of the fields that can be supplied when creating a transaction for a given pass.
 */
public final class PMPassTransaction extends BaseRequest implements Parcelable {

    private String mPassId;
    private String mExternalIdentifier;
    private BigDecimal mAmount;
    private Date mTransactionDateTime;
    private String mComments;
    private double mLatitude;
    private double mLongitude;
    /**
     * An int, unlike the double altitude in PMPassRelevantLocation, so a fractional value must be
     * converted by the caller; for example, (int) 12.7 gives 12.
     */
    private int mAltitude;
    private boolean mIsManualEntry;
    /**
     * Boxed Integer rather than int, so punches and points can stay null when unset instead of
     * being 0.
     */
    private Integer mPunches;
    private Integer mPoints;

    public PMPassTransaction() {
    }

    /**
     * Reads the values in the order writeToParcel writes them; each helper reader must pair with
     * the helper write at the same position.
     */
    public PMPassTransaction(Parcel source) {
        mPassId = source.readString();
        mExternalIdentifier = source.readString();
        mAmount = iM3ParcelHelper.readBigDecimal(source);
        mTransactionDateTime = iM3ParcelHelper.readDate(source);
        mComments = source.readString();
        mLatitude = source.readDouble();
        mLongitude = source.readDouble();
        // Read as an int to match the writeInt in writeToParcel; reading a double here would take
        // eight bytes and misalign everything after it.
        mAltitude = source.readInt();
        mIsManualEntry = iM3ParcelHelper.readBoolean(source);
        // Punches then points come last, both through the helper's Integer reader.
        mPunches = iM3ParcelHelper.readInteger(source);
        mPoints = iM3ParcelHelper.readInteger(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPassId);
        dest.writeString(mExternalIdentifier);
        iM3ParcelHelper.write(dest, mAmount);
        iM3ParcelHelper.write(dest, mTransactionDateTime);
        dest.writeString(mComments);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeInt(mAltitude);
        iM3ParcelHelper.write(dest, mIsManualEntry);
        iM3ParcelHelper.write(dest, mPunches);
        iM3ParcelHelper.write(dest, mPoints);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return Unique identifier of the pass for which the Transaction is being recorded.
     */
    public String getPassId() {
        return mPassId;
    }

    /**
     * @param passId Unique identifier of the pass for which the Transaction is being recorded.
     * @return PMPassTransaction for chaining calls.
     */
    public PMPassTransaction setPassId(String passId) {
        mPassId = passId;
        return this;
    }

    public String getExternalIdentifier() {
        return mExternalIdentifier;
    }

    public PMPassTransaction setExternalIdentifier(String externalIdentifier) {
        mExternalIdentifier = externalIdentifier;
        return this;
    }

    public BigDecimal getAmount() {
        return mAmount;
    }

    /**
     * BigDecimal keeps the exact decimal value; for example, 9.99 stays 9.99 rather than the
     * nearest double.
     */
    public PMPassTransaction setAmount(BigDecimal amount) {
        mAmount = amount;
        return this;
    }

    public Date getTransactionDateTime() {
        return mTransactionDateTime;
    }

    public PMPassTransaction setTransactionDateTime(Date transactionTime) {
        mTransactionDateTime = transactionTime;
        return this;
    }

    public String getComments() {
        return mComments;
    }

    public PMPassTransaction setComments(String comments) {
        mComments = comments;
        return this;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public PMPassTransaction setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public PMPassTransaction setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }

    public int getAltitude() {
        return mAltitude;
    }

    public PMPassTransaction setAltitude(int altitude) {
        mAltitude = altitude;
        return this;
    }

    public boolean isManualEntry() {
        return mIsManualEntry;
    }

    public PMPassTransaction setManualEntry(boolean isManualEntry) {
        mIsManualEntry = isManualEntry;
        return this;
    }

    public Integer getPunches() {
        return mPunches;
    }

    public PMPassTransaction setPunches(Integer punches) {
        mPunches = punches;
        return this;
    }

    public Integer getPoints() {
        return mPoints;
    }

    public PMPassTransaction setPoints(Integer points) {
        mPoints = points;
        return this;
    }
    /*
     * Nested class
     */
    public static final Parcelable.Creator<PMPassTransaction> CREATOR
            = new Parcelable.Creator<PMPassTransaction>() {
        // Rebuilds a transaction from the Parcel's current position through the Parcel
        // constructor.
        public PMPassTransaction createFromParcel(Parcel in) {
            return new PMPassTransaction(in);
        }

        public PMPassTransaction[] newArray(int size) {
            return new PMPassTransaction[size];
        }
    };

}
