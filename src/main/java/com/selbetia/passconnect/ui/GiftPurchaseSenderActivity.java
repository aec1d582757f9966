/*
 * Collects the gift sender's name, card, contact and billing address, then passes a filled
 * purchase request on to the confirmation screen. The gift template and an unfinished purchase
 * request arrive as intent extras, and the screen closes at once if either is absent. Saved
 * billing details are read back as JSON from the default shared preferences to prefill the form.
 * On Continue, the form is validated, the purchase request gets the sender and card details, and
 * the sender is saved back for next time. The picked expiry lives in expDate and survives
 * recreation through the saved-instance bundle.
 */
package com.selbetia.passconnect.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.selbetia.passconnect.api.PMGiftPassTemplateResponse;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.api.domainobjects.PMCreateGiftRequest;
import com.selbetia.passconnect.constants.LocaleData;
import com.selbetia.passconnect.views.CountrySpinner;
import com.selbetia.passconnect.views.StateSpinner;
import com.selbetia.toolkit.ui.form.iM3EmailValidator;
import com.selbetia.toolkit.ui.form.iM3Form;
import com.selbetia.toolkit.ui.form.iM3FormEditText;
import com.selbetia.toolkit.ui.form.iM3FormValidator;
import com.selbetia.toolkit.ui.form.iM3NotEmptyValidator;
import com.selbetia.toolkit.ui.form.iM3PhoneValidator;
import com.selbetia.toolkit.ui.form.iM3PostalCodeValidator;
import com.selbetia.toolkit.utils.iM3CreditCardHelper;
import com.selbetia.toolkit.views.iM3MonthYearPicker;
import com.selbetia.toolkit.views.iM3MonthYearPickerDialog;
import com.tsc.passconnect.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GiftPurchaseSenderActivity extends BaseActivity {
    @SuppressLint("SimpleDateFormat")
    final static DateFormat expDateFormat = new SimpleDateFormat("MM/yy");

    iM3FormEditText firstNameField;
    iM3FormEditText lastNameField;
    iM3FormEditText cardNumberField;
    iM3FormEditText cvvField;
    iM3FormEditText expDateField;
    iM3FormEditText phoneField;
    iM3FormEditText emailField;
    iM3FormEditText confirmEmailField;
    iM3FormEditText addressLine1Field;
    iM3FormEditText addressLine2Field;
    iM3FormEditText cityField;
    iM3FormEditText postalCodeField;
    CountrySpinner countrySpinner;
    StateSpinner stateSpinner;

    /**
     * Both come from intent extras and are required; purchaseRequest is filled in on Continue and
     * then forwarded with giftResponse.
     */
    PMGiftPassTemplateResponse giftResponse;
    PMCreateGiftRequest purchaseRequest;
    /**
     * Kept as a field so Continue can point it at the chosen country before each validation.
     */
    iM3PostalCodeValidator postalCodeValidator;

    iM3Form form;
    /**
     * Stays null until the picker sets it; kept when the screen is recreated. When set, it is
     * day 1 of the chosen month at 00:00:00.
     */
    Date expDate;

    SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        giftResponse = getIntent().getParcelableExtra("gift_response");
        purchaseRequest = getIntent().getParcelableExtra("purchase_request");
        // The return stops onCreate before the layout is set and its views are looked up, since
        // the activity is closing anyway.
        if (giftResponse == null || purchaseRequest == null) {
            finish();
            return;
        }

		setContentView(R.layout.gift_purchase_sender_activity);
        if (savedInstanceState != null) {
            // Only the date object needs restoring here; without it, the expiry check would have
            // no value to compare after a rotation.
            expDate = (Date) savedInstanceState.getSerializable("exp_date");
        }

		setTitle(R.string.title_credit_card_info);

        firstNameField = (iM3FormEditText)findViewById(R.id.text_first_name);
        lastNameField = (iM3FormEditText)findViewById(R.id.text_last_name);
        cardNumberField = (iM3FormEditText)findViewById(R.id.text_card_number);
        cvvField = (iM3FormEditText)findViewById(R.id.text_cvv);
        expDateField = (iM3FormEditText)findViewById(R.id.text_exp_date);
        phoneField = (iM3FormEditText)findViewById(R.id.text_phone);
        emailField = (iM3FormEditText)findViewById(R.id.text_email);
        confirmEmailField = (iM3FormEditText)findViewById(R.id.text_confirm_email);
        addressLine1Field = (iM3FormEditText)findViewById(R.id.text_address_line_1);
        addressLine2Field = (iM3FormEditText)findViewById(R.id.text_address_line_2);
        cityField = (iM3FormEditText)findViewById(R.id.text_city);
        countrySpinner = (CountrySpinner)findViewById(R.id.spinner_country);
        stateSpinner = (StateSpinner)findViewById(R.id.spinner_state);
        postalCodeField = (iM3FormEditText)findViewById(R.id.text_postal_code);

		expDateField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the picker on the previously chosen month, or on the current month if none
				// has been picked yet.
				Calendar calendar = Calendar.getInstance(Locale.getDefault());
				if (expDate != null) {
					calendar.setTime(expDate);
				}

				iM3MonthYearPickerDialog datePickerDialog = new iM3MonthYearPickerDialog(GiftPurchaseSenderActivity.this, new iM3MonthYearPickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(iM3MonthYearPicker v, int year, int monthOfYear) {
						Calendar calendar = Calendar.getInstance();
						// monthOfYear is 0-based like Calendar.MONTH, since the picker was seeded
						// from calendar.get(Calendar.MONTH). Milliseconds keep the clock's value,
						// which only makes expDate slightly later than the zero-millisecond month
						// start used by the expiry check.
						calendar.set(year, monthOfYear, 1, 0, 0, 0);

						expDate = calendar.getTime();
						expDateField.setText(expDateFormat.format(expDate));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));

				datePickerDialog.show();
			}
		});

        // Inserts separators as the user types; they are stripped back to digits when the consumer
        // is built.
        phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A user-picked country refreshes the state list and postal input type; null means
                // no state is preselected.
                CountrySpinner.Adapter adapter = (CountrySpinner.Adapter)countrySpinner.getAdapter();
                Locale locale = adapter.getItem(position);
                updateLocale(locale, null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Starts on US; Continue replaces the locale with the selected country before validating.
        postalCodeValidator = new iM3PostalCodeValidator(getString(R.string.validation_postal_code), Locale.US);

		form = new iM3Form()
                .addField(firstNameField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)))
                .addField(lastNameField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)))
                .addField(cardNumberField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)), new iM3FormValidator() {

                    @Override
                    public boolean isValid(String s) {
                        // Reads the field directly instead of the passed string, so it always
                        // tests the current card number text.
                        return iM3CreditCardHelper.isValidCardNumber(cardNumberField.getText().toString());
                    }

                    @Override
                    public String getErrorMessage() {
                        return getString(R.string.validation_card_number);
                    }
                })
                .addField(cvvField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)), new iM3FormValidator() {

                    @Override
                    public boolean isValid(String s) {
                        // The required CVV length depends on the card number, so a CVV is valid
                        // only if it has exactly that many characters. For example, if the helper
                        // returns 4 for the card, then "123" fails.
                        final int cvvLength = iM3CreditCardHelper.getCvvLength(cardNumberField.getText().toString());
                        return (cvvLength == cvvField.getText().toString().length());
                    }

                    @Override
                    public String getErrorMessage() {
                        return getString(R.string.validation_cvv);
                    }
                })
                .addField(expDateField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)), new iM3FormValidator() {

                    @Override
                    public boolean isValid(String s) {
                        //Get Current date so we can compare to credit card expiration date.
                        Calendar currentDate = Calendar.getInstance();
                        // Builds the first moment of the current month, so a card stays valid
                        // through its whole expiry month. Expiry set to this month passes, and
                        // last month fails.
                        currentDate.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), 1, 0, 0, 0);
                        currentDate.set(Calendar.MILLISECOND, 0);

                        return (expDate.getTime() >= currentDate.getTimeInMillis());
                    }

                    @Override
                    public String getErrorMessage() {
                        return getString(R.string.validation_exp_date);
                    }
                })
                .addField(phoneField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)), new iM3PhoneValidator(getString(R.string.validation_phone)))
                .addField(emailField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)), new iM3EmailValidator(getString(R.string.validation_email)))
                .addField(confirmEmailField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)), new iM3FormValidator() {
                    @Override
                    public boolean isValid(String s) {
                        // An exact, case-sensitive match with the email field is required.
                        return emailField.getText().toString().equals(confirmEmailField.getText().toString());
                    }

                    @Override
                    public String getErrorMessage() {
                        return getString(R.string.validation_confirm_email);
                    }
                })
                .addField(addressLine1Field, new iM3NotEmptyValidator(getString(R.string.validation_field_required)))
                .addField(cityField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)))
                .addField(countrySpinner, new iM3NotEmptyValidator(getString(R.string.validation_field_required)))
                .addField(stateSpinner, new iM3NotEmptyValidator(getString(R.string.validation_field_required)))
                .addField(postalCodeField, new iM3NotEmptyValidator(getString(R.string.validation_field_required)), postalCodeValidator);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Written by a previous Continue; only when it is present is the form prefilled.
        String consumerJSON = preferences.getString("billing_consumer", null);
        if (consumerJSON != null) {
            Gson gson = new Gson();
            PMConsumer consumer = gson.fromJson(consumerJSON, PMConsumer.class);

            firstNameField.setText(consumer.getFirstName());
            lastNameField.setText(consumer.getLastName());
            phoneField.setText(consumer.getPrimaryPhone());
            emailField.setText(consumer.getEmailAddress());
            addressLine1Field.setText(consumer.getAddressLine1());
            addressLine2Field.setText(consumer.getAddressLine2());
            cityField.setText(consumer.getCity());

            Locale locale = null;
            // Finds the supported country whose code matches the saved one; if none matches,
            // locale stays null and is passed to updateLocale that way.
            for (Locale key : LocaleData.STATES_BY_COUNTRY.keySet()) {
                if (key.getCountry().equals(consumer.getCountry())) {
                    locale = key;
                    break;
                }
            }

            updateLocale(locale, consumer.getState());
            // Set after updateLocale so the postal field already has the input type for that
            // country.
            postalCodeField.setText(consumer.getPostalCode());
        }
		
		findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // Falls back to US when the spinner has no selection, so locale is never null
                // below.
                Locale locale = (Locale)countrySpinner.getSelectedItem();
                if (locale == null) {
                    locale = Locale.US;
                }

                if (postalCodeValidator != null) {
                    // Makes the postal code check follow the selected country's format rather than
                    // the US default.
                    postalCodeValidator.setLocale(locale);
                }

                // Any failing field stops here with a dialog, so nothing is saved or forwarded.
                if (!form.validate()) {
                    new AlertDialog.Builder(GiftPurchaseSenderActivity.this)
                            .setTitle(R.string.gift_purchase_invalid_form_title)
                            .setMessage(R.string.gift_purchase_invalid_form_message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                PMConsumer consumer = new PMConsumer()
                        .setFirstName(firstNameField.getText().toString())
                        .setLastName(lastNameField.getText().toString())
                        .setPrimaryPhone(phoneField.getText().toString().replaceAll("\\D", ""))
                        .setEmailAddress(emailField.getText().toString())
                        .setAddressLine1(addressLine1Field.getText().toString())
                        .setAddressLine2(addressLine2Field.getText().toString())
                        .setCity(cityField.getText().toString())
                        .setCountry(locale.getCountry())
                        .setState(stateSpinner.getSelectedItem().toString())
                        .setPostalCode(postalCodeField.getText().toString());

                purchaseRequest.setSender(consumer)
                        .setCardNumber(cardNumberField.getText().toString())
                        .setCvv(Integer.parseInt(cvvField.getText().toString(), 10))
                        .setExpDate(expDate);

                // Only the sender details are stored for prefill; the card number, CVV and expiry
                // are not written to preferences.
                preferences.edit().putString("billing_consumer", new Gson().toJson(consumer)).apply();

				Intent confirmIntent = new Intent(GiftPurchaseSenderActivity.this, GiftPurchaseConfirmActivity.class);
                confirmIntent.putExtra("gift_response", giftResponse);
                confirmIntent.putExtra("purchase_request", purchaseRequest);
				// This activity is not finished, so going back from confirmation returns to the
				// filled-in form.
				startActivity(confirmIntent);
			}
		});

	}

    /** Keeps the picked expiry, whose text the field restores by itself. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("exp_date", expDate);
    }

    private void updateLocale(Locale locale, String state) {
        // Matches by reference, so locale has to be the very instance the adapter holds; a null
        // locale matches nothing and leaves the selection as it is.
        if (countrySpinner.getSelectedItem() != locale) {
            for (int i = 0; i < countrySpinner.getAdapter().getCount(); i++) {
                if (countrySpinner.getAdapter().getItem(i) == locale) {
                    countrySpinner.setSelection(i);
                    break;
                }
            }
        }

        // Resets the state list only when the country changes. When the spinner's listener later
        // calls back for the same country with a null state, a state restored from preferences is
        // kept.
        if (stateSpinner.getCountry() != locale) {
            stateSpinner.setCountryAndState(locale, state);
        }

        // US postal codes get a numeric keypad, while other countries get a text field with
        // capital letters.
        if (locale == Locale.US) {
            postalCodeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            postalCodeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }
    }
}
