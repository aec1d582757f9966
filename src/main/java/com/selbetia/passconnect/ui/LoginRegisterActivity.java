/*
 * Registers the phone number passed in the launching intent, or logs in with Facebook, and hands
 * the outcome back to whoever started this screen. If the number is missing, the screen finishes
 * straight away. The verify button sends a register request, and on success a dialog's OK button
 * starts LoginEnterVerificationActivity for a result. onActivityResult sorts results by request
 * code. The Facebook login code goes to the shared CallbackManager, which then calls
 * FacebookCallback. Any other code is forwarded to this screen's caller, just as FacebookCallback
 * returns the access token.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumerRegisterRequest;
import com.selbetia.passconnect.utils.ErrorHandler;
import com.selbetia.passconnect.utils.ProgressDialogConnectionListener;
import com.tsc.passconnect.R;

/**
 * A screen with instructions that lets the user register a phone number and request a
 * verification code, or log in with Facebook.
 */
public class LoginRegisterActivity extends BaseActivity {

    //******************************** Constants **********************************

    private static final int facebookRequestCode = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();

    //********************************* Fields ************************************

    private CallbackManager callbackManager = CallbackManager.Factory.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_register_verify_activity);
        setTitle(R.string.title_log_in_register);

        // The number is required. When it is null or empty, the screen finishes before any
        // listener is set, although the layout has already been inflated.
        final String phoneNumber = getIntent().getStringExtra("phone_number");
        if(TextUtils.isEmpty(phoneNumber)){
            finish();
        } else {
            LoginButton fbLoginButton = (LoginButton) findViewById(R.id.fb_login_button);
            // An empty facebook_app_id resource hides the button and registers no callback, so
            // only the phone flow is left.
            if (TextUtils.isEmpty(getString(R.string.facebook_app_id))) {
                fbLoginButton.setVisibility(View.GONE);
            } else {
                // Logging out any earlier Facebook session makes the button start from a
                // logged-out state, so a login always goes through the callback below.
                LoginManager.getInstance().logOut();
                fbLoginButton.setReadPermissions(getResources().getStringArray(R.array.facebook_read_permissions));
                // The callback only fires when onActivityResult passes the Facebook result on to
                // callbackManager, so that forwarding must stay in place.
                fbLoginButton.registerCallback(callbackManager, new FacebookCallback());
            }
            ((TextView) findViewById(R.id.text_instructions)).setText(R.string.login_register_instructions);
            findViewById(R.id.btn_verify).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    PMConsumerRegisterRequest request =
                            new PMConsumerRegisterRequest();
                    // The request carries only the phone number captured from onCreate.
                    request.setPrimaryPhone(phoneNumber);
                    final LoginRegisterActivity activity = LoginRegisterActivity.this;
                    // Connection failures are reported under the register error title with the
                    // generic connection message.
                    ErrorHandler.General errorHandler = new ErrorHandler.General(
                            activity, R.string.login_register_error_title,
                            R.string.common_error_connection_message);
                    ProgressDialogConnectionListener<Void> listener =
                            new ProgressDialogConnectionListener<Void>(activity, errorHandler) {

                                @Override
                                public void onCompleted(Void object) {
                                    showVerificationSent(object);
                                }

                                public void showVerificationSent(Void object){
                                    // The progress display is removed before the dialog appears so
                                    // the two never overlap.
                                    hideProgress();
                                    // The dialog cannot be cancelled, so its OK button is the only
                                    // way past it, and that button always opens the code entry
                                    // screen.
                                    new AlertDialog.Builder(activity)
                                            .setTitle(R.string.login_verify_verification_sent_title)
                                            .setMessage(activity.getString(R.string.login_verify_verification_sent_message, phoneNumber))
                                            .setPositiveButton(android.R.string.ok,
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            Intent intent = new Intent(activity,
                                                                    LoginEnterVerificationActivity.class);
                                                            intent.putExtra("phone_number", phoneNumber);
                                                            // new_user is set to true to mark this flow as a
                                                            // registration.
                                                            intent.putExtra("new_user", true);
                                                            // Request code 1 must stay different from
                                                            // facebookRequestCode, or the verification result
                                                            // would be sent to the Facebook SDK instead of the
                                                            // caller.
                                                            activity.startActivityForResult(intent, 1);
                                                        }
                                                    }
                                            )
                                            .setCancelable(false)
                                            .show();
                                }
                            };
                    // Nothing is sent until start() is called, and the listener above receives the
                    // outcome.
                    PassMarketConsumerAPI.register(request, true, listener).start();

                }
            });
            findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel sets no result, so the caller gets RESULT_CANCELED.
                    finish();
                }
            });
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If this is a facebook result, pass it to the Facebook SDK
        if (requestCode == facebookRequestCode) {
            // Facebook's login result is handed to the SDK, which calls FacebookCallback. The
            // activity stays open unless onSuccess finishes it.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            // Pass any other result on to the caller and finish.
            setResult(resultCode, data);
            // The verification screen's result code and data are passed on unchanged, including a
            // cancellation, and this screen closes either way.
            finish();
        }
    }

    //******************************** Nested Classes *******************************

    private class FacebookCallback implements com.facebook.FacebookCallback<LoginResult> {

        @Override
        public void onSuccess(LoginResult result) {
            // A successful login ends this screen at once with the token.
            returnAccessToken(result);
        }

        /**
         * When the user cancels, this screen stays open with no result set, so either flow can be
         * tried again.
         */
        @Override
        public void onCancel() {
            // Do nothing
        }

        /**
         * Errors are ignored in the same way: nothing is shown and this screen stays open.
         */
        @Override
        public void onError(FacebookException error) {
            // Do nothing
        }

        public void returnAccessToken(LoginResult result) {
            // Only the token string is returned; the rest of LoginResult is dropped.
            String facebookToken = result.getAccessToken().getToken();
            Intent data = new Intent();
            data.putExtra("facebook_token", facebookToken);
            // The caller receives RESULT_OK with the token under the facebook_token extra and no
            // phone data.
            LoginRegisterActivity.this.setResult(RESULT_OK, data);
            LoginRegisterActivity.this.finish();
        }
    }
}
