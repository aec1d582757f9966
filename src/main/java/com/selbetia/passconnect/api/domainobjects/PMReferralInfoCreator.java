package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds PMReferralInfo from a Parcel by handing it to the Parcel constructor; newArray returns
 * an array whose slots start out null.
 */
final class PMReferralInfoCreator implements Parcelable.Creator<PMReferralInfo> {
	
	@Override
	public PMReferralInfo createFromParcel(Parcel in) {
		return new PMReferralInfo(in);
	}

	@Override
	public PMReferralInfo[] newArray(int size) {
		return new PMReferralInfo[size];
	}
}
