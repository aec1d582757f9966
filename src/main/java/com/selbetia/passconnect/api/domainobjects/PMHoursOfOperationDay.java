/*
 * One day of opening hours: an int day value and its time ranges, parcelled as part of
 * PMHoursOfOperation.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

public class PMHoursOfOperationDay implements Parcelable
{
	private int						mDay;
	private PMHoursOfOperationTime[] mTimes;

	/**
	 * Reads the day and then the time array, matching the order of writeToParcel; a null times
	 * array written there comes back as null.
	 */
	protected PMHoursOfOperationDay(Parcel in)
	{
		mDay = in.readInt();
		mTimes = in.createTypedArray(PMHoursOfOperationTime.CREATOR);
	}

	public int getDay() {
		return mDay;
	}

	public PMHoursOfOperationTime[] getTimes() {
		return mTimes;
	}

	public static final Creator<PMHoursOfOperationDay> CREATOR = new Creator<PMHoursOfOperationDay>()
	{
		@Override
		public PMHoursOfOperationDay createFromParcel(Parcel in)
		{
			return new PMHoursOfOperationDay(in);
		}

		@Override
		public PMHoursOfOperationDay[] newArray(int size)
		{
			return new PMHoursOfOperationDay[size];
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
		dest.writeInt(mDay);
		dest.writeTypedArray(mTimes, 0);
	}
}
