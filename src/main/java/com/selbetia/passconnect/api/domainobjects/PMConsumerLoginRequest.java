/*
 * Builds a consumer login request by adding a primary phone to the PMLoginRequest base. Its two
 * factory methods choose the identifier: one sets an email address with the password, the other
 * sets the primary phone with the password.
 */
package com.selbetia.passconnect.api.domainobjects;

public final class PMConsumerLoginRequest extends PMLoginRequest
{
	// ************************************************************************
	// Members
	// ************************************************************************
	private String	mPrimaryPhone;

	// ************************************************************************
	// Constructors
	// ************************************************************************
	public PMConsumerLoginRequest()
	{
		super();
	}

	// ************************************************************************
	// Getters/Setters
	// ************************************************************************
	public String getPrimaryPhone()
	{
		return mPrimaryPhone;
	}

	/**
	 * Returns this so it can be chained with other setters.
	 */
	public PMConsumerLoginRequest setPrimaryPhone( String primaryPhone )
	{
		mPrimaryPhone = primaryPhone;
		return this;
	}

	// ************************************************************************
	// Static Factory Methods
	// ************************************************************************
	public static PMConsumerLoginRequest createWithEmail( String emailAddress,
			String password )
	{
		// Sets only email and password on a fresh request, so the primary phone stays null.
		PMConsumerLoginRequest request = new PMConsumerLoginRequest();

		request.setEmailAddress( emailAddress );
		request.setPassword( password );

		return request;
	}

	public static PMConsumerLoginRequest createWithPrimaryPhone( String primaryPhone,
			String password )
	{
		PMConsumerLoginRequest request = new PMConsumerLoginRequest();

		// Puts the phone number in the place of the email address; the email address is not set
		// here.
		request.setPrimaryPhone( primaryPhone );
		request.setPassword( password );

		return request;
	}
	
}
