// Stands in for the Facebook SDK (com.facebook.login): Facebook's sign-in service is not here.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * The outcome of a successful Facebook sign-in.
 */
public final class LoginResult {

    private final AccessToken mAccessToken;

    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
