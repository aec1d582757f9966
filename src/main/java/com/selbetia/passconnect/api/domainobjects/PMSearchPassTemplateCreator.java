package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Lets the Parcel framework rebuild PMSearchPassTemplate through its Parcel constructor and
 * allocate empty arrays of it for typed-array reads.
 */
final class PMSearchPassTemplateCreator implements Parcelable.Creator<PMSearchPassTemplate> {
	
	@Override
	public PMSearchPassTemplate createFromParcel(Parcel in) {
		return new PMSearchPassTemplate(in);
	}

	@Override
	public PMSearchPassTemplate[] newArray(int size) {
		return new PMSearchPassTemplate[size];
	}
}
