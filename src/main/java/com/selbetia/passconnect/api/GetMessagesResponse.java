/*
 * Wraps the consumer messages read from a bare JSON array.
 */
package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMConsumerMessage;

final class GetMessagesResponse extends BaseResponse {

    private PMConsumerMessage[] mMessages;

    public PMConsumerMessage[] getMessages() { return mMessages; }

    public static GetMessagesResponse fromJson(String json) {
        GetMessagesResponse response = new GetMessagesResponse();

        // A syntax error is swallowed, leaving getMessages() null on a non-null response.
        try { response.mMessages = getGson().fromJson(json, PMConsumerMessage[].class); } catch(JsonSyntaxException e){ }

        return response;
    }
}
