/*
 * Lets a signed-in consumer view and edit their profile. onCreate binds the form views, then does
 * one of three things: fills them from a consumer passed in the intent, sends an unauthenticated
 * user to login, or fetches the consumer from the API and fills the form when it arrives.
 * populateFields stores that consumer in a field that selectLocale, the birthday picker and the
 * save action all read and change, so it must run before any of them. Choosing save in the options
 * menu checks the postal code, the phones and the email in turn. It then copies the form back into
 * the same consumer object and sends it with updateConsumer.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMBirthday;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.constants.LocaleData;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.utils.ErrorHandler;
import com.selbetia.passconnect.utils.ProgressDialogConnectionListener;
import com.selbetia.passconnect.views.CountrySpinner;
import com.selbetia.passconnect.views.StateSpinner;
import com.selbetia.toolkit.utils.iM3VersionHelper;
import com.tsc.passconnect.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Activity where consumer profile info is edited.
 */
public class ProfileEditActivity extends BaseActivity {

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText addressLine1Field;
    private EditText addressLine2Field;
    private EditText cityField;
    CountrySpinner countrySpinner;
    private StateSpinner stateSpinner;
    private EditText postalCodeField;
    private EditText homePhoneField;
    private EditText cellPhoneField;
    private EditText workPhoneField;
    private TextView emailField;
    TextView birthdayField;

