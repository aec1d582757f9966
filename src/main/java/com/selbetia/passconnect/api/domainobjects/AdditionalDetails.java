/*
 * Carries template-specific pass values (a pass type, loyalty transaction and loyalty types,
 * counts, thresholds, balances and a strip image URL) between Android components through a Parcel.
 * The Parcel constructor and writeToParcel handle the same nine fields in one fixed order, because
 * a Parcel holds no field names and each read simply takes the next value. The three enum fields
 * travel as int ids, with 0 written for null. The BigDecimal fields go through the helper's paired
 * read and write methods. There are no setters: values are set only by the constructor that reads
 * a Parcel, and the getters return them as stored.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.toolkit.utils.iM3ParcelHelper;

import java.math.BigDecimal;

/**
 * This domain object defines template-specific additional details.
 */
public class AdditionalDetails implements Parcelable
{



    // PRIVATE MEMBER VARIABLES *****************************************************************
    //
    private PMTypes.PassType mTemplateTypeId;
    private BigDecimal mTransactionCount;
    private PMTypes.PassTemplateLoyaltyTransactionType mLoyaltyTransactionTypeId;
    private BigDecimal mRewardThreshold;
    private BigDecimal mLoyaltyTransactionMaxAllowed;
    private String mCurrentStripImageUrl;
    private PMTypes.PassLoyaltyType mLoyaltyTypeId;
    private BigDecimal mAccountBalance;
    private BigDecimal mMonetaryValue;

    // CONSTRUCTORS *****************************************************************************
    //
    public AdditionalDetails() { }

    /**
     * Rebuilds an instance written by writeToParcel, reading in exactly its order; moving or
     * dropping one read shifts every later field onto the wrong value.
     */
    public AdditionalDetails(Parcel in)
    {
        // The int is turned back into a PassType through getById, so a null written as 0 comes
        // back as whatever getById gives for 0.
        mTemplateTypeId = PMTypes.PassType.getById(in.readInt());
        mTransactionCount = iM3ParcelHelper.readBigDecimal(in);
        mLoyaltyTransactionTypeId = PMTypes.PassTemplateLoyaltyTransactionType.getById(in.readInt());
        mRewardThreshold = iM3ParcelHelper.readBigDecimal(in);
        mLoyaltyTransactionMaxAllowed = iM3ParcelHelper.readBigDecimal(in);
        mCurrentStripImageUrl = in.readString();
        mLoyaltyTypeId = PMTypes.PassLoyaltyType.getById(in.readInt());
        mAccountBalance = iM3ParcelHelper.readBigDecimal(in);
        mMonetaryValue = iM3ParcelHelper.readBigDecimal(in);
    }



    // PARCELABLE *******************************************************************************
    //
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // A null enum is written as 0 so its slot still takes one int and the reads after it stay
        // aligned.
        dest.writeInt(mTemplateTypeId == null ? 0 : mTemplateTypeId.getId());
        iM3ParcelHelper.write(dest, mTransactionCount);
        dest.writeInt(mLoyaltyTransactionTypeId == null ? 0 : mLoyaltyTransactionTypeId.getId());
        iM3ParcelHelper.write(dest, mRewardThreshold);
        iM3ParcelHelper.write(dest, mLoyaltyTransactionMaxAllowed);
        dest.writeString(mCurrentStripImageUrl);
        dest.writeInt(mLoyaltyTypeId == null ? 0 : mLoyaltyTypeId.getId());
        iM3ParcelHelper.write(dest, mAccountBalance);
        iM3ParcelHelper.write(dest, mMonetaryValue);
    }

    /**
     * No file descriptors are held, so no content flags are reported.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    // CREATOR **********************************************************************************
    //
    public static final Creator<AdditionalDetails> CREATOR = new Creator<AdditionalDetails>()
    {
        @Override
        public AdditionalDetails createFromParcel(Parcel in)
        {
            return new AdditionalDetails(in);
        }

        @Override
        public AdditionalDetails[] newArray(int size)
        {
            return new AdditionalDetails[size];
        }
    };


    // GETTERS **********************************************************************************
    //

    public PMTypes.PassType getTemplateType()
    {
        return mTemplateTypeId;
    }

    public BigDecimal getTransactionCount()
    {
        return mTransactionCount;
    }

    public PMTypes.PassTemplateLoyaltyTransactionType getLoyaltyTransactionType()
    {
        return mLoyaltyTransactionTypeId;
    }

    public BigDecimal getRewardThreshold()
    {
        return mRewardThreshold;
    }

    public BigDecimal getLoyaltyTransactionMaxAllowed()
    {
        return mLoyaltyTransactionMaxAllowed;
    }

    public String getCurrentStripImageUrl()
    {
        return mCurrentStripImageUrl;
    }

    public PMTypes.PassLoyaltyType getLoyaltyType()
    {
        return mLoyaltyTypeId;
    }

    public BigDecimal getAccountBalance()
    {
        return mAccountBalance;
    }

    public BigDecimal getMonetaryValue()
    {
        return mMonetaryValue;
    }


}
