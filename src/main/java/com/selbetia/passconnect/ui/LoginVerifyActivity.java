/*
 * Offers to resend a verification code to the phone number from the launching intent and then
 * moves on to code entry. If the number is missing, the screen finishes. The verify button asks
 * the API to resend the code. On success, a dialog that cannot be cancelled opens
 * LoginEnterVerificationActivity for a result. Whatever result comes back is passed straight to
 * this screen's caller, which then closes. Cancel closes the screen with no result.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.utils.ErrorHandler;
import com.selbetia.passconnect.utils.ProgressDialogConnectionListener;
import com.tsc.passconnect.R;

/**
 * A screen with instructions that lets the user have a verification code sent again and continue.
 */
public class LoginVerifyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This reuses the register screen's layout, and only the instruction text is changed
        // below.
        setContentView(R.layout.login_register_verify_activity);
        setTitle(R.string.title_log_in_register);

        final String phoneNumber = getIntent().getStringExtra("phone_number");
        // An empty or missing number ends the screen before any buttons are wired.
        if(TextUtils.isEmpty(phoneNumber)){
            finish();
        } else {
            ((TextView) findViewById(R.id.text_instructions)).setText(R.string.login_verify_instructions);
            findViewById(R.id.btn_verify).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final LoginVerifyActivity activity = LoginVerifyActivity.this;
                    // Resend failures use the same error title and connection message as
                    // registration.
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
                                    // The progress display is removed before the confirmation
                                    // dialog appears.
                                    hideProgress();
                                    // Because the dialog cannot be cancelled, its OK button always
                                    // opens the code entry screen.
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
                                                            // The code entry screen is launched with new_user
                                                            // true, the same as from the registration screen.
                                                            intent.putExtra("new_user", true);
                                                            activity.startActivityForResult(intent, 1);
                                                        }
                                                    }
                                            )
                                            .setCancelable(false)
                                            .show();
                                }
                            };
                    // The resend call needs only the phone number and does nothing until start()
                    // is called.
                    PassMarketConsumerAPI.resendVerification(phoneNumber, true, listener).start();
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
        // This screen only ever starts the code entry screen, so the request code is not checked.
        super.onActivityResult(requestCode, resultCode, data);
        // Pass the result on to the caller and finish.
        setResult(resultCode, data);
        // The child's result code and data have just been forwarded unchanged, so the caller
        // receives the verification outcome directly, including a cancellation.
        finish();
    }

}
