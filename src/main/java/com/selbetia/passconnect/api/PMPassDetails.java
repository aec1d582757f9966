/*
 * Pairs a pass with its additional details and can build itself from JSON or from an Android
 * Parcel. The parcel carries only these two objects, so the inherited status and error fields are
 * lost across a parcel round trip. The reward-pass array in the consumer status relies on the
 * CREATOR here.
 */
package com.selbetia.passconnect.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.AdditionalDetails;
import com.selbetia.passconnect.api.domainobjects.PMPass;

/**
* This class represents pass details from the pass connect api.
*
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class PMPassDetails extends BaseResponse implements Parcelable {

    private PMPass mPass;
    private AdditionalDetails mAdditionalDetails;

    public PMPassDetails() { }

    // Must read the pass and then the additional details, mirroring writeToParcel. Each uses its
    // own class's loader so nested parcelables resolve.
    public PMPassDetails(Parcel in) {
        mPass = in.readParcelable(PMPass.class.getClassLoader());
        mAdditionalDetails = in.readParcelable(AdditionalDetails.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mPass, flags);
        dest.writeParcelable(mAdditionalDetails, flags);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<PMPassDetails> CREATOR = new Creator<PMPassDetails>() {
        @Override public PMPassDetails createFromParcel(Parcel in) { return new PMPassDetails(in); }
        @Override public PMPassDetails[] newArray(int size) {
            return new PMPassDetails[size];
        }
    };

    public PMPass getPass() { return mPass; }
    public AdditionalDetails getAdditionalDetails() { return mAdditionalDetails; }

    // Never returns null. Malformed or empty JSON yields details whose pass and additional details
    // are both null.
    public static PMPassDetails fromJson(String json) {
        PMPassDetails details = null;
        try { details = getGson().fromJson(json, PMPassDetails.class); } catch(JsonSyntaxException ignored){ }

        return (details != null) ? details : new PMPassDetails();
    }
}
