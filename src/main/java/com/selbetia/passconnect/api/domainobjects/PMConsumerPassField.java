/*
 * Holds one labelled key and value shown on a pass, together with its template type. It can be
 * unparcelled through CREATOR, which calls the Parcel constructor and then readFromParcel. On the
 * wire it is an int type ID, with 0 standing for null, followed by key, label and value strings in
 * that order.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.selbetia.passconnect.api.constants.PMTypes.PassFieldTemplateType;

public final class PMConsumerPassField implements Parcelable
{
	// ************************************************************************
	// Members, Parcelable Fields
	// ************************************************************************
	public static final Parcelable.Creator<PMConsumerPassField>	CREATOR	= new Parcelable.Creator<PMConsumerPassField>()
																		{
																			public PMConsumerPassField createFromParcel(
																					Parcel in )
																			{
																				return new PMConsumerPassField(
																						in );
																			}

																			public PMConsumerPassField[] newArray(
																					int size )
																			{
																				return new PMConsumerPassField[size];
																			}
																		};

	// ************************************************************************
	// Members, Serialized Fields
	// ************************************************************************
	private	PassFieldTemplateType			mPassFieldTemplateTypeId;

	private String	mKey;
	private String	mLabel;
	private String  mValue;

	// ************************************************************************
	// Constructors
	// ************************************************************************
	public PMConsumerPassField()
	{
		super();
	}

	/**
	 * Fills every field from the parcel through readFromParcel; the no-argument constructor leaves
	 * them all null.
	 */
	public PMConsumerPassField( Parcel in )
	{
		super();

		readFromParcel( in );
	}

	// ************************************************************************
	// Parcelable Implementation
	// ************************************************************************
	public void writeToParcel( Parcel dest, int flags )
	{
		// A null type is written as 0 so the int slot is always present; getById on read decides
		// what 0 becomes.
		dest.writeInt( ( mPassFieldTemplateTypeId == null ) ? 0 : mPassFieldTemplateTypeId
				.getId() );
		dest.writeString( mKey );
		dest.writeString( mLabel );
		dest.writeString( mValue );
	}

	/**
	 * Reads the type ID first, then key, label and value, matching writeToParcel.
	 */
	private void readFromParcel( Parcel in )
	{
		mPassFieldTemplateTypeId = PassFieldTemplateType.getById( in.readInt() );

		// The strings may be null, since writeString and readString carry nulls unchanged.
		mKey = in.readString();
		mLabel = in.readString();
		mValue = in.readString();
	}

	public int describeContents()
	{
		return 0;
	}

	// ************************************************************************
	// Getters/Setters, Serialized Fields
	// ************************************************************************
	public PassFieldTemplateType getPassFieldTemplateType()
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

	public String getValue()
	{
		return mValue;
	}
}
