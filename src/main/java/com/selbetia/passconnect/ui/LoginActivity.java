/*
 * The first step of phone-number login. If PassMarketConsumerAPI already reports a session, the
 * screen finishes at once. Otherwise it shows a phone field that reformats digits as they are
 * typed. Submitting checks the number with validateUsername and then opens LoginPasswordActivity
 * with request code 1, sometimes naming a verify or register screen for it to launch. When a
 * consumer comes back, finishWithConsumer uses this activity's own intent extras to pick the final
 * step: open a pass download URL, start a requested component, or return RESULT_OK to the caller.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selbetia.passconnect.api.PMValidateUsernameResponse;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.utils.IntentHelper;
import com.selbetia.passconnect.utils.ProgressDialogConnectionListener;
import com.tsc.passconnect.R;

public class LoginActivity extends BaseActivity
{
    // UI references
    private EditText phoneField;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // An existing session skips the layout. The null consumer means a follow-up component gets
        // no "consumer" extra.
        if (PassMarketConsumerAPI.isAuthenticated())
            finishWithConsumer(null);
        else
        {
            setContentView(R.layout.login_activity);
            setTitle(R.string.title_log_in_register);

            //Phone field
            phoneField = (EditText)findViewById(R.id.text_phone);
            phoneField.addTextChangedListener(new LoginFontTextWatcher(phoneField)
            {
                // Toggled so the replacement below does not format its own change again
                private boolean skipNextChange = true;

                @Override
                public void afterTextChanged(Editable s)
                {
                    super.afterTextChanged(s);

                    // The s.replace call below fires this listener again from inside itself. The
                    // flag makes that nested call only flip the flag back, so each edit is
                    // formatted once instead of looping.
                    if (skipNextChange)
                    {
                        skipNextChange = false;

                        String original = s.toString();
                        // Example: "1 555 123 4567" becomes "15551234567". Dropping the leading 1
                        // gives "5551234567", then "(555) 1234567", then "(555) 123-4567". Only
                        // one leading 1 or 0 is removed, and the hyphen appears only once a
                        // seventh digit follows the space.
                        String digits = original.replaceAll("\\D", "");
                        digits = digits.replaceFirst("^[10]", "");
                        digits = digits.replaceFirst("^(\\d{3})(\\d)", "($1) $2");
                        digits = digits.replaceFirst("( \\d{3})(\\d)", "$1-$2");

                        s.replace(0, s.length(), digits);
                    }
                    else
                        skipNextChange = true;
                }
            });
            // A line number read from the device also passes through the watcher, so it is shown
            // formatted. A null or empty value leaves the field blank.
            TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            String phone = tm.getLine1Number();
            if (!TextUtils.isEmpty(phone))
                phoneField.setText(phone);
            phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
                {
                    if (id == EditorInfo.IME_ACTION_GO)
                    {
                        validatePhoneNumber();
                        return true;
                    }
                    return false;
                }
            });

            // Start button
            findViewById(R.id.btn_log_in_register).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    validatePhoneNumber();
                }
            });

            if (!getIntent().getBooleanExtra("suppress_login_toast", false))
                showToast(R.string.login_toast);
        }
    }

    /**
     * Only digits are counted, so the formatted "(555) 123-4567" yields "5551234567" and passes
     * the ten-digit minimum.
     */
    final void validatePhoneNumber()
    {
        final String phoneNumber = phoneField.getText().toString().replaceAll("\\D", "");

        // Validate phone entry
        if (phoneNumber.length() < 10)
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.login_error_invalid_phone_title)
                    .setMessage(R.string.login_error_invalid_phone_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        else
        {
            // Close virtual keyboard
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);

            // Start username validation request
            PassMarketConsumerAPI.validateUsername(phoneNumber, new ProgressDialogConnectionListener(this)
            {
                @Override
                public void onCompleted(Object result)
                {
                    onUsernameValidated((PMValidateUsernameResponse)result);
                }

                public void onUsernameValidated(PMValidateUsernameResponse response)
                {
                    hideProgress();

                    // The response picks the route. A verified username goes to the password
                    // screen alone. An unverified but valid one also names LoginVerifyActivity,
                    // and an invalid one names LoginRegisterActivity; LoginPasswordActivity
                    // launches that component as soon as it is created.
                    Intent intent = new Intent(LoginActivity.this, LoginPasswordActivity.class);
                    intent.putExtra("phone_number", phoneNumber);
                    intent.putExtra("login_provider", response.getProvider());

                    if (!response.isVerified())
                    {
                        if (response.isValid())
                            intent.putExtra("activity_component_name", new ComponentName(LoginActivity.this, LoginVerifyActivity.class));
                        else
                            intent.putExtra("activity_component_name", new ComponentName(LoginActivity.this, LoginRegisterActivity.class));
                    }

                    startActivityForResult(intent, 1);
                }
            }).start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful return that carries a consumer ends this screen; a cancel leaves the
        // user at phone entry. GCM registration happens only when a sender id string is
        // configured.
        if (requestCode == 1 && resultCode == RESULT_OK && data.hasExtra("consumer"))
        {
            if (!TextUtils.isEmpty(getString(R.string.gcm_sender_id)))
                mainApp.registerGcm();

            // Finish activity with data
            finishWithConsumer((PMConsumer)data.getParcelableExtra("consumer"));
        }
    }

    /**
     * Every branch ends in finish(). A pass_download_url extra takes priority over
     * activity_component_name. Only the last branch sets a result, and it echoes this activity's
     * incoming extras back to the caller.
     */
    private void finishWithConsumer(PMConsumer consumer)
    {
        // Remote open pass download activity if needed
        if (getIntent().hasExtra("pass_download_url"))
            IntentHelper.openPassDownloadUrl(LoginActivity.this, getIntent().getStringExtra("pass_download_url"));
            // Open new activity if necessary
        else if (getIntent().hasExtra("activity_component_name"))
        {
            Intent intent = new Intent();
            intent.setComponent((ComponentName)getIntent().getParcelableExtra("activity_component_name"));
            if (consumer != null)
                intent.putExtra("consumer", consumer);
            startActivity(intent);
        }
        // Otherwise finish with logged in user
        else
        {
            Intent intent = new Intent();
            if (getIntent().getExtras() != null)
                intent.putExtras(getIntent().getExtras());
            setResult(RESULT_OK, intent);
        }

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cancelling finishes without setResult, so a caller waiting on this activity receives
        // RESULT_CANCELED.
        if (item.getItemId() == R.id.action_cancel)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
