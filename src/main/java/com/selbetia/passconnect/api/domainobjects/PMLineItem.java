/*
 * Describes one line item: a name, unit amount, quantity, comments and category type. Fluent
 * setters build it, and the Parcelable methods carry it between components, with the parcel
 * constructor reading fields in the same order that writeToParcel writes them.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.toolkit.utils.iM3ParcelHelper;

import java.math.BigDecimal;

public final class PMLineItem implements Parcelable
{
	private String						mName;
	private BigDecimal					mUnitAmount;
	private int							mQuantity;
	private String						mComments;
	private PMTypes.LineItemCategoryType	mLineItemCategoryTypeId;

	public PMLineItem()
	{
	}

	public PMLineItem(Parcel source)
	{
		mName = source.readString();
		// The unit amount is read and written through iM3ParcelHelper, so both sides must keep
		// using that helper's matching pair.
		mUnitAmount = iM3ParcelHelper.readBigDecimal(source);
		mQuantity = source.readInt();
		mComments = source.readString();
		// The category travels as its int id; a null category is written as 0, and getById decides
		// what 0 reads back as.
		mLineItemCategoryTypeId = PMTypes.LineItemCategoryType.getById(source.readInt());
	}

	/* Parcelable Implementation */
	public static final Creator<PMLineItem> CREATOR = new Creator<PMLineItem>()
	{
		public PMLineItem createFromParcel(Parcel in)
		{
			return new PMLineItem(in);
		}

		public PMLineItem[] newArray(int size)
		{
			return new PMLineItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mName);
		iM3ParcelHelper.write(dest, mUnitAmount);
		dest.writeInt(mQuantity);
		dest.writeString(mComments);
		dest.writeInt((mLineItemCategoryTypeId == null ? 0 : mLineItemCategoryTypeId.getId()));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/* Public Methods */
	public String getName()
	{
		return mName;
	}

	public PMLineItem setName(String name)
	{
		mName = name;
		return this;
	}

	public BigDecimal getUnitAmount()
	{
		return mUnitAmount;
	}

	public PMLineItem setUnitAmount(BigDecimal unitAmount)
	{
		mUnitAmount = unitAmount;
		return this;
	}

	public int getQuantity()
	{
		return mQuantity;
	}

	/**
	 * Any int is accepted, including zero or a negative number; nothing here checks the quantity.
	 */
	public PMLineItem setQuantity(int quantity)
	{
		mQuantity = quantity;
		return this;
	}

	public String getComments()
	{
		return mComments;
	}

	public PMLineItem setComments(String comments)
	{
		mComments = comments;
		return this;
	}

	public PMTypes.LineItemCategoryType getLineItemCategoryTypeId()
	{
		return mLineItemCategoryTypeId;
	}

	public PMLineItem setLineItemCategoryTypeId(PMTypes.LineItemCategoryType lineItemCategoryType)
	{
		mLineItemCategoryTypeId = lineItemCategoryType;
		return this;
	}
}
