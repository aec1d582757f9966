package com.selbetia.passconnect.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;

/**
 * {@code PMGiftPassTemplateResponse} is a data class that contains an embedded {@link
 * PMSearchPassTemplate} and methods to test whether or not certain services
 * are available at the time of this response. These methods are:
 * <br><br>
 * {@link #isCVVAvailable()}<br>
 * {@link #isIssuanceAvailable()}<br>
 * {@link #isPhysicalFulfillmentAvailable()}
 */
@SuppressWarnings("unused")
public final class PMGiftPassTemplateResponse extends BaseResponse implements Parcelable {

    private boolean mIsCVVAvailable;
    private boolean mIsIssuanceAvailable;
    private boolean mIsPhysicalFulfillmentAvailable;
    private PMSearchPassTemplate mTemplate;

    public PMGiftPassTemplateResponse() { }


    /**
     * The read order must mirror writeToParcel: template first, then the three flags. Status code,
     * error code and message are not parcelled and come back null.
     */
    public PMGiftPassTemplateResponse(Parcel in) {
        mTemplate = in.readParcelable(PMSearchPassTemplate.class.getClassLoader());
        // Each flag is one byte; any non-zero value reads as true.
        mIsCVVAvailable = in.readByte() != 0;
        mIsIssuanceAvailable = in.readByte() != 0;
        mIsPhysicalFulfillmentAvailable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mTemplate, flags);
        // Booleans are written as a single byte, 1 for true and 0 for false, because the
        // constructor reads them back with readByte.
        dest.writeByte((byte) (mIsCVVAvailable ? 1 : 0));
        dest.writeByte((byte) (mIsIssuanceAvailable ? 1 : 0));
        dest.writeByte((byte) (mIsPhysicalFulfillmentAvailable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PMGiftPassTemplateResponse> CREATOR = new Creator<PMGiftPassTemplateResponse>() {
        @Override
        public PMGiftPassTemplateResponse createFromParcel(Parcel in) {
            return new PMGiftPassTemplateResponse(in);
        }

        @Override
        public PMGiftPassTemplateResponse[] newArray(int size) {
            return new PMGiftPassTemplateResponse[size];
        }
    };

    /**
     * Get this template, of type {@link PMSearchPassTemplate}, embedded in this response.
     *
     * @return The pass template, of type {@link PMSearchPassTemplate}
     */
    public PMSearchPassTemplate getPassTemplate() { return mTemplate; }


    /**
     * Returns {@code true} or {@code false} indicating if the CVV service is available
     * at the time of this response.
     *
     * @return true (available) or false (not available)
     */
    public boolean isCVVAvailable() { return mIsCVVAvailable; }

    /**
     * Returns {@code true} or {@code false} indicating if the Digital Issuance service is available
     * at the time of this response.
     *
     * @return true (available) or false (not available)
     */
    public boolean isIssuanceAvailable() { return mIsIssuanceAvailable; }

    /**
     * Returns {@code true} or {@code false} indicating if the Physical Fulfillment service is available
     * at the time of this response.
     *
     * @return true (available) or false (not available)
     */
    public boolean isPhysicalFulfillmentAvailable() { return mIsPhysicalFulfillmentAvailable; }


    /**
     * Never returns null. Malformed JSON or a null parse gives a response with a null template and
     * all three services reported unavailable.
     */
    public static PMGiftPassTemplateResponse fromJson(String json) {
        PMGiftPassTemplateResponse response = null;

        try { response = getGson().fromJson(json, PMGiftPassTemplateResponse.class); } catch(JsonSyntaxException ignored){ }

        return (response != null) ? response : new PMGiftPassTemplateResponse();
    }
}
