/*
 * Models opening hours: an attribution flag and URL plus an array of per-day entries. It can be
 * built from JSON through Gson or passed between components as a Parcelable. The parcel form nests
 * each PMHoursOfOperationDay, which in turn nests its PMHoursOfOperationTime entries, so the read
 * and write orders of all three classes must stay aligned.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.PMFieldNamingStrategy;
import com.selbetia.passconnect.api.PMTypeAdapterFactory;
import com.selbetia.toolkit.utils.iM3ParcelHelper;

public class PMHoursOfOperation implements Parcelable
{
	private boolean					mRequiresAttribution;
	private String					mAttributionUrl;
	private PMHoursOfOperationDay[] mDays;

	public PMHoursOfOperation()
	{
	}

	protected PMHoursOfOperation(Parcel in)
	{
		mRequiresAttribution = iM3ParcelHelper.readBoolean(in);
		mAttributionUrl = in.readString();
		mDays = in.createTypedArray(PMHoursOfOperationDay.CREATOR);
	}

	public boolean getRequiresAttribution() {
		return mRequiresAttribution;
	}

	public String getAttributionUrl() {
		return mAttributionUrl;
	}

	public PMHoursOfOperationDay[] getDays() {
		return mDays;
	}

	/**
	 * A new Gson is built on every call, configured with the package's type adapter factory and
	 * field naming strategy.
	 */
	private static Gson getGson()
	{
		return new GsonBuilder().registerTypeAdapterFactory(new PMTypeAdapterFactory())
						  .setFieldNamingStrategy(new PMFieldNamingStrategy())
						  .create();
	}

	public static PMHoursOfOperation fromJson(String json)
	{
		PMHoursOfOperation hours;
		try
		{
			// Gson returns null rather than throwing when json is null.
			hours = getGson().fromJson(json, PMHoursOfOperation.class);
		}
		catch (JsonSyntaxException ex)
		{
			// Malformed JSON yields an empty instance: attribution not required, a null URL and
			// null days.
			hours = new PMHoursOfOperation();
		}

		return hours;
	}

	/* Parcelable Implementation */
	public static final Creator<PMHoursOfOperation> CREATOR = new Creator<PMHoursOfOperation>()
	{
		@Override
		public PMHoursOfOperation createFromParcel(Parcel in)
		{
			return new PMHoursOfOperation(in);
		}

		@Override
		public PMHoursOfOperation[] newArray(int size)
		{
			return new PMHoursOfOperation[size];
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
		iM3ParcelHelper.write(dest, mRequiresAttribution);
		dest.writeString(mAttributionUrl);
		// A null days array round-trips as null through createTypedArray.
		dest.writeTypedArray(mDays, 0);
	}
}
