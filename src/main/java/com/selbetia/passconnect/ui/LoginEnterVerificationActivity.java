/*
 * Collects a six-character verification code for the phone number in the "phone_number" extra. It
 * forwards the code, together with the "new_user" flag, to LoginSetPasswordActivity. A resend
 * button asks PassMarketConsumerAPI to send the code again and confirms with a dialog. Only a
 * RESULT_OK from the next screen is relayed to this activity's caller; any other result keeps the
 * user here to try again.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.utils.ErrorHandler;
import com.selbetia.passconnect.utils.ProgressDialogConnectionListener;
import com.tsc.passconnect.R;

public class LoginEnterVerificationActivity extends BaseActivity
{
    /**
     * Read once in onCreate, then captured by the resend listener and by submitVerificationCode.
     */
    String phoneNumber;
    private boolean newUser;
    // UI references
    private TextView codeField;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_enter_verification_activity);
        setTitle(R.string.title_log_in_register);

        phoneNumber = getIntent().getStringExtra("phone_number");
        // If the extra is missing this defaults to true and the caller is treated as a new user.
        // LoginPasswordActivity's reset flow passes false.
        newUser = getIntent().getBooleanExtra("new_user", true);

        // Without a phone number there is nothing to verify. The activity closes without a result,
        // which its caller sees as RESULT_CANCELED.
        if (TextUtils.isEmpty(phoneNumber))
            finish();
        else
        {
            // Code field
            codeField = (EditText)findViewById(R.id.text_verification_code);
            codeField.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
                {
                    if (id == EditorInfo.IME_ACTION_GO)
                    {
                        submitVerificationCode();
                        return true;
                    }

                    return false;
                }
            });

            // Continue button
            findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    submitVerificationCode();
                }
            });

            findViewById(R.id.btn_resend_verification).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final LoginEnterVerificationActivity loginActivity = LoginEnterVerificationActivity.this;
                    ErrorHandler.General errorHandler = new ErrorHandler.General(loginActivity, R.string.login_register_error_title, R.string.common_error_connection_message);

                    // Start resend verification request
                    PassMarketConsumerAPI.resendVerification(phoneNumber, true, new ProgressDialogConnectionListener(loginActivity, errorHandler)
                    {
                        @Override
                        public void onCompleted(Object result)
                        {
                            onVerificationResent((Void)result);
                        }

                        public void onVerificationResent(Void response)
                        {
                            hideProgress();

                            new AlertDialog.Builder(loginActivity)
                                    .setTitle(R.string.login_verify_verification_sent_title)
                                    .setMessage(loginActivity.getString(R.string.login_verify_verification_sent_message, phoneNumber))
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    }).start();
                }
            });
        }
    }

    final void submitVerificationCode()
    {
        // Only the length is checked, and it must be exactly six; the characters themselves are
        // not checked here.
        final String code = codeField.getText().toString();

        // Validate verification code length
        if (code.length() != 6)
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.login_enter_verification_error_invalid_title)
                    .setMessage(R.string.login_enter_verification_error_invalid_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        else
        {
            // Close virtual keyboard
            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(codeField.getWindowToken(), 0);

            // Start set password activity
            Intent intent = new Intent(this, LoginSetPasswordActivity.class);
            intent.putExtra("phone_number", phoneNumber);
            intent.putExtra("new_user", newUser);
            intent.putExtra("verification_code", code);
            // Request code 1 is sent, but onActivityResult accepts any request code.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On success, the data from LoginSetPasswordActivity goes back unchanged to this screen's
        // caller. LoginPasswordActivity, for example, looks in it for a password or a
        // facebook_token. A cancel keeps this screen open so another code can be entered.
        if (resultCode == RESULT_OK)
        {
            super.onActivityResult(requestCode, resultCode, data);

            // Finish activity with data
            setResult(resultCode, data);
            finish();
        }
    }
}
