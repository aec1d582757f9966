/*
 * One open and close pair of Dates within a day of opening hours, parcelled inside
 * PMHoursOfOperationDay.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbetia.toolkit.utils.iM3ParcelHelper;

import java.util.Date;

public class PMHoursOfOperationTime implements Parcelable
{
	private Date mOpen;
	private Date mClose;

	protected PMHoursOfOperationTime(Parcel in)
	{
		// Open is read before close, mirroring writeToParcel; both go through iM3ParcelHelper, so
		// that helper's readDate and write must agree on the encoding.
		mOpen = iM3ParcelHelper.readDate(in);
		mClose = iM3ParcelHelper.readDate(in);
	}

	public Date getOpen() {
		return mOpen;
	}

	public Date getClose() {
		return mClose;
	}

	public static final Creator<PMHoursOfOperationTime> CREATOR = new Creator<PMHoursOfOperationTime>()
	{
		@Override
		public PMHoursOfOperationTime createFromParcel(Parcel in)
		{
			return new PMHoursOfOperationTime(in);
		}

		@Override
		public PMHoursOfOperationTime[] newArray(int size)
		{
			return new PMHoursOfOperationTime[size];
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
		iM3ParcelHelper.write(dest, mOpen);
		iM3ParcelHelper.write(dest, mClose);
	}
}
