/*
 * One menu entry with an item flag, a name, text, a description, an optional price and nested
 * option groups, passed between components as a Parcelable.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class PMMenuItem implements Parcelable
{
	private boolean mIsItem;
	private String			mName;
	private String			mText;
	private String			mDescription;
	private BigDecimal		mPrice;
	private PMMenuOptionGroup[] mOptionGroups;

	public PMMenuItem()
	{
	}

	public PMMenuItem(Parcel in)
	{
		// The flag travels as one byte; any nonzero value reads as true.
		mIsItem = in.readByte() != 0;
		mName = in.readString();
		mText = in.readString();
		mDescription = in.readString();
		// Price travels as a string so that value and scale both survive: 4.50 stays 4.50. A null
		// price is written as null and left null here.
		String price = in.readString();
		if (price != null)
			mPrice = new BigDecimal(price);
		// Option groups are read last, matching writeToParcel, and each group is rebuilt through
		// PMMenuOptionGroup.CREATOR.
		mOptionGroups = in.createTypedArray(PMMenuOptionGroup.CREATOR);
	}

	/* Parcelable Implementation */
	public static final Creator<PMMenuItem> CREATOR = new Creator<PMMenuItem>()
	{
		public PMMenuItem createFromParcel(Parcel in)
		{
			return new PMMenuItem(in);
		}

		public PMMenuItem[] newArray(int size)
		{
			return new PMMenuItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeByte((byte) (mIsItem ? 1 : 0));
		dest.writeString(mName);
		dest.writeString(mText);
		dest.writeString(mDescription);
		dest.writeString(mPrice == null ? null : mPrice.toString());
		dest.writeTypedArray(mOptionGroups, 0);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/* Public Methods */
	public boolean isItem()
	{
		return mIsItem;
	}

	public String getName()
	{
		return mName;
	}

	public String getText()
	{
		return mText;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public BigDecimal getPrice()
	{
		return mPrice;
	}

	public PMMenuOptionGroup[] getOptionGroups()
	{
		return mOptionGroups;
	}
}
