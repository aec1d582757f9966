/*
 * Parses a merchant login reply directly into this class. The reply carries the account id and
 * name, the API key pair, an admin flag and a time-zone offset in seconds.
 */
package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;

@SuppressWarnings("unused")
final class MerchantLoginResponse extends BaseResponse {

    private String mAccountId;
    private String mAccountName;
    private String mAPIKey;
    private String mAPISecretKey;
    private boolean mIsAdmin;
    /**
     * An offset in seconds, for example 3600 for one hour; it is 0 when the JSON omits it.
     */
    private int mTimeZoneOffsetSeconds;


    public String getAccountId() { return mAccountId; }
    public String getAccountName() { return mAccountName; }
    public String getAPIKey() { return mAPIKey; }
    public String getAPISecretKey() { return mAPISecretKey; }
    public boolean isAdmin() { return mIsAdmin; }
    public int getTimeZoneOffsetSeconds() { return mTimeZoneOffsetSeconds; }


    /**
     * Never returns null. Malformed or empty input yields a response with null strings, isAdmin()
     * false and an offset of 0.
     */
    public static MerchantLoginResponse fromJson(String json) {
        try {
            MerchantLoginResponse response = getGson().fromJson(json, MerchantLoginResponse.class);
            if (response != null) {
                return response;
            }

        } catch (JsonSyntaxException ignored) { }

        return new MerchantLoginResponse();
    }
}
