/*
 * Carries referral limits, counts and two enabled flags through an Android Parcel. The Parcel
 * constructor, reached through CREATOR, restores exactly what writeToParcel stored, so the two
 * methods must change together. There are no setters, so an instance built with the no-argument
 * constructor holds null counts and false flags.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

public final class PMReferralInfo implements Parcelable {
	
	/**
	 * The counts are boxed Integers and may be null, so any caller that unboxes them must check
	 * for null first.
	 */
	private Integer mReferralMaxAllowed;
	private Integer mReferralJoinCount;
	private Integer mReferralTransactionCount;
	private boolean mJoinReferralEnabled;
	private boolean mTransactionReferralEnabled;
	

	public PMReferralInfo() {
		super();
	}
	
	public static final Creator<PMReferralInfo> CREATOR = new PMReferralInfoCreator();
	
	public PMReferralInfo(Parcel in) {
        super();
        // Reads must follow the exact order and types of writeToParcel: three counts (written as
        // values, so a null count stays null), then two flag bytes.
        mReferralMaxAllowed = (Integer) in.readValue(Integer.class.getClassLoader());
        mReferralJoinCount = (Integer) in.readValue(Integer.class.getClassLoader());
        mReferralTransactionCount = (Integer) in.readValue(Integer.class.getClassLoader());
        // Only the byte 1 reads back as true, and writeToParcel only ever emits 1 or 0.
        mJoinReferralEnabled = in.readByte()==1;
        mTransactionReferralEnabled = in.readByte()==1;
    }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(mReferralMaxAllowed);
		dest.writeValue(mReferralJoinCount);
		dest.writeValue(mReferralTransactionCount);
		dest.writeByte(mJoinReferralEnabled ? (byte)1 : (byte)0);
		dest.writeByte(mTransactionReferralEnabled ? (byte)1 : (byte)0);
	}
	
	public Integer getReferralMaxAllowed() {
		return mReferralMaxAllowed;
	}
	public Integer getReferralJoinCount() {
		return mReferralJoinCount;
	}
	public Integer getReferralTransactionCount() {
		return mReferralTransactionCount;
	}
	public boolean isJoinReferralEnabled() {
		return mJoinReferralEnabled;
	}
	public boolean isTransactionReferralEnabled() {
		return mTransactionReferralEnabled;
	}

	
}
