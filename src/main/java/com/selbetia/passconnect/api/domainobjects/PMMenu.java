/*
 * A named menu made of sections, parcelled with its PMMenuSection array nested as typed
 * parcelables.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

public class PMMenu implements Parcelable
{
	private String			mName;
	private PMMenuSection[] mSections;

	public PMMenu()
	{
	}

	public PMMenu(Parcel in)
	{
		mName = in.readString();
		// Sections must be read after the name to match writeToParcel; a null array written there
		// reads back as null.
		mSections = in.createTypedArray(PMMenuSection.CREATOR);
	}

	/* Parcelable Implementation */
	public static final Creator<PMMenu> CREATOR = new Creator<PMMenu>()
	{
		public PMMenu createFromParcel(Parcel in)
		{
			return new PMMenu(in);
		}

		public PMMenu[] newArray(int size)
		{
			return new PMMenu[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mName);
		dest.writeTypedArray(mSections, 0);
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

	/**
	 * Returns the stored array itself, so changes the caller makes to it show up in this menu.
	 */
	public PMMenuSection[] getSections()
	{
		return mSections;
	}
}
