/*
 * Collects the recipient of a gift purchase and forwards the completed request to
 * GiftPurchaseAmountActivity. onCreate reads the gift template and the create-gift request from
 * the intent, then builds an iM3Form whose fields depend on isPhysicalFulfillment: name, phone,
 * email and confirmation always, and a shipping address only when the card is mailed. The continue
 * button sets the postal code validator's locale from the country spinner, validates, copies the
 * field values into a PMConsumer set on the request, and starts the next screen with both objects.
 * A contacts picker, opened from the menu or at once when the "choose_contact" extra is true,
 * returns through onActivityResult, which fills fields from the chosen contact's rows.
 * selectLocale keeps the country spinner, the state spinner and the postal code keyboard in step.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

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
import com.tsc.passconnect.R;

import java.util.Locale;

public class GiftPurchaseRecipientActivity extends BaseActivity
{
    /**
     * Received under "gift_response" and passed on unchanged to the amount screen; if it is
     * absent, the activity finishes before any layout is set.
     */
    PMGiftPassTemplateResponse giftResponse;
    /**
     * Received under "purchase_request"; its isPhysicalFulfillment flag decides the title, the
     * visible fields, the registered validators and the contact type to pick, and continue writes
     * the recipient and message into this same object before forwarding it.
     */
    PMCreateGiftRequest purchaseRequest;

    iM3FormEditText firstNameField;
    iM3FormEditText lastNameField;
    iM3FormEditText phoneField;
    iM3FormEditText emailField;
    iM3FormEditText confirmEmailField;
    iM3FormEditText messageField;
    iM3FormEditText addressLine1Field;
    iM3FormEditText addressLine2Field;
    iM3FormEditText cityField;
    iM3FormEditText postalCodeField;
    CountrySpinner countrySpinner;
    StateSpinner stateSpinner;

    /**
     * Only fields added here are validated, so for a digital gift the hidden address fields never
     * block continue.
     */
    iM3Form form;
    /**
     * Created only for physical fulfillment and null otherwise, which is why continue checks it
     * before use; it starts on Locale.US and is re-pointed on every continue tap.
     */
    iM3PostalCodeValidator postalCodeValidator;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        giftResponse = getIntent().getParcelableExtra("gift_response");
        purchaseRequest = getIntent().getParcelableExtra("purchase_request");
        // Only the gift response is checked; finish followed by return skips setContentView and
        // every field lookup below.
        if (giftResponse == null)
        {
            finish();
            return;
        }
        setContentView(R.layout.gift_purchase_recipient_activity);
        if (purchaseRequest.isPhysicalFulfillment())
        {
            setTitle(R.string.gift_purchase_mail_card);
        }
        else
        {
            setTitle(R.string.gift_purchase_send_digitally);
        }

        firstNameField = (iM3FormEditText) findViewById(R.id.text_first_name);
        lastNameField = (iM3FormEditText) findViewById(R.id.text_last_name);
        phoneField = (iM3FormEditText) findViewById(R.id.text_phone);
        emailField = (iM3FormEditText) findViewById(R.id.text_email);
        confirmEmailField = (iM3FormEditText) findViewById(R.id.text_confirm_email);
        messageField = (iM3FormEditText) findViewById(R.id.text_message);
        addressLine1Field = (iM3FormEditText) findViewById(R.id.text_address_line_1);
        addressLine2Field = (iM3FormEditText) findViewById(R.id.text_address_line_2);
        cityField = (iM3FormEditText) findViewById(R.id.text_city);
        countrySpinner = (CountrySpinner) findViewById(R.id.spinner_country);
        stateSpinner = (StateSpinner) findViewById(R.id.spinner_state);
        postalCodeField = (iM3FormEditText) findViewById(R.id.text_postal_code);

        // Formats the number as it is typed; continue strips it back to digits, so "(555)
        // 123-4567" is stored as "5551234567".
        phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        form = new iM3Form();
        form.addField(firstNameField,
                new iM3NotEmptyValidator(getString(R.string.validation_field_required)));
        form.addField(lastNameField,
                new iM3NotEmptyValidator(getString(R.string.validation_field_required)));
        form.addField(phoneField,
                new iM3NotEmptyValidator(getString(R.string.validation_field_required)),
                new iM3PhoneValidator(getString(R.string.validation_phone)));
        form.addField(emailField,
                new iM3NotEmptyValidator(getString(R.string.validation_field_required)),
                new iM3EmailValidator(getString(R.string.validation_email)));
        form.addField(confirmEmailField,
                new iM3NotEmptyValidator(getString(R.string.validation_field_required)),
                new iM3FormValidator()
                {
                    @Override
                    public boolean isValid(String s)
                    {
                        return emailField.getText().toString().equals(confirmEmailField.getText().toString());
                    }

                    @Override
                    public String getErrorMessage()
                    {
                        return getString(R.string.validation_confirm_email);
                    }
                });

        // For a digital gift the address views are hidden and also never added to the form.
        if (!purchaseRequest.isPhysicalFulfillment())
        {
            findViewById(R.id.text_header_shipping_address).setVisibility(View.GONE);
            addressLine1Field.setVisibility(View.GONE);
            addressLine2Field.setVisibility(View.GONE);
            cityField.setVisibility(View.GONE);
            countrySpinner.setVisibility(View.GONE);
            stateSpinner.setVisibility(View.GONE);
            postalCodeField.setVisibility(View.GONE);
        }
        else
        {
            // Picking a country passes the adapter's Locale to selectLocale with no expected
            // state, which resets the state list and the postal keyboard for that country.
            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                           long id)
                {
                    CountrySpinner.Adapter adapter = (CountrySpinner.Adapter) countrySpinner.getAdapter();
                    Locale locale = adapter.getItem(position);
                    selectLocale(locale, null);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {
                }
            });

            postalCodeValidator = new iM3PostalCodeValidator(
                    getString(R.string.validation_postal_code), Locale.US);
            form.addField(addressLine1Field,
                    new iM3NotEmptyValidator(getString(R.string.validation_field_required)));
            form.addField(cityField,
                    new iM3NotEmptyValidator(getString(R.string.validation_field_required)));
            form.addField(countrySpinner,
                    new iM3NotEmptyValidator(getString(R.string.validation_field_required)));
            form.addField(stateSpinner,
                    new iM3NotEmptyValidator(getString(R.string.validation_field_required)));
            form.addField(postalCodeField,
                    new iM3NotEmptyValidator(getString(R.string.validation_field_required)),
                    postalCodeValidator);
        }


        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The selected item is cast to Locale; when nothing is selected, US is used, and
                // this same locale supplies the recipient's country code below.
                Locale locale = (Locale) countrySpinner.getSelectedItem();
                if (locale == null)
                {
                    locale = Locale.US;
                }
                if (postalCodeValidator != null)
                {
                    // The locale is set before validate, so the postal code is checked against the
                    // country chosen now rather than the US default set at creation.
                    postalCodeValidator.setLocale(locale);
                }
                // Any failing field gives one generic dialog, and returning here leaves the
                // request untouched.
                if (!form.validate())
                {
                    new AlertDialog.Builder(GiftPurchaseRecipientActivity.this)
                            .setTitle(R.string.gift_purchase_invalid_form_title)
                            .setMessage(R.string.gift_purchase_invalid_form_message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
                // The regex removes every non-digit, so the formatting added by the text watcher
                // never reaches the request.
                PMConsumer recipient = new PMConsumer()
                        .setFirstName(firstNameField.getText().toString())
                        .setLastName(lastNameField.getText().toString())
                        .setPrimaryPhone(phoneField.getText().toString().replaceAll("\\D", ""))
                        .setEmailAddress(emailField.getText().toString());
                // Address values are copied only for mailed cards; the state is the selected
                // item's toString.
                if (purchaseRequest.isPhysicalFulfillment())
                {
                    recipient.setAddressLine1(addressLine1Field.getText().toString())
                             .setAddressLine2(addressLine2Field.getText().toString())
                             .setCity(cityField.getText().toString())
                             .setCountry(locale.getCountry())
                             .setState(stateSpinner.getSelectedItem().toString())
                             .setPostalCode(postalCodeField.getText().toString());
                }
                // The shared request object is mutated in place and then sent along with the gift
                // response; this activity is not finished, so going back returns to the filled
                // form.
                purchaseRequest.setRecipient(recipient)
                               .setMessage(messageField.getText().toString());
                Intent i = new Intent(GiftPurchaseRecipientActivity.this,
                        GiftPurchaseAmountActivity.class);
                i.putExtra("gift_response", giftResponse);
                i.putExtra("purchase_request", purchaseRequest);
                startActivity(i);
            }
        });

        // Lets the previous screen open the contacts picker as soon as this form appears.
        if (getIntent().getBooleanExtra("choose_contact", false))
        {
            chooseContact();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.gift_purchase_recipient_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The menu action is the second way to open the picker; other items go to the base class.
        if (item.getItemId() == R.id.action_choose_contact)
        {
            chooseContact();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    private void chooseContact()
    {
        // Intent.setType clears the data URI given here, so the picker is chosen by MIME type:
        // postal addresses for mailed cards, phone numbers otherwise.
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);

        if (purchaseRequest.isPhysicalFulfillment())
        {
            intent.setType(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_TYPE);
        }
        else
        {
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        }
        // Request code 1 must match the check in onActivityResult.
        startActivityForResult(intent, 1);
    }

    /**
     * Brings the country spinner, the state spinner and the postal code input type in line with
     * one country. Adapter items are matched by reference, and the state spinner is reset only
     * when its country differs. Because setSelection makes the country listener call back here
     * with a null state, this guard is what can keep the expectedState just applied.
     */
    private void selectLocale(Locale locale, String expectedState)
    {
        if (countrySpinner.getSelectedItem() != locale)
        {
            for (int i = 0; i < countrySpinner.getAdapter().getCount(); i++)
            {
                if (countrySpinner.getAdapter().getItem(i) == locale)
                {
                    countrySpinner.setSelection(i);
                    break;
                }
            }
        }

        if (stateSpinner.getCountry() != locale)
        {
            stateSpinner.setCountryAndState(locale, expectedState);
        }

        // US codes get a numeric keyboard; any other country gets text entry with letters typed in
        // upper case.
        if (locale == Locale.US)
        {
            postalCodeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else
        {
            postalCodeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled pick or another request code leaves every field as it was.
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            ContentResolver cr = getContentResolver();
            // Asks the returned URI for columns from several data kinds at once; each row is read
            // by its MIME type below, so columns that do not apply to a row are not used.
            Cursor c = cr.query(data.getData(),
                    new String[] { ContactsContract.Contacts.Data.MIMETYPE,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME_ALTERNATIVE,
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME_SOURCE,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                            ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                            ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                            ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE
                    }, null, null, null);
            // Every row is applied in turn, so a later row overwrites fields an earlier row set.
            while (c.moveToNext())
            {
                String displayName = c.getString(c.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));
                String firstName = null;
                String lastName = null;
                String alternativeName = c.getString(c.getColumnIndex(
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME_ALTERNATIVE));
                // Alternative display name is in "Last, First" form (none for a contact without a name)
                if (alternativeName != null && alternativeName.contains(","))
                {
                    // The split limit of 2 keeps later commas in the first name, e.g. "Doe, Jane,
                    // Jr" gives last "Doe" and first "Jane, Jr".
                    String[] parts = alternativeName.split(",\\s*", 2);
                    lastName = parts[0];
                    firstName = parts[1];
                }
                // Fill fields according to what the display name was derived from
                switch (c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME_SOURCE)))
                {
                    // An email source copies the display name into both email fields so the
                    // confirmation validator matches.
                    case ContactsContract.DisplayNameSources.EMAIL:
                        emailField.setText(displayName);
                        confirmEmailField.setText(displayName);
                        break;
                    // When the name was derived from a phone number, the display name is that
                    // number and goes into the phone field.
                    case ContactsContract.DisplayNameSources.PHONE:
                        phoneField.setText(displayName);
                        break;
                    // A nickname source replaces any first name taken from the alternative name
                    // but keeps the last name.
                    case ContactsContract.DisplayNameSources.NICKNAME:
                        firstName = displayName;
                        break;
                }
                // Null parts are skipped, so a contact without a name does not clear what the user
                // typed.
                if (firstName != null)
                {
                    firstNameField.setText(firstName);
                }
                if (lastName != null)
                {
                    lastNameField.setText(lastName);
                }

                String mimeType = c.getString(c.getColumnIndex(ContactsContract.Contacts.Data.MIMETYPE));
                if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType))
                {
                    addressLine1Field.setText(c.getString(c.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredPostal.STREET)));
                    addressLine2Field.setText(c.getString(c.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredPostal.POBOX)));
                    cityField.setText(c.getString(c.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredPostal.CITY)));
                    String country = c.getString(c.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                    Locale locale = null;
                    // The contact's country text is compared case-insensitively with the country
                    // codes of the LocaleData.STATES_BY_COUNTRY keys, e.g. "us" matches a key
                    // whose getCountry is "US"; with no match, null is passed on.
                    for (Locale l : LocaleData.STATES_BY_COUNTRY.keySet())
                    {
                        if (l.getCountry().equalsIgnoreCase(country))
                        {
                            locale = l;
                            break;
                        }
                    }
                    // The contact's region is handed over as the state to select once the
                    // country's state list is in place.
                    selectLocale(locale, c.getString(c.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredPostal.REGION)));
                    // Set after selectLocale, so the input type for the chosen country is already
                    // applied when the code is filled in.
                    postalCodeField.setText(c.getString(c.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)));
                }
                else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType))
                {
                    // A phone row's number replaces whatever the phone field held, including a
                    // number taken from the display name.
                    phoneField.setText(c.getString(c.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.NUMBER)));
                }
            }
            // The cursor is closed only after all rows have been read.
            c.close();
        }
    }
}
