/*
 * Holds a consumer's status: one pass's details, the reward passes, the transactions and the
 * consumer. It is filled either from JSON through the shared Gson setup or from an Android Parcel.
 * Only these four fields go into the parcel, so the inherited HTTP status, error code and message
 * are null after a parcel round trip.
 */
package com.selbetia.passconnect.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.api.domainobjects.PMPassTransaction;

/**
* This class represents a consumer status response from the pass connect API.
*
 */
@SuppressWarnings("unused")
public final class PMConsumerStatusResponse extends BaseResponse implements Parcelable {

    private PMPassDetails mPassDetails;
    private PMPassDetails[] mRewardPasses;
    private PMPassTransaction[] mTransactions;
    private PMConsumer mConsumer;

    /**
     * The no-argument constructor backs the empty fallback in fromJson. Without it, the Parcel
     * constructor would be the only one.
     */
    public PMConsumerStatusResponse() { }

    /**
     * Reads in exactly the order writeToParcel writes: pass details, reward passes, transactions,
     * consumer. Changing the order on one side only corrupts the unparcelled object.
     */
    public PMConsumerStatusResponse(Parcel in) {
        mPassDetails = in.readParcelable(PMPassDetails.class.getClassLoader());
        mRewardPasses = in.createTypedArray(PMPassDetails.CREATOR);
        mTransactions = in.createTypedArray(PMPassTransaction.CREATOR);
        mConsumer = in.readParcelable(PMConsumer.class.getClassLoader());
    }

    /**
     * Typed arrays rely on the element types' own CREATORs when read back. Null fields are written
     * as null markers and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mPassDetails, flags);
        dest.writeTypedArray(mRewardPasses, flags);
        dest.writeTypedArray(mTransactions, flags);
        dest.writeParcelable(mConsumer, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this creator. createFromParcel hands off to the Parcel constructor, and
     * newArray only allocates.
     */
    public static final Creator<PMConsumerStatusResponse> CREATOR = new Creator<PMConsumerStatusResponse>() {
        @Override
        public PMConsumerStatusResponse createFromParcel(Parcel in) {
            return new PMConsumerStatusResponse(in);
        }

        @Override
        public PMConsumerStatusResponse[] newArray(int size) {
            return new PMConsumerStatusResponse[size];
        }
    };

    public PMPassDetails getPassDetails() { return mPassDetails; }
    public PMPassDetails[] getRewardPasses() { return mRewardPasses; }
    public PMPassTransaction[] getTransactions() { return mTransactions; }
    public PMConsumer getConsumer() { return mConsumer; }


    /**
     * Never returns null. Malformed JSON or input Gson reads as null yields an empty status with
     * all four fields null.
     */
    public static PMConsumerStatusResponse fromJson(String json) {
        PMConsumerStatusResponse status = null;
        try { status = getGson().fromJson(json, PMConsumerStatusResponse.class); } catch(JsonSyntaxException ignored){ }

        return (status != null) ? status : new PMConsumerStatusResponse();
    }
}
