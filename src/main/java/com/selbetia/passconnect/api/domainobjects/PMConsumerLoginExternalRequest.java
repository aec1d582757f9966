/*
 * Carries an external login request: which provider authenticated the consumer and the access
 * token that provider issued. Both are given to the constructor and can be replaced later through
 * setters that return this for chaining.
 */
package com.selbetia.passconnect.api.domainobjects;

import com.selbetia.passconnect.api.constants.PMTypes.ProviderType;

public final class PMConsumerLoginExternalRequest extends BaseRequest
{
	// ************************************************************************
	// Members
	// ************************************************************************
	private ProviderType	mProvider;
	private String			mAccessToken;

	// ************************************************************************
	// Constructors
	// ************************************************************************
	public PMConsumerLoginExternalRequest( ProviderType provider, String accessToken )
	{
		super();

		// Stored as given; the constructor does not check either value for null.
		mProvider = provider;
		mAccessToken = accessToken;
	}

	// ************************************************************************
	// Getters/Setters
	// ************************************************************************
	public ProviderType getProvider()
	{
		return mProvider;
	}

	/**
	 * Returns this so a caller can chain setProvider and setAccessToken.
	 */
	public PMConsumerLoginExternalRequest setProvider( ProviderType provider )
	{
		mProvider = provider;
		return this;
	}

	public String getAccessToken()
	{
		return mAccessToken;
	}

	public PMConsumerLoginExternalRequest setAccessToken( String accessToken )
	{
		mAccessToken = accessToken;
		return this;
	}
}