    /**
     * Set only by populateFields. The country listener, the birthday picker and the save action
     * all change this one instance, so a birthday picked in the dialog is carried along when the
     * profile is saved.
     */
    PMConsumer consumer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity_with_menu);
        setTitle(R.string.title_profile);

        firstNameField = (EditText) findViewById(R.id.text_first_name);
        lastNameField = (EditText) findViewById(R.id.text_last_name);
        addressLine1Field = (EditText) findViewById(R.id.text_address_line_1);
        addressLine2Field = (EditText) findViewById(R.id.text_address_line_2);
        cityField = (EditText) findViewById(R.id.text_city);
        countrySpinner = (CountrySpinner) findViewById(R.id.spinner_country);
        stateSpinner = (StateSpinner) findViewById(R.id.spinner_state);
        postalCodeField = (EditText) findViewById(R.id.text_postal_code);
        homePhoneField = (EditText) findViewById(R.id.text_home_phone);
        cellPhoneField = (EditText) findViewById(R.id.text_cell_phone);
        workPhoneField = (EditText) findViewById(R.id.text_work_phone);
        emailField = (EditText) findViewById(R.id.text_email);
        birthdayField = (TextView) findViewById(R.id.text_birthday);

        // The check-in settings link stays hidden unless three conditions all hold: the app is
        // built as the wallet type, the device runs API 18 (Jelly Bean MR2) or newer, and the
        // device reports Bluetooth LE support.
        if (BuildConfig.appType == AppType.WALLET && iM3VersionHelper.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2) && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            TextView checkInSettingsText = (TextView) findViewById(R.id.text_check_in_settings);
            checkInSettingsText.setVisibility(View.VISIBLE);
            checkInSettingsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(ProfileEditActivity.this, CheckInSettingsActivity.class));
                }
            });
        }

        // Set Log Out button
        TextView logOutText = (TextView) findViewById(R.id.text_log_out);
        // Logging out clears the session through mainApp, opens LoginActivity with this activity's
        // component name and a flag to suppress the login toast, and then finishes this screen so
        // that Back does not return to a profile that is no longer authorized.
        logOutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainApp.logOut();
                Intent loginIntent = new Intent(workerFragment.getActivity(), LoginActivity.class);
                loginIntent.putExtra("activity_component_name", new ComponentName(workerFragment.getActivity(), ProfileEditActivity.class));
                loginIntent.putExtra("suppress_login_toast", true);
                startActivity(loginIntent);
                finish();
            }
        });

        // The email row and its header are hidden. The save action still reads emailField's text
        // in its email check.
        emailField.setVisibility(View.GONE);
        findViewById(R.id.text_email_header).setVisibility(View.GONE);

        Intent intent = getIntent();
        PMConsumer targetConsumer = intent.getParcelableExtra("consumer");
        // A consumer passed in the intent takes priority and is shown without a network call.
        // Without one, an unauthenticated user is sent to login and this activity finishes.
        // Otherwise the consumer is fetched.
        if (targetConsumer != null) {
            populateFields(targetConsumer);
        } else if (!PassMarketConsumerAPI.isAuthenticated()) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.putExtra("activity_component_name", new ComponentName(this, ProfileEditActivity.class));
            startActivity(loginIntent);
            finish();
        } else {
            // The fetch runs through a progress-dialog listener with an authorization error
            // handler. On completion the dialog is dismissed before the fields are filled, and the
            // result is cast straight to PMConsumer.
            PassMarketConsumerAPI.getConsumer(new ProgressDialogConnectionListener(this, new ErrorHandler.Authorization(this)) {
                @Override
                public void onCompleted(Object result) {
                    onConsumerLoaded((PMConsumer) result);
                }

                private void onConsumerLoaded(PMConsumer consumer) {
                    hideProgress();
                    populateFields(consumer);
                }
            }).start();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Fills every visible field from targetConsumer and keeps it as the consumer being edited. It
     * must run before the user can save, because save writes into this same object.
     */
    private void populateFields(PMConsumer targetConsumer) {
        consumer = targetConsumer;

        // Populate view with existing consumer info
        firstNameField.setText(consumer.getFirstName());
        lastNameField.setText(consumer.getLastName());
        addressLine1Field.setText(consumer.getAddressLine1());
        addressLine2Field.setText(consumer.getAddressLine2());
        cityField.setText(consumer.getCity());
        // The listener is installed before the first selectLocale call, so every later country
        // change the user makes updates the state list and the postal input type. When
        // selectLocale itself calls setSelection and the listener fires, the selected item already
        // matches, so the search is skipped.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectLocale(((CountrySpinner.Adapter) countrySpinner.getAdapter()).getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
        // Does a linear scan of the LocaleData keys for the one whose two-letter country code
        // equals the consumer's stored country, for example a key whose getCountry() is "CA" for a
        // stored "CA". If the stored country is null or matches no key, null is passed to
        // selectLocale.
        Locale nationLocale = null;
        for (Locale currentLocale : LocaleData.STATES_BY_COUNTRY.keySet()) {
            if (currentLocale.getCountry().equals(consumer.getCountry())) {
                nationLocale = currentLocale;
                break;
            }
        }
        selectLocale(nationLocale);
        postalCodeField.setText(consumer.getPostalCode());
        homePhoneField.setText(consumer.getHomePhone());
        cellPhoneField.setText(consumer.getCellPhone());
        workPhoneField.setText(consumer.getWorkPhone());

        // The birthday is shown as month/day/year without zero padding, so 4 July 1990 reads
        // 7/4/1990.
        PMBirthday birthday = consumer.getBirthday();
        if (birthday != null) {
            birthdayField.setText(String.format(Locale.US, "%d/%d/%d", birthday.getMonth(), birthday.getDay(), birthday.getYear()));
        } else {
            // The date can be picked only when the loaded consumer has no birthday. Once a date is
            // picked, the listener stays, and later clicks reopen the picker at the date already
            // chosen.
            birthdayField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PMBirthday birthday = consumer.getBirthday();
                    if (birthday == null) {
                        // With no birthday yet, the picker opens on 1 January of the current year.
                        Calendar now = Calendar.getInstance();
                        birthday = new PMBirthday(now.get(Calendar.YEAR), 1, 1);
                    }

                    // PMBirthday months run 1 to 12, while the picker's months run 0 to 11, so one
                    // is subtracted here and added back in onDateSet. The default January (1)
                    // opens the picker at month 0, and a picked December (11) is stored as 12.
                    DatePickerDialog dialog = new DatePickerDialog(ProfileEditActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            PMBirthday birthday = new PMBirthday(year, month + 1, day); // Calendar months start at 0
                            consumer.setBirthday(birthday);
                            birthdayField.setText(String.format(Locale.US, "%d/%d/%d", birthday.getMonth(), birthday.getDay(), birthday.getYear()));
                        }
                    }, birthday.getYear(), birthday.getMonth() - 1, birthday.getDay());
                    dialog.show();
                }
            });
        }
    }

    /**
     * Syncs the country spinner to locale by comparing object identity, not equals, against each
     * adapter item, and selects the first identical one. It then rebuilds the state list and sets
     * the postal code input type.
     */
    private void selectLocale(Locale locale) {
        if (countrySpinner.getSelectedItem() != locale) {
            for (int i = 0; i < countrySpinner.getAdapter().getCount(); i++) {
                if (countrySpinner.getAdapter().getItem(i) == locale) {
                    countrySpinner.setSelection(i);
                    break;
                }
            }
        }
        // The state is always taken from the consumer's stored value, not from the state spinner's
        // current selection.
        stateSpinner.setCountryAndState(locale, consumer.getState());
        // Only the Locale.US constant gets a numeric keypad for postal codes. Every other locale,
        // null included, gets capitalized text input.
        if (locale == Locale.US) {
            postalCodeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            postalCodeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_edit_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.action_save) {
            String postalCode = postalCodeField.getText().toString();
            Locale nationLocale = (Locale) countrySpinner.getSelectedItem();
            // The checks run in a fixed order: postal code, home, cell and work phone, then email.
            // The first failure shows an alert and stops, so nothing is saved. An empty postal
            // code always passes. A US code needs at least five digits once non-digits are
            // removed, so "1234-" fails. A Canadian code must be letter-digit alternating after
            // stripping other characters, so "k1a 0b1" becomes "k1a0b1" and passes.
            if (!TextUtils.isEmpty(postalCode) && ((nationLocale == Locale.US && postalCode.replaceAll("\\D", "").length() < 5)
                    || (nationLocale == Locale.CANADA && !postalCode.replaceAll("[^0-9a-zA-Z]", "").matches("[a-zA-Z]\\d[a-zA-Z]\\d[a-zA-Z]\\d")))) {
                new AlertDialog.Builder(this).setTitle(R.string.edit_profile_error_invalid_postal_code_title).setMessage(R.string.edit_profile_error_invalid_postal_code_message)
                        .setPositiveButton(android.R.string.ok, null).show();
                handled = true;
            } else {
                String homePhone = homePhoneField.getText().toString();
                // Each phone may be left empty. Otherwise it needs at least ten digits after
                // removing every non-digit, so "(555) 123-4567" passes and "555-1234" fails. The
                // cell and work phones below follow the same rule.
                if (!TextUtils.isEmpty(homePhone) && homePhone.replaceAll("\\D", "").length() < 10) {
                    new AlertDialog.Builder(this).setTitle(R.string.edit_profile_error_invalid_home_phone_title).setMessage(R.string.edit_profile_error_invalid_home_phone_message)
                            .setPositiveButton(android.R.string.ok, null).show();
                    handled = true;
                } else {
                    String cellPhone = cellPhoneField.getText().toString();
                    if (!TextUtils.isEmpty(cellPhone) && cellPhone.replaceAll("\\D", "").length() < 10) {
                        new AlertDialog.Builder(this).setTitle(R.string.edit_profile_error_invalid_cell_phone_title).setMessage(R.string.edit_profile_error_invalid_cell_phone_message)
                                .setPositiveButton(android.R.string.ok, null).show();
                        handled = true;
                    } else {
                        String workPhone = workPhoneField.getText().toString();
                        if (!TextUtils.isEmpty(workPhone) && workPhone.replaceAll("\\D", "").length() < 10) {
                            new AlertDialog.Builder(this).setTitle(R.string.edit_profile_error_invalid_work_phone_title).setMessage(R.string.edit_profile_error_invalid_work_phone_message)
                                    .setPositiveButton(android.R.string.ok, null).show();
                            handled = true;
                        } else {
                            String email = emailField.getText().toString();
                            // The only email check is the presence of an "@".
                            if (!TextUtils.isEmpty(email) && !email.contains("@")) {
                                new AlertDialog.Builder(this).setTitle(R.string.edit_profile_error_invalid_email_title).setMessage(R.string.edit_profile_error_invalid_email_message)
                                        .setPositiveButton(android.R.string.ok, null).show();
                                handled = true;
                            } else {
                                // A missing country or state becomes an empty string here and is
                                // then turned into null by nullIfEmpty.
                                String country = nationLocale != null ? nationLocale.getCountry() : "";
                                String state = stateSpinner.getSelectedItem() != null ? stateSpinner.getSelectedItem().toString() : "";
                                String firstName = firstNameField.getText().toString();
                                String lastName = lastNameField.getText().toString();
                                String addressLine1 = addressLine1Field.getText().toString();
                                String addressLine2 = addressLine2Field.getText().toString();
                                String city = cityField.getText().toString();
                                // Each blank field is stored as null rather than as an empty
                                // string. The birthday is not set here because the picker has
                                // already written it onto consumer.
                                consumer.setFirstName(nullIfEmpty(firstName)).setLastName(nullIfEmpty(lastName)).setAddressLine1(nullIfEmpty(addressLine1)).setAddressLine2(nullIfEmpty(addressLine2))
                                        .setCity(nullIfEmpty(city)).setCountry(nullIfEmpty(country)).setState(nullIfEmpty(state)).setPostalCode(nullIfEmpty(postalCode))
                                        .setHomePhone(nullIfEmpty(homePhone)).setCellPhone(nullIfEmpty(cellPhone)).setWorkPhone(nullIfEmpty(workPhone));

                                // The soft keyboard is hidden before the progress dialog appears.
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(firstNameField.getWindowToken(), 0);

                                // The update uses a progress listener without an authorization
                                // error handler. On success it dismisses the progress dialog and
                                // shows a confirmation alert.
                                PassMarketConsumerAPI.updateConsumer(consumer, new ProgressDialogConnectionListener(this) {
                                    @Override
                                    public void onCompleted(Object result) {
                                        onSaveSucceeded((Void) result);
                                    }

                                    private void onSaveSucceeded(Void result) {
                                        hideProgress();
                                        new AlertDialog.Builder(ProfileEditActivity.this).setTitle(R.string.edit_profile_success_title).setMessage(R.string.edit_profile_success_message)
                                                .setPositiveButton(android.R.string.ok, null).show();
                                    }
                                }).start();
                                handled = true;
                            }
                        }
                    }
                }
            }
        } else {
            // Items other than save, such as the up arrow enabled in onCreate, are left to the
            // base class.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // This will return null if the string is empty or null, otherwise it will return the input value
    private String nullIfEmpty(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }
}
