// Stands in for the Facebook SDK's login button (com.facebook.login.widget): Facebook's sign-in
// service is not here. Tapping it signs in through LoginManager and completes through the
// callback registered with registerCallback.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/**
 * A button that signs in with Facebook when tapped.
 */
public class LoginButton extends Button {

    private CallbackManager mCallbackManager;
    private String[] mReadPermissions;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (TextUtils.isEmpty(getText())) {
            setText("Log in with Facebook");
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    /** The permissions the sign-in asks to read. */
    public void setReadPermissions(String... permissions) {
        mReadPermissions = permissions;
    }

    /** Sets the callback that a sign-in started by this button completes through. */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        mCallbackManager = callbackManager;
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, android.content.Intent data) {
                        return LoginManager.getInstance().onActivityResult(resultCode, data, callback);
                    }
                });
    }

    /** The activity the button is shown in, or null when it is not in one. */
    protected Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private void logIn() {
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK,
                    LoginManager.getInstance().logIn(getContext()));
        }
    }
}
