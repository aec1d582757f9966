/*
 * The second login step, which signs a known phone number in. It uses either a typed password or a
 * Facebook access token; Facebook is chosen only when a Facebook app id is configured and the
 * incoming provider is Facebook. On creation it may at once start a verify or register component
 * named in its intent. That sub-flow, and the reset flow started from the forgot-password button,
 * report back through onActivityResult with a password or token that triggers login. Every
 * successful login goes through LoginHelper and ends in finishWithConsumer, which returns the
 * PMConsumer under "consumer".
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.api.domainobjects.PMConsumerLoginExternalRequest;
import com.selbetia.passconnect.api.domainobjects.PMConsumerLoginRequest;
import com.selbetia.passconnect.utils.ErrorHandler;
import com.selbetia.passconnect.utils.LoginHelper;
import com.selbetia.passconnect.utils.ProgressDialogConnectionListener;
import com.tsc.passconnect.R;

public class LoginPasswordActivity extends BaseActivity
{
    /**
     * The Facebook SDK's login request code. onActivityResult sends results with this code to
     * callbackManager instead of handling them itself.
     */
    private static final int facebookRequestCode = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();

    // UI references
    String phoneNumber;
    private EditText passwordField;

    /**
     * Shared by the login button registration and onActivityResult. FacebookCallback is reached
     * only after results are forwarded to it.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        phoneNumber = getIntent().getStringExtra("phone_number");
        // This may be null when the caller sent no provider, which simply selects password login.
        PMTypes.ProviderType providerType = (PMTypes.ProviderType)getIntent().getSerializableExtra("login_provider");

        if (TextUtils.isEmpty(phoneNumber))
            finish();
        else
        {
            setContentView(R.layout.login_password_activity);
            setTitle(R.string.title_log_in_register);

            // Password field
            passwordField = (EditText)findViewById(R.id.text_password);
            passwordField.addTextChangedListener(new LoginFontTextWatcher(passwordField));

            LoginButton fbLoginButton = (LoginButton)findViewById(R.id.fb_login_button);

            Button forgotPasswordButton = (Button)findViewById(R.id.btn_forgot_password);
            Button logInButton = (Button)findViewById(R.id.btn_log_in);

            // Both conditions must hold: an empty facebook_app_id string turns off Facebook login
            // even for Facebook accounts.
            boolean loginWithFacebook = !TextUtils.isEmpty(getString(R.string.facebook_app_id)) && providerType == PMTypes.ProviderType.FACEBOOK;

            if (loginWithFacebook)
            {
                forgotPasswordButton.setVisibility(View.GONE);
                logInButton.setVisibility(View.GONE);
                passwordField.setVisibility(View.GONE);

                // Reset facebook
                LoginManager.getInstance().logOut();

                fbLoginButton.setReadPermissions(getResources().getStringArray(R.array.facebook_read_permissions));
                fbLoginButton.registerCallback(callbackManager, new FacebookCallback());

            }
            else
            {
                fbLoginButton.setVisibility(View.GONE);

                forgotPasswordButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        requestPasswordReset();
                    }
                });

                logInButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        attemptLogin();
                    }
                });

                // Makes the keyboard's action key send IME_ACTION_GO, which the listener below
                // turns into a login attempt.
                passwordField.setImeActionLabel(getString(R.string.login_button_log_in), EditorInfo.IME_ACTION_GO);

                passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
                    {
                        if (id == EditorInfo.IME_ACTION_GO)
                        {
                            attemptLogin();
                            return true;
                        }

                        return false;
                    }
                });
            }

            // LoginActivity sets this extra for unverified usernames. That screen starts at once
            // with request code 1, and this activity finishes too if it returns nothing usable.
            ComponentName name = getIntent().getParcelableExtra("activity_component_name");
            if (name != null)
            {
                Intent intent = new Intent();
                intent.setComponent(name);
                intent.putExtra("phone_number", phoneNumber);
                startActivityForResult(intent, 1);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == facebookRequestCode)
        {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Results of request 1 (verify or register) and request 2 (password reset) share this
        // path. A returned password is put into the field and used to log in; a facebook_token
        // logs in through Facebook instead.
        if (resultCode == RESULT_OK && data != null)
        {
            String password = data.getStringExtra("password");

            if (!TextUtils.isEmpty(password))
            {
                passwordField.setText(password);
                attemptLogin();
                return;
            }
            else if (data.hasExtra("facebook_token"))
            {
                loginWithFacebookToken(data.getStringExtra("facebook_token"));
                return;
            }
        }

        // If a request-1 sub-flow returned neither, this screen closes and LoginActivity gets no
        // consumer. A reset under request 2 that returns nothing leaves the password screen open.
        if (requestCode == 1)
            finish();
    }

    final void requestPasswordReset()
    {
        // Close virtual keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

        ErrorHandler.General errorHandler = new ErrorHandler.General(this, R.string.login_register_error_title, R.string.common_error_connection_message);

        // Start password reset request
        PassMarketConsumerAPI.forgotPassword(phoneNumber, true, new ProgressDialogConnectionListener(this, errorHandler)
        {
            @Override
            public void onCompleted(Object result)
            {
                onVerificationSent((Void)result);
            }

            public void onVerificationSent(Void response)
            {
                hideProgress();

                // Show verification sent dialog
                new AlertDialog.Builder(LoginPasswordActivity.this)
                        .setTitle(R.string.login_verify_verification_sent_title)
                        .setMessage(LoginPasswordActivity.this.getString(R.string.login_verify_verification_sent_message, phoneNumber))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Start reset activity
                                Intent resetIntent = new Intent(LoginPasswordActivity.this, LoginEnterVerificationActivity.class);
                                resetIntent.putExtra("phone_number", phoneNumber);
                                resetIntent.putExtra("new_user", false);
                                startActivityForResult(resetIntent, 2);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }).start();
    }

    final void attemptLogin()
    {
        // Validate password entry
        if (TextUtils.isEmpty(passwordField.getText()))
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.login_error_invalid_password_title)
                    .setMessage(R.string.login_error_invalid_password_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        else
        {
            // Start login request
            PMConsumerLoginRequest request = new PMConsumerLoginRequest();
            request.setPrimaryPhone(phoneNumber);
            request.setPassword(passwordField.getText().toString());

            // Close virtual keyboard
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

            // LoginHelper sends the request; on success the returned PMConsumer goes straight back
            // to the caller.
            LoginHelper.loginWithRequest(this, request, new ProgressDialogConnectionListener(this)
            {
                @Override
                public void onCompleted(Object result)
                {
                    onLoginCompleted((PMConsumer)result);
                }

                public void onLoginCompleted(PMConsumer consumer)
                {
                    hideProgress();
                    finishWithConsumer(consumer);
                }
            }).start();
        }
    }

    /**
     * Called both by the Facebook button callback and when a sub-flow returns a facebook_token.
     */
    private void loginWithFacebookToken(String token)
    {
        // Notify server with facebook token
        PMConsumerLoginExternalRequest request = new PMConsumerLoginExternalRequest(PMTypes.ProviderType.FACEBOOK, token);

        LoginHelper.loginWithExternalRequest(this, request, new ProgressDialogConnectionListener(this)
        {
            @Override
            public void onCompleted(Object result)
            {
                onFacebookLoginCompleted((PMConsumer)result);
            }

            public void onFacebookLoginCompleted(PMConsumer consumer)
            {
                hideProgress();

                // Finish activity with data
                finishWithConsumer(consumer);
            }
        }).start();
    }

    /**
     * LoginActivity.onActivityResult looks for the "consumer" key before it finishes.
     */
    private void finishWithConsumer(PMConsumer consumer)
    {
        Intent intent = new Intent();
        intent.putExtra("consumer", consumer);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Receives Facebook login button results once onActivityResult has fed them to
     * callbackManager. On success it passes the access token string to loginWithFacebookToken.
     */
    private class FacebookCallback implements com.facebook.FacebookCallback<LoginResult>
    {
        @Override
        public void onSuccess(LoginResult loginResult)
        {
            handleLoginResult(loginResult);
        }

        public void handleLoginResult(LoginResult loginResult)
        {
            loginWithFacebookToken(loginResult.getAccessToken().getToken());
        }

        @Override
        public void onCancel()
        {
        }

        @Override
        public void onError(FacebookException e)
        {
        }
    }
}
