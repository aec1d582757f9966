/*
 * Wraps the referral information parsed from the whole reply body.
 */
package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMReferralInfo;

final class GetReferralInfoResponse extends BaseResponse {

    private PMReferralInfo mReferralInfo;

    public PMReferralInfo getReferralInfo() { return mReferralInfo; }

    public static GetReferralInfoResponse fromJson(String json) {
        GetReferralInfoResponse response = new GetReferralInfoResponse();

        // Malformed JSON is swallowed, so getReferralInfo() returns null on a non-null response.
        try { response.mReferralInfo = getGson().fromJson(json, PMReferralInfo.class); } catch(JsonSyntaxException e){ }

        return response;
    }
}
