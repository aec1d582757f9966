// Stands in for the Facebook SDK (com.facebook.login): Facebook's sign-in service is not here.
// Signing in always succeeds as this device's Facebook user, whose id is made on the device once
// and kept; the access token is "fb-" followed by that id.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.UUID;

/**
 * Signs the device's Facebook user in and out.
 */
public final class LoginManager {

    private static final String EXTRA_TOKEN = "com.facebook.login.access_token";
    private static LoginManager sInstance;

    private AccessToken mCurrentAccessToken;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /** Ends the current Facebook session. */
    public synchronized void logOut() {
        mCurrentAccessToken = null;
    }

    /** Signs in and returns the result data an activity result would carry. */
    public synchronized Intent logIn(Context context) {
        Context appContext = FacebookSdk.getApplicationContext() != null ? FacebookSdk.getApplicationContext() : context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("com.facebook.standin", Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("user_id", userId).apply();
        }
        mCurrentAccessToken = new AccessToken("fb-" + userId);
        return new Intent().putExtra(EXTRA_TOKEN, mCurrentAccessToken.getToken());
    }

    /** Hands a sign-in result to the callback. */
    public boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_TOKEN)) {
            callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_TOKEN))));
        } else {
            callback.onError(new FacebookException("Facebook sign-in failed"));
        }
        return true;
    }
}
