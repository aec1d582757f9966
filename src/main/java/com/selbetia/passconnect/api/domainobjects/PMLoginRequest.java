package com.selbetia.passconnect.api.domainobjects;

/**
 * Abstract base for login requests holding an email and a password. The package-private
 * constructor limits subclasses to this package, and the setters return the base type for
 * chaining.
 */
public abstract class PMLoginRequest extends BaseRequest
{
	protected String	mEmailAddress;
	protected String	mPassword;

	PMLoginRequest()
	{
	}

	/* Getters/Setters */

	public String getEmailAddress()
	{
		return mEmailAddress;
	}

	public PMLoginRequest setEmailAddress(String emailAddress)
	{
		mEmailAddress = emailAddress;
		return this;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public PMLoginRequest setPassword(String password)
	{
		mPassword = password;
		return this;
	}
}
