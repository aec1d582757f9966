/*
 * Holds a consumer's profile so it can be sent as a request and passed between Android components
 * as a Parcel. The consumer ID, email address and primary phone are plain fields. Every other
 * detail, such as name, phones, address and birthday, is kept as an Info entry tagged with a
 * ConsumerInfoType, and each named getter or setter reaches it through getInfo or setInfo.
 * writeToParcel and the Parcel constructor must read and write in the same order. Setters return
 * this so calls can be chained.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.selbetia.passconnect.api.constants.PMTypes.ConsumerInfoType;

import java.util.ArrayList;
import java.util.List;

public final class PMConsumer extends BaseRequest implements Parcelable
{
	// ************************************************************************
	// Members, Parcelable Fields
	// ************************************************************************
	public static final Parcelable.Creator<PMConsumer>	CREATOR	= new Parcelable.Creator<PMConsumer>()
																{
																	// Called by the framework when unparcelling;
																	// delegates to the Parcel constructor, which reads
																	// fields in writeToParcel order.
																	public PMConsumer createFromParcel( Parcel in )
																	{
																		return new PMConsumer( in );
																	}

																	public PMConsumer[] newArray( int size )
																	{
																		return new PMConsumer[size];
																	}
																};

	// ************************************************************************
	// Inner Classes
	// ************************************************************************
	static final class Info implements Parcelable
	{
		// ************************************************************************
		// Members, Parcelable Fields
		// ************************************************************************
		private ConsumerInfoType	mConsumerInfoTypeId;
		/**
		 * Text form of the detail; a null value is never stored through setInfo, because setting
		 * null removes the entry instead.
		 */
		private String				mValue;

		// ************************************************************************
		// Parcelable Implementation
		// ************************************************************************
		public static final Parcelable.Creator<Info>	CREATOR	= new Parcelable.Creator<Info>()
																{
																	public Info createFromParcel( Parcel in )
																	{
																		return new Info( in );
																	}

																	public Info[] newArray( int size )
																	{
																		return new Info[size];
																	}
																};

		// ************************************************************************
		// Constructors
		// ************************************************************************
		public Info()
		{
			super();
		}

		public Info( ConsumerInfoType consumerInfoTypeId, String value )
		{
			super();

			mConsumerInfoTypeId = consumerInfoTypeId;
			mValue = value;
		}

		public Info( Parcel in )
		{
			// Reads the type ID first, then the value, matching writeToParcel. A null type was
			// written as 0, so whatever getById returns for 0 becomes the type here.
			mConsumerInfoTypeId = ConsumerInfoType.getById( in.readInt() );
			mValue = in.readString();
		}

		@Override
		public void writeToParcel( Parcel dest, int flags )
		{
			// A missing type cannot supply getId, so 0 is written in its place; the int must come
			// before the string to match the Parcel constructor.
			dest.writeInt( ( mConsumerInfoTypeId == null ) ? 0 : mConsumerInfoTypeId.getId() );
			dest.writeString( mValue );
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		// ************************************************************************
		// Getters/Setters, Serialized Fields
		// ************************************************************************
		public ConsumerInfoType getConsumerInfoType()
		{
			return mConsumerInfoTypeId;
		}

		public String getValue()
		{
			return mValue;
		}

		public void setValue( String value )
		{
			// Only setInfo calls this, to overwrite an entry of the same type rather than add a
			// second one.
			mValue = value;
		}
	}

	// ************************************************************************
	// Members, Serialized Fields
	// ************************************************************************
	private String			mConsumerId;
	private String			mEmailAddress;
	private String			mPrimaryPhone;
	/**
	 * setInfo keeps at most one entry per ConsumerInfoType; getInfo returns the first match it
	 * finds.
	 */
	private List<Info>		mInfo;

	// ************************************************************************
	// Constructors
	// ************************************************************************
	public PMConsumer()
	{
		super();

		// Starting with an empty list lets getInfo and setInfo iterate without a null check on a
		// freshly built consumer.
		mInfo = new ArrayList<Info>();
	}

	public PMConsumer( Parcel in )
	{
		// Read order is ID, email, primary phone, then the Info list, exactly as writeToParcel
		// writes them.
		mConsumerId = in.readString();

		mEmailAddress = in.readString();
		mPrimaryPhone = in.readString();

		// Each element is rebuilt through Info.CREATOR, so its layout is whatever
		// Info.writeToParcel produced.
		mInfo = in.createTypedArrayList( Info.CREATOR );
	}

	// ************************************************************************
	// Parcelable Implementation
	// ************************************************************************
	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeString( mConsumerId );

		dest.writeString( mEmailAddress );
		dest.writeString( mPrimaryPhone );

		// Writes the list in the form createTypedArrayList in the Parcel constructor expects.
		dest.writeTypedList( mInfo );
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	// ************************************************************************
	// Getters/Setters, Serialized Fields
	// ************************************************************************
	public String getConsumerId()
	{
		return mConsumerId;
	}

	public String getEmailAddress()
	{
		return mEmailAddress;
	}

	public PMConsumer setEmailAddress( String emailAddress )
	{
		mEmailAddress = emailAddress;
		return this;
	}

	public String getPrimaryPhone()
	{
		return mPrimaryPhone;
	}

	public PMConsumer setPrimaryPhone( String primaryPhone )
	{
		mPrimaryPhone = primaryPhone;
		return this;
	}

	// ************************************************************************
	// Getters/Setters methods for consumer data
	// ************************************************************************
	public String getFirstName()
	{
		// Returns null when no FIRST_NAME entry exists; the other detail getters behave the same
		// for their own types.
		return getInfo( ConsumerInfoType.FIRST_NAME );
	}

	public PMConsumer setFirstName( String firstName )
	{
		// Passing null removes the entry rather than storing null; see setInfo.
		setInfo( ConsumerInfoType.FIRST_NAME, firstName );
		return this;
	}

	public String getLastName()
	{
		return getInfo( ConsumerInfoType.LAST_NAME );
	}

	public PMConsumer setLastName( String lastName )
	{
		setInfo( ConsumerInfoType.LAST_NAME, lastName );
		return this;
	}

	public String getHomePhone()
	{
		return getInfo( ConsumerInfoType.HOME_PHONE );
	}

	public PMConsumer setHomePhone( String homePhone )
	{
		setInfo( ConsumerInfoType.HOME_PHONE, homePhone );
		return this;
	}

	public String getCellPhone()
	{
		return getInfo( ConsumerInfoType.CELL_PHONE );
	}

	public PMConsumer setCellPhone( String cellPhone )
	{
		setInfo( ConsumerInfoType.CELL_PHONE, cellPhone );
		return this;
	}

	public String getWorkPhone()
	{
		return getInfo( ConsumerInfoType.WORK_PHONE );
	}

	public PMConsumer setWorkPhone( String workPhone )
	{
		setInfo( ConsumerInfoType.WORK_PHONE, workPhone );
		return this;
	}

	public String getAddressLine1()
	{
		return getInfo( ConsumerInfoType.ADDRESS_LINE_1 );
	}

	public PMConsumer setAddressLine1( String addressLine1 )
	{
		setInfo( ConsumerInfoType.ADDRESS_LINE_1, addressLine1 );
		return this;
	}

	public String getAddressLine2()
	{
		return getInfo( ConsumerInfoType.ADDRESS_LINE_2 );
	}

	public PMConsumer setAddressLine2( String addressLine2 )
	{
		setInfo( ConsumerInfoType.ADDRESS_LINE_2, addressLine2 );
		return this;
	}

	public String getCity()
	{
		return getInfo( ConsumerInfoType.CITY );
	}

	public PMConsumer setCity( String city )
	{
		setInfo( ConsumerInfoType.CITY, city );
		return this;
	}

	public String getState()
	{
		return getInfo( ConsumerInfoType.STATE );
	}

	public PMConsumer setState( String state )
	{
		setInfo( ConsumerInfoType.STATE, state );
		return this;
	}

	public String getPostalCode()
	{
		return getInfo( ConsumerInfoType.POSTAL_CODE );
	}

	public PMConsumer setPostalCode( String postalCode )
	{
		setInfo( ConsumerInfoType.POSTAL_CODE, postalCode );
		return this;
	}

	public String getCountry()
	{
		return getInfo( ConsumerInfoType.COUNTRY );
	}

	public PMConsumer setCountry( String country )
	{
		setInfo( ConsumerInfoType.COUNTRY, country );
		return this;
	}

	public PMBirthday getBirthday()
	{
		// The birthday is stored as text and parsed on every call.
		String birthdayText = getInfo( ConsumerInfoType.BIRTHDAY );
		// Null or empty text means no birthday, so null is returned without parsing.
		if ( !TextUtils.isEmpty( birthdayText ) )
		{
			try
			{
				return new PMBirthday( birthdayText );
			}
			catch ( IllegalArgumentException e )
			{
				// Text that PMBirthday rejects also yields null, so callers cannot tell a bad
				// value from a missing one.
				return null;
			}
		}
		return null;
	}

	public PMConsumer setBirthday( PMBirthday birthday )
	{
		// birthday.toString() is called directly, so a null argument throws NullPointerException
		// instead of removing the entry as the other setters do.
		setInfo( ConsumerInfoType.BIRTHDAY, birthday.toString() );
		return this;
	}
	
	// ************************************************************************
	// Helper Methods
	// ************************************************************************
	private String getInfo( ConsumerInfoType type )
	{
		// Linear scan, compared by reference; for example, with entries [CITY, STATE],
		// getInfo(STATE) returns the second value and getInfo(COUNTRY) returns null.
		for ( Info i : mInfo )
		{
			if ( i.getConsumerInfoType() == type )
			{
				return i.getValue();
			}
		}

		return null;
	}

	private void setInfo( ConsumerInfoType type, String value )
	{
		// Four cases follow: existing plus value updates it, existing plus null removes it, none
		// plus value appends, none plus null does nothing. For example, setCity("Paris") appends,
		// setCity("Lyon") overwrites, and setCity(null) removes the CITY entry.
		Info existingInfo = null;
		for ( Info i : mInfo )
		{
			if ( i.getConsumerInfoType() == type )
			{
				existingInfo = i;
				// Stops at the first match, so removal happens outside the loop and the iterator
				// is never changed mid-scan.
				break;
			}
		}

		if ( existingInfo != null )
		{
			if ( value != null )
			{
				existingInfo.setValue( value );
			}
			else
			{
				mInfo.remove( existingInfo );
			}
		}
		else if ( value != null )
		{
			mInfo.add( new Info( type, value ) );
		}
	}
}
