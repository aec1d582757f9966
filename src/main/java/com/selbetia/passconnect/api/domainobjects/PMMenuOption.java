/*
 * A single menu option, made of a name and an optional price, that can be passed between
 * components as a Parcelable.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class PMMenuOption implements Parcelable
{
	private String mName;
	private BigDecimal mPrice;

	public PMMenuOption()
	{
	}

	public PMMenuOption(Parcel in)
	{
		mName = in.readString();
		// The price is read back as the string written by writeToParcel; null means no price,
		// otherwise the BigDecimal is rebuilt with its original scale.
		String price = in.readString();
		if (price != null)
			mPrice = new BigDecimal(price);
	}

	/* Parcelable Implementation */
	public static final Creator<PMMenuOption> CREATOR = new Creator<PMMenuOption>()
	{
		public PMMenuOption createFromParcel(Parcel in)
		{
			return new PMMenuOption(in);
		}

		public PMMenuOption[] newArray(int size)
		{
			return new PMMenuOption[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mName);
		dest.writeString(mPrice == null ? null : mPrice.toString());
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

	public BigDecimal getPrice()
	{
		return mPrice;
	}
}
