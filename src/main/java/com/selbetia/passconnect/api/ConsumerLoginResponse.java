/*
 * Parses a consumer login reply directly into this class with the shared Gson setup. The reply
 * holds the authorization token, its expiry time and the consumer.
 */
package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;

import java.util.Date;

/**
 * @hide
 */
@SuppressWarnings("unused")
final class ConsumerLoginResponse extends BaseResponse {
    private String mAuthorizationToken;
    private Date mAuthorizationTokenExpirationDateTime;
    private PMConsumer mConsumer;

    public String getAuthorizationToken() { return mAuthorizationToken; }
    public Date getAuthorizationTokenExpirationDateTime() { return mAuthorizationTokenExpirationDateTime; }
    public PMConsumer getConsumer() { return mConsumer; }

    /**
     * Never returns null. Malformed JSON, or input Gson reads as null such as an empty string,
     * yields an empty response whose getters all return null.
     */
    public static ConsumerLoginResponse fromJson(String json) {
        try {
            ConsumerLoginResponse response = getGson().fromJson(json, ConsumerLoginResponse.class);
            if (response != null) {
                return response;
            }

        } catch (JsonSyntaxException ignored) { }

        return new ConsumerLoginResponse();
    }
}
