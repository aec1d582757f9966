/*
 * Wraps the consumer passes read from a bare JSON array.
 */
package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;

final class GetPassesResponse extends BaseResponse {

    private PMConsumerPass[] mPasses;

    public PMConsumerPass[] getPasses() { return mPasses; }

    public static GetPassesResponse fromJson(String json) {
        GetPassesResponse response = new GetPassesResponse();

        // A syntax error is swallowed, leaving getPasses() null while a response is still
        // returned.
        try { response.mPasses = getGson().fromJson(json, PMConsumerPass[].class); } catch(JsonSyntaxException e){ }

        return response;
    }
}
