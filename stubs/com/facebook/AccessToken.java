// Stands in for the Facebook SDK (com.facebook): Facebook's sign-in service is not here.
package com.facebook;

/**
 * The token a Facebook sign-in gives, which the app hands to its own server.
 */
public final class AccessToken {

    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
