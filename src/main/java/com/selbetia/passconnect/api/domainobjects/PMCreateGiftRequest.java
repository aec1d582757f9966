/*
 * Holds the inputs for creating a gift: issuance, fulfillment and for-self flags, card number,
 * CVV, expiry, amount, sender, recipient and message. It carries them between Android components
 * as a Parcelable. Fluent setters return the same instance, so a request can be built in one
 * chained expression. The parcel constructor reads fields in exactly the order writeToParcel
 * writes them, so any field that is added or moved must change in both places together.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Date;

public final class PMCreateGiftRequest extends BaseRequest implements Parcelable
{

	private boolean	mIsIssuance;
	private boolean	mPhysicalFulfillment;
	private boolean	mForSelf;
	private String	mCardNumber;
	private int			mCVV;
	private Date		mExpDate;
	private BigDecimal	mAmount;
	private PMConsumer	mSender;
	private PMConsumer	mRecipient;
	private String		mMessage;

	public PMCreateGiftRequest()
	{
	}

	public PMCreateGiftRequest(Parcel source)
	{
		// Booleans travel as one byte each; any nonzero byte reads back as true.
		mIsIssuance = source.readByte() != 0;
		mPhysicalFulfillment = source.readByte() != 0;
		mForSelf = source.readByte() != 0;
		mCardNumber = source.readString();
		mCVV = source.readInt();
		// An expiry of 0 stands for no date, so a Date at exactly millisecond 0 of the epoch also
		// reads back as null.
		long time = source.readLong();
		if (time != 0)
			mExpDate = new Date(time);
		// The amount travels as its string form, which keeps both value and scale: 12.50 is
		// written as "12.50" and rebuilt with scale 2; null is written as null and left null.
		String amount = source.readString();
		if (amount != null)
			mAmount = new BigDecimal(amount);
		// Sender and recipient are nested parcelables; PMConsumer's class loader lets the platform
		// resolve the class recorded in the parcel.
		mSender = source.readParcelable(PMConsumer.class.getClassLoader());
		mRecipient = source.readParcelable(PMConsumer.class.getClassLoader());
		mMessage = source.readString();
	}

	/* Parcelable Implementation */
	public static final Parcelable.Creator<PMCreateGiftRequest> CREATOR = new Parcelable.Creator<PMCreateGiftRequest>()
	{
		public PMCreateGiftRequest createFromParcel(Parcel in)
		{
			return new PMCreateGiftRequest(in);
		}

		public PMCreateGiftRequest[] newArray(int size)
		{
			return new PMCreateGiftRequest[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeByte((byte) (mIsIssuance ? 1 : 0));
		dest.writeByte((byte) (mPhysicalFulfillment ? 1 : 0));
		dest.writeByte((byte) (mForSelf ? 1 : 0));
		dest.writeString(mCardNumber);
		dest.writeInt(mCVV);
		dest.writeLong(mExpDate == null ? 0 : mExpDate.getTime());
		dest.writeString(mAmount == null ? null : mAmount.toString());
		// The incoming flags are passed on to the nested consumers, unlike the typed arrays in the
		// other classes, which are written with 0.
		dest.writeParcelable(mSender, flags);
		dest.writeParcelable(mRecipient, flags);
		dest.writeString(mMessage);
	}

	public boolean isIssuance()
	{
		return mIsIssuance;
	}

	/**
	 * Each setter stores the value as given and returns this for chaining.
	 */
	public PMCreateGiftRequest setIssuance(boolean isIssuance)
	{
		mIsIssuance = isIssuance;
		return this;
	}

	public boolean isPhysicalFulfillment()
	{
		return mPhysicalFulfillment;
	}

	public PMCreateGiftRequest setPhysicalFulfillment(boolean physicalFulfillment)
	{
		mPhysicalFulfillment = physicalFulfillment;
		return this;
	}

	public boolean isForSelf()
	{
		return mForSelf;
	}

	public PMCreateGiftRequest setForSelf(boolean forSelf)
	{
		mForSelf = forSelf;
		return this;
	}

	public String getCardNumber()
	{
		return mCardNumber;
	}

	public PMCreateGiftRequest setCardNumber(String cardNumber)
	{
		mCardNumber = cardNumber;
		return this;
	}

	public int getCVV()
	{
		return mCVV;
	}

	public PMCreateGiftRequest setCvv(int cvv)
	{
		mCVV = cvv;
		return this;
	}

	public Date getExpDate()
	{
		return mExpDate;
	}

	public PMCreateGiftRequest setExpDate(Date expDate)
	{
		mExpDate = expDate;
		return this;
	}

	public BigDecimal getAmount()
	{
		return mAmount;
	}

	public PMCreateGiftRequest setAmount(BigDecimal amount)
	{
		mAmount = amount;
		return this;
	}

	public PMConsumer getSender()
	{
		return mSender;
	}

	public PMCreateGiftRequest setSender(PMConsumer sender)
	{
		mSender = sender;
		return this;
	}

	public PMConsumer getRecipient()
	{
		return mRecipient;
	}

	public PMCreateGiftRequest setRecipient(PMConsumer recipient)
	{
		mRecipient = recipient;
		return this;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public PMCreateGiftRequest setMessage(String message)
	{
		mMessage = message;
		return this;
	}
}
