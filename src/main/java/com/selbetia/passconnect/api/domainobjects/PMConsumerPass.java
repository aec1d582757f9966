/*
 * Holds a snapshot of a pass owned by a consumer: identifiers, account and agency, status and
 * type, dates, loyalty counters, and an array of display fields. It is filled only by
 * readFromParcel, which the Parcel constructor calls, and it is written by writeToParcel in the
 * same order. Enum-like types travel as int IDs with 0 for null, dates as epoch milliseconds with
 * 0 for null, amounts as strings with "" for null, and the redeem flag as a byte.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbetia.passconnect.api.constants.PMTypes.PassStatusType;
import com.selbetia.passconnect.api.constants.PMTypes.PassTemplateLoyaltyTransactionType;
import com.selbetia.passconnect.api.constants.PMTypes.PassType;

import java.math.BigDecimal;
import java.util.Date;

public final class PMConsumerPass implements Parcelable
{
	// ************************************************************************
	// Members, Parcelable Fields
	// ************************************************************************
	public static final Parcelable.Creator<PMConsumerPass>	CREATOR	= new Parcelable.Creator<PMConsumerPass>()
																	{
																		public PMConsumerPass createFromParcel(
																				Parcel in )
																		{
																			return new PMConsumerPass( in );
																		}

																		public PMConsumerPass[] newArray( int size )
																		{
																			return new PMConsumerPass[size];
																		}
																	};

	// ************************************************************************
	// Members, Serialized Fields
	// ************************************************************************
	private String											mPassId;
	private String											mPassTemplateId;
	private String											mParentPassTemplateId;
	/**
	 * Declared before the account fields but written after the description; only the matching
	 * order in writeToParcel and readFromParcel matters.
	 */
	private PassType										mPassTemplateTypeId;
	private String											mAccountId;
	private String											mAccountName;
	private PassStatusType									mPassStatusTypeId;
	private String											mExternalIdentifier;
	private String											mDescription;
	private Date											mCreationDateTime;
	private Date											mRevisionDateTime;
	private String											mCurrentStripImageUrl;
	private boolean											mAllowRedeem;
	private Date											mExpirationDateTime;
	private PassTemplateLoyaltyTransactionType				mLoyaltyTransactionTypeId;
	/**
	 * Counters are BigDecimal so a scale such as 12.50 survives the round trip through its string
	 * form.
	 */
	private BigDecimal										mCurrentCount;
	private BigDecimal										mTotalCount;
	private BigDecimal										mRewardThreshold;
	private String											mAuthenticationToken;
	private PMConsumerPassField[]							mFields;
	private String											mAgencyId;
	private String											mAgencyName;
	private String											mBrandImageUrl;
	
	// ************************************************************************
	// Constructors
	// ************************************************************************
	public PMConsumerPass()
	{
		super();
	}

	public PMConsumerPass( Parcel in )
	{
		super();

		readFromParcel( in );
	}

	// ************************************************************************
	// Parcelable Implementation
	// ************************************************************************
	public void writeToParcel( Parcel dest, int flags )
	{
		// Every write here has a matching read at the same position in readFromParcel; adding a
		// field means adding it at the same point in both.
		dest.writeString( mPassId );
		dest.writeString( mPassTemplateId );
		dest.writeString( mParentPassTemplateId );
		dest.writeString( mAccountId );
		dest.writeString( mAccountName );
		// A null status cannot supply getId, so 0 is written; getById decides what 0 reads back
		// as.
		dest.writeInt( ( mPassStatusTypeId == null ) ? 0 : mPassStatusTypeId.getId() );
		dest.writeString( mExternalIdentifier );
		dest.writeString( mDescription );
		dest.writeInt( ( mPassTemplateTypeId == null ) ? 0 : mPassTemplateTypeId.getId() );
		dest.writeLong( ( mCreationDateTime == null ) ? 0 : mCreationDateTime.getTime() );
		dest.writeLong( ( mRevisionDateTime == null ) ? 0 : mRevisionDateTime.getTime() );
		dest.writeString( mCurrentStripImageUrl );
		// Stored as one byte; readFromParcel treats only 1 as true.
		dest.writeByte( (byte) ( mAllowRedeem ? 1 : 0 ) );
		// As with the other dates, 0 marks null, so epoch zero itself reads back as null.
		dest.writeLong( ( mExpirationDateTime == null ) ? 0 : mExpirationDateTime.getTime() );
		dest.writeInt( ( mLoyaltyTransactionTypeId == null ) ? 0 : mLoyaltyTransactionTypeId.getId() );
		// "" marks null. For example, a count of 12.50 is written as "12.50" and rebuilt by new
		// BigDecimal with the same value and scale.
		dest.writeString( ( mCurrentCount == null ) ? "" : mCurrentCount.toString() );
		dest.writeString( ( mTotalCount == null ) ? "" : mTotalCount.toString() );
		dest.writeString( ( mRewardThreshold == null ) ? "" : mRewardThreshold.toString() );
		dest.writeString( mAuthenticationToken );
		// Each element is written through PMConsumerPassField.writeToParcel, and createTypedArray
		// in readFromParcel rebuilds it with PMConsumerPassField.CREATOR.
		dest.writeTypedArray( mFields, 0 );
		dest.writeString( mAgencyId );
		dest.writeString( mAgencyName );
	}

	private void readFromParcel( Parcel in )
	{
		mPassId = in.readString();
		mPassTemplateId = in.readString();
		mParentPassTemplateId = in.readString();
		mAccountId = in.readString();
		mAccountName = in.readString();
		mPassStatusTypeId = PassStatusType.getById( in.readInt() );
		mExternalIdentifier = in.readString();
		mDescription = in.readString();
		mPassTemplateTypeId = PassType.getById( in.readInt() );
		// One local is reused for the creation, revision and expiration timestamps; each 0 leaves
		// its date null.
		long dt = in.readLong();
		if ( dt != 0 )
		{
			mCreationDateTime = new Date( dt );
		}
		dt = in.readLong();
		if ( dt != 0 )
		{
			mRevisionDateTime = new Date( dt );
		}
		mCurrentStripImageUrl = in.readString();
		// Compares with 1, matching the 1 or 0 byte written by writeToParcel.
		mAllowRedeem = (in.readByte() == 1);
		dt = in.readLong();
		if ( dt != 0 )
		{
			mExpirationDateTime = new Date( dt );
		}

		mLoyaltyTransactionTypeId = PassTemplateLoyaltyTransactionType.getById( in.readInt() );
		// writeToParcel writes "" rather than null for these amounts, so length() is safe on
		// parcels it produced; an empty string leaves the field null.
		String s = in.readString();
		if ( s.length() > 0 )
		{
			mCurrentCount = new BigDecimal( s );
		}
		s = in.readString();
		if ( s.length() > 0 )
		{
			mTotalCount = new BigDecimal( s );
		}
		s = in.readString();
		if ( s.length() > 0 )
		{
			mRewardThreshold = new BigDecimal( s );
		}

		mAuthenticationToken = in.readString();
		// Rebuilds the field array element by element with PMConsumerPassField.CREATOR.
		mFields = in.createTypedArray( PMConsumerPassField.CREATOR );
		mAgencyId = in.readString();
		mAgencyName = in.readString();
	}

	public int describeContents()
	{
		return 0;
	}

	// ************************************************************************
	// Getters/Setters, Serialized Fields
	// ************************************************************************
	public String getPassId()
	{
		return mPassId;
	}

	public String getPassTemplateId()
	{
		return mPassTemplateId;
	}

	public String getParentPassTemplateId()
	{
		return mParentPassTemplateId;
	}

	public String getAccountId()
	{
		return mAccountId;
	}

	public String getAccountName()
	{
		return mAccountName;
	}

	public PassStatusType getPassStatusType()
	{
		return mPassStatusTypeId;
	}

	public String getExternalIdentifier()
	{
		return mExternalIdentifier;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public PassType getPassTemplateType()
	{
		return mPassTemplateTypeId;
	}

	public Date getCreationDateTime()
	{
		return mCreationDateTime;
	}

	public Date getRevisionDateTime()
	{
		return mRevisionDateTime;
	}

	public String getCurrentStripImageUrl()
	{
		return mCurrentStripImageUrl;
	}

	public boolean getAllowRedeem()
	{
		return mAllowRedeem;
	}

	public Date getExpirationDateTime()
	{
		return mExpirationDateTime;
	}

	public PassTemplateLoyaltyTransactionType getLoyaltyTransactionType()
	{
		return mLoyaltyTransactionTypeId;
	}

	public BigDecimal getCurrentCount()
	{
		return mCurrentCount;
	}

	public BigDecimal getTotalCount()
	{
		return mTotalCount;
	}

	public BigDecimal getRewardThreshold()
	{
		return mRewardThreshold;
	}

	public String getAuthenticationToken()
	{
		return mAuthenticationToken;
	}

	public PMConsumerPassField[] getFields()
	{
		return mFields;
	}

	public String getAgencyId()
	{
		return mAgencyId;
	}

	public String getAgencyName()
	{
		return mAgencyName;
	}

	public String getBrandImageUrl()
	{
		return mBrandImageUrl;
	}
}
