/*
 * Carries one consumer pass field template (a type, a key, a label and a default value) between
 * Android components as a Parcelable. There are no setters, so the values come only from parceling
 * or from code that fills the fields directly.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbetia.passconnect.api.constants.PMTypes;

public final class PMConsumerPassFieldTemplate implements Parcelable
{
	private PMTypes.PassFieldTemplateType	mPassFieldTemplateTypeId;
	private String							mKey;
	private String							mLabel;
	private String							mDefaultValue;

	public PMConsumerPassFieldTemplate()
	{
	}

	public PMConsumerPassFieldTemplate(Parcel source)
	{
		readFromParcel(source);
	}

	/* Parcelable Implementation */
	public static final Creator<PMConsumerPassFieldTemplate> CREATOR = new Creator<PMConsumerPassFieldTemplate>()
	{
		public PMConsumerPassFieldTemplate createFromParcel(Parcel in)
		{
			return new PMConsumerPassFieldTemplate(in);
		}

		public PMConsumerPassFieldTemplate[] newArray(int size)
		{
			return new PMConsumerPassFieldTemplate[size];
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
		// A null type is written as 0; on reading, PassFieldTemplateType.getById decides what 0
		// maps back to.
		dest.writeInt((mPassFieldTemplateTypeId == null) ? 0 : mPassFieldTemplateTypeId.getId());
		dest.writeString(mKey);
		dest.writeString(mLabel);
		dest.writeString(mDefaultValue);
	}

	private void readFromParcel(Parcel source)
	{
		// Reads in the exact order writeToParcel wrote: the int type id, then key, label and
		// default value; reordering either side shifts every later value.
		mPassFieldTemplateTypeId = PMTypes.PassFieldTemplateType.getById(source.readInt());
		mKey = source.readString();
		mLabel = source.readString();
		mDefaultValue = source.readString();

	}

	/* Public Methods */
	public PMTypes.PassFieldTemplateType getPassFieldTemplateType()
	{
		return mPassFieldTemplateTypeId;
	}

	public String getKey()
	{
		return mKey;
	}

	public String getLabel()
	{
		return mLabel;
	}

	public String getDefaultValue()
	{
		return mDefaultValue;
	}
}
