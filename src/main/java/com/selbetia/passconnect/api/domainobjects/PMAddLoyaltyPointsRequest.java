/*
 * Gathers what is sent to add loyalty points to a pass: an amount and time, a location,
 * manual-entry and override flags, optional punch and point counts, line items and redeemed reward
 * identifiers. Setters return this so a request can be built in one chain, and toJson from
 * BaseRequest serializes it for the server. The Parcel constructor and writeToParcel share one
 * field order so the request can also move between Android components. Punches and points are
 * boxed, so they can be left null. The primitive location and flag fields default to 0 and false.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbetia.toolkit.utils.iM3ParcelHelper;

import java.math.BigDecimal;
import java.util.Date;

/**
 * This domain object is sent to the server for adding loyalty points to an Accounts' pass.
 */
public final class PMAddLoyaltyPointsRequest extends BaseRequest implements Parcelable
{



    // PRIVATE MEMBER VARIABLES *****************************************************************
    //
    private BigDecimal mAmount;
    private Date mTransactionDateTime;
    private String mComments;
    private double mLatitude;
    private double mLongitude;
    private int mAltitude;
    private boolean mIsManualEntry;
    private boolean mOverride;
    /**
     * Null here means no punch count was set, which a primitive int could not express.
     */
    private Integer mPunches;
    private Integer mPoints;
    private PMLineItem[] mLineItems;
    private String[] mRedeemedRewardExternalIdentifiers;

    // CONSTRUCTORS *****************************************************************************
    //
    public PMAddLoyaltyPointsRequest() { }

    /**
     * Must read in the order writeToParcel writes; the nullable amount, date, punches and points
     * go through the helper's paired read methods.
     */
    public PMAddLoyaltyPointsRequest(Parcel in)
    {
        mAmount = iM3ParcelHelper.readBigDecimal(in);
        mTransactionDateTime = iM3ParcelHelper.readDate(in);
        mComments = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mAltitude = in.readInt();
        mIsManualEntry = iM3ParcelHelper.readBoolean(in);
        mOverride = iM3ParcelHelper.readBoolean(in);
        mPunches = iM3ParcelHelper.readInteger(in);
        mPoints = iM3ParcelHelper.readInteger(in);
        // createTypedArray rebuilds each line item with its CREATOR and returns null when a null
        // array was written.
        mLineItems = in.createTypedArray(PMLineItem.CREATOR);
        mRedeemedRewardExternalIdentifiers = in.createStringArray();
    }



    // PARCELABLE *******************************************************************************
    //
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        iM3ParcelHelper.write(dest, mAmount);
        iM3ParcelHelper.write(dest, mTransactionDateTime);
        dest.writeString(mComments);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeInt(mAltitude);
        iM3ParcelHelper.write(dest, mIsManualEntry);
        iM3ParcelHelper.write(dest, mOverride);
        iM3ParcelHelper.write(dest, mPunches);
        iM3ParcelHelper.write(dest, mPoints);
        // Passes the flags on to each line item's writeToParcel.
        dest.writeTypedArray(mLineItems, flags);
        dest.writeStringArray(mRedeemedRewardExternalIdentifiers);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    // CREATOR **********************************************************************************
    //
    public static final Creator<PMAddLoyaltyPointsRequest> CREATOR = new Creator<PMAddLoyaltyPointsRequest>()
    {
        @Override
        public PMAddLoyaltyPointsRequest createFromParcel(Parcel in)
        {
            return new PMAddLoyaltyPointsRequest(in);
        }
        @Override
        public PMAddLoyaltyPointsRequest[] newArray(int size)
        {
            return new PMAddLoyaltyPointsRequest[size];
        }
    };


    // GETTERS / SETTERS ************************************************************************
    //
    public BigDecimal getAmount()
    {
        return mAmount;
    }
    /**
     * Returns this for chaining. For example, new PMAddLoyaltyPointsRequest().setAmount(new
     * BigDecimal("12.50")).setPoints(5).setManualEntry(true) leaves punches null and latitude,
     * longitude and altitude at 0.
     */
    public PMAddLoyaltyPointsRequest setAmount(BigDecimal value)
    {
        mAmount = value;
        return this;
    }

    public Date getTransactionDateTime()
    {
        return mTransactionDateTime;
    }
    public PMAddLoyaltyPointsRequest setTransactionDateTime(Date value)
    {
        mTransactionDateTime = value;
        return this;
    }

    public String getComments()
    {
        return mComments;
    }
    public PMAddLoyaltyPointsRequest setComments(String value)
    {
        mComments = value;
        return this;
    }

    public double getLatitude()
    {
        return mLatitude;
    }
    public PMAddLoyaltyPointsRequest setLatitude(double value)
    {
        mLatitude = value;
        return this;
    }

    public double getLongitude()
    {
        return mLongitude;
    }
    public PMAddLoyaltyPointsRequest setLongitude(double value)
    {
        mLongitude = value;
        return this;
    }

    public int getAltitude()
    {
        return mAltitude;
    }
    public PMAddLoyaltyPointsRequest setAltitude(int value)
    {
        mAltitude = value;
        return this;
    }

    public boolean isManualEntry()
    {
        return mIsManualEntry;
    }
    /**
     * The setter drops the "is" prefix of isManualEntry but writes the same mIsManualEntry field.
     */
    public PMAddLoyaltyPointsRequest setManualEntry(boolean isManualEntry)
    {
        mIsManualEntry = isManualEntry;
        return this;
    }

    public boolean isOverride()
    {
        return mOverride;
    }
    public PMAddLoyaltyPointsRequest setOverride(boolean value)
    {
        mOverride = value;
        return this;
    }

    public Integer getPunches()
    {
        return mPunches;
    }
    /**
     * Passing null clears a punch count that was set earlier.
     */
    public PMAddLoyaltyPointsRequest setPunches(Integer value)
    {
        mPunches = value;
        return this;
    }

    public Integer getPoints()
    {
        return mPoints;
    }
    public PMAddLoyaltyPointsRequest setPoints(Integer value)
    {
        mPoints = value;
        return this;
    }

    public PMLineItem[] getLineItems()
    {
        return mLineItems;
    }
    public PMAddLoyaltyPointsRequest setLineItems(PMLineItem[] lineItems)
    {
        mLineItems = lineItems;
        return this;
    }

    public String[] getRedeemedRewardExternalIdentifiers()
    {
        return mRedeemedRewardExternalIdentifiers;
    }
    /**
     * Stores the array reference as given, so later edits to the caller's array change what is
     * parceled or serialized.
     */
    public PMAddLoyaltyPointsRequest setRedeemedRewardExternalIdentifiers(String[] value)
    {
        mRedeemedRewardExternalIdentifiers = value;
        return this;
    }

}
