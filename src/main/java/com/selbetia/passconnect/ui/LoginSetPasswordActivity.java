/*
 * Collects a new password twice and sends it with a verification code, either completing a new
 * registration or resetting an existing password. The phone number, code and new_user flag come
 * from the launching intent. If the number or code is missing, the screen finishes. The login
 * button and the GO key on the confirm field both run submitPassword. That method checks the input
 * locally, hides the keyboard and starts either verify or resetPassword. On completion it returns
 * the password to the caller with RESULT_OK.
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
import com.selbetia.passconnect.api.domainobjects.PMSetPasswordRequest;
import com.selbetia.passconnect.utils.ErrorHandler;
import com.selbetia.passconnect.utils.ProgressDialogConnectionListener;
import com.tsc.passconnect.R;

/**
 * A screen that prompts for a password and password confirmation, then sets the password
 * for a new user or resets it for an existing one and returns it to the caller.
 */
public class LoginSetPasswordActivity extends BaseActivity {

    //******************************** Fields **********************************

    private EditText passwordField;
    /**
     * These fields are filled in onCreate and read later by submitPassword.
     */
    private EditText confirmPasswordField;
    private String phoneNumber;
    private String verificationCode;
    /**
     * When the extra is missing this defaults to true, which means the new-user path: the verify
     * call and its instructions.
     */
    private boolean newUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phoneNumber = getIntent().getStringExtra("phone_number");
        verificationCode = getIntent().getStringExtra("verification_code");
        newUser = getIntent().getBooleanExtra("new_user", true);

        // The check runs before setContentView, so a finishing instance inflates no views and
        // attaches no listeners, and submitPassword can never run with null fields.
        if(TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(verificationCode)){
            finish();
        } else {
            // Set up the view.
            setContentView(R.layout.login_set_password_activity);
            setTitle(R.string.title_log_in_register);
            TextView instructions1 = (TextView) findViewById(R.id.text_instructions_1);
            TextView instructions2 = (TextView) findViewById(R.id.text_instructions_2);
            // The two instruction texts are chosen by mode, so the same layout serves both
            // registration and password reset.
            if(newUser){
                instructions1.setText(R.string.login_set_password_instructions_1);
                instructions2.setText(R.string.login_set_password_instructions_2);
            } else {
                instructions1.setText(R.string.login_set_password_instructions_new_1);
                instructions2.setText(R.string.login_set_password_instructions_new_2);
            }

            passwordField = (EditText) findViewById(R.id.text_password_1);
            confirmPasswordField = (EditText) findViewById(R.id.text_password_2);
            passwordField.addTextChangedListener(new LoginFontTextWatcher(passwordField));
            confirmPasswordField.addTextChangedListener(new LoginFontTextWatcher(confirmPasswordField));
            confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the GO action submits. Any other action returns false so the framework
                    // handles it as usual.
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        submitPassword();
                        handled = true;
                    }
                    return handled;
                }
            });
            findViewById(R.id.btn_log_in).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitPassword();
                }
            });
        }
    }

    /**
     * Validate the values provided in the view. If values are valid, continue otherwise display
     * an error dialog describing the problem.
     */
    final void submitPassword() {
        // Both values are read at submit time, so whatever was last typed is validated.
        String password = passwordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();
        int messageID = 0;
        
        // The length check runs first. For example, "abc12" (5 characters) reports too short even
        // if the confirmation differs, while "abcdef" against "abcdeg" reports a mismatch.
        if (password.length() < 6) {
            messageID = R.string.login_set_password_error_too_short;
        } else if (!password.equals(confirmPassword)) {
            messageID = R.string.login_set_password_error_mismatch;
        }
        // A zero messageID means both checks passed. This relies on the resource ids never being
        // zero.
        if (messageID != 0) {
            new AlertDialog.Builder(LoginSetPasswordActivity.this)
                    .setTitle(R.string.login_register_error_title)
                    .setMessage(messageID)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            // The request carries the password and the verification code. The phone number is
            // passed to the API call separately.
            PMSetPasswordRequest request = new PMSetPasswordRequest().setPassword(password).setCode(verificationCode);
            ErrorHandler.General errorHandler = new ErrorHandler.General(this,
                    R.string.login_register_error_title,
                    R.string.common_error_connection_message);
            ProgressDialogConnectionListener<Void> listener = new ProgressDialogConnectionListener<Void>(this, errorHandler) {

                @Override
                public void onCompleted(Void object) {
                    returnPassword(object);
                }

                public void returnPassword(Void object){
                    // The progress display is removed before returning the password and finishing.
                    hideProgress();
                    Intent data = new Intent();
                    // The plain password goes back to the caller in the password extra.
                    data.putExtra("password", password);
                    LoginSetPasswordActivity.this.setResult(RESULT_OK, data);
                    LoginSetPasswordActivity.this.finish();
                }
            };
            // The soft keyboard is hidden before the request starts, so it does not cover the
            // screen while the call runs.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
            // The new_user flag picks the endpoint. Both calls use the same phone number, request
            // and listener, so their success handling is identical.
            if(newUser) {
                PassMarketConsumerAPI.verify(phoneNumber, request, listener).start();
            } else {
                PassMarketConsumerAPI.resetPassword(phoneNumber, request, listener).start();
            }
        }
    }
}
