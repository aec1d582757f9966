/*
 * Wraps the consumer parsed from the whole reply body. Status and error fields are not read from
 * the JSON.
 */
package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;

@SuppressWarnings("unused")
final class GetConsumerResponse extends BaseResponse {

    private PMConsumer mConsumer;

    public PMConsumer getConsumer() { return mConsumer; }

    public static GetConsumerResponse fromJson(String json) {
        GetConsumerResponse response = new GetConsumerResponse();

        // A syntax error is swallowed, so getConsumer() returns null on a non-null response.
        try { response.mConsumer = getGson().fromJson(json, PMConsumer.class); } catch(JsonSyntaxException e){ }

        return response;
    }
}
