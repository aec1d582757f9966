/*
 * Wraps a referral URL sent as a bare JSON string.
 */
package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;

final class GetReferralLinkResponse extends BaseResponse {

    private String mUrl;

    public String getUrl() { return mUrl; }

    public static GetReferralLinkResponse fromJson(String json) {
        GetReferralLinkResponse response = new GetReferralLinkResponse();

        // A body that is not a string value fails to parse here and leaves getUrl() null.
        try { response.mUrl = getGson().fromJson(json, String.class); } catch(JsonSyntaxException e){ }

        return response;
    }
}
