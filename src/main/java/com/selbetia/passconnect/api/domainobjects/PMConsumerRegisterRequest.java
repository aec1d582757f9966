package com.selbetia.passconnect.api.domainobjects;

/**
 * Container class for Consumer registration request parameters.
 */
public final class PMConsumerRegisterRequest extends BaseRequest
{

	/**
	 * The email address of the consumer
	 */
	private String	mEmailAddress;

	/**
	 * The primary phone number of the consumer
	 */
	private String	mPrimaryPhone;

	/* Getters/Setters */
	public String getEmailAddress()
	{
		return mEmailAddress;
	}

	/**
	 * Setters return this so further calls can be chained after a factory.
	 */
	public PMConsumerRegisterRequest setEmailAddress(String emailAddress)
	{
		mEmailAddress = emailAddress;
		return this;
	}

	public String getPrimaryPhone()
	{
		return mPrimaryPhone;
	}

	public PMConsumerRegisterRequest setPrimaryPhone(String primaryPhone)
	{
		mPrimaryPhone = primaryPhone;
		return this;
	}

	/* Public Methods */
	public static PMConsumerRegisterRequest createWithEmail(String email)
	{
		// Each factory sets only one contact field and leaves the other null.
		PMConsumerRegisterRequest request = new PMConsumerRegisterRequest();
		request.setEmailAddress(email);
		return request;
	}

	public static PMConsumerRegisterRequest createWithPrimaryPhone(String primaryPhone)
	{
		PMConsumerRegisterRequest request = new PMConsumerRegisterRequest();
		request.setPrimaryPhone(primaryPhone);
		return request;
	}
}
