package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.constants.PMTypes;

/**
 * Whether a username (phone number) belongs to an account, whether that account is verified, and
 * the provider it signs in with.
 */
@SuppressWarnings("unused")
public final class PMValidateUsernameResponse extends BaseResponse {
    private boolean mIsValid;
    private boolean mIsVerified;
    private PMTypes.ProviderType mProvider;

    public boolean isValid() { return mIsValid; }
    public boolean isVerified() { return mIsVerified; }
    public PMTypes.ProviderType getProvider() { return mProvider; }

    /**
     * Never returns null; malformed JSON gives a response that is neither valid nor verified.
     */
    public static PMValidateUsernameResponse fromJson(String json) {
        PMValidateUsernameResponse response = null;
        try { response = getGson().fromJson(json, PMValidateUsernameResponse.class); } catch (JsonSyntaxException ignored) { }

        return (response != null) ? response : new PMValidateUsernameResponse();
    }
}
