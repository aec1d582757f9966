/*
 * Checks the toolkit's form validation, single-field validators, card-number helper and nullable
 * parcel helpers by their observable results. The form test builds an iM3Form from text fields and
 * a spinner, each with an ordered list of validators, and expects validate() to set on each field
 * the message of its first failing rule and to clear errors once every rule passes. The other
 * tests call static or per-instance checks directly with accepted and rejected inputs, and the
 * parcel test writes values in one order and reads them back in the same order.
 */
package com.selbetia.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.widget.ArrayAdapter;

import com.selbetia.toolkit.ui.form.iM3EmailValidator;
import com.selbetia.toolkit.ui.form.iM3Form;
import com.selbetia.toolkit.ui.form.iM3FormEditText;
import com.selbetia.toolkit.ui.form.iM3FormValidator;
import com.selbetia.toolkit.ui.form.iM3NotEmptyValidator;
import com.selbetia.toolkit.ui.form.iM3PhoneValidator;
import com.selbetia.toolkit.ui.form.iM3PostalCodeValidator;
import com.selbetia.toolkit.ui.form.iM3SimpleFormSpinner;
import com.selbetia.toolkit.utils.iM3CreditCardHelper;
import com.selbetia.toolkit.utils.iM3ParcelHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;

/** The toolkit rules the gift purchase and profile screens and the domain objects rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ToolkitRulesTest {

    /**
     * Builds a form text field already holding the given text, so each test case states its input
     * in one call.
     */
    private iM3FormEditText field(Context context, String text) {
        iM3FormEditText field = new iM3FormEditText(context);
        field.setText(text);
        return field;
    }

    @Test
    public void formShowsFirstFailingMessageOnEachField() {
        Context context = RuntimeEnvironment.getApplication();
        // A single space is expected to count as empty for the not-empty rule, so this field gets
        // "required".
        iM3FormEditText name = field(context, " ");
        iM3FormEditText phone = field(context, "555123");
        iM3FormEditText email = field(context, "a@b.com");
        iM3FormEditText confirm = field(context, "a@c.com");
        iM3FormEditText postal = field(context, "K1A 0B1");
        // The first adapter entry is null, so the spinner's initial selection at position 0 is
        // expected to fail the not-empty rule until position 1 ("Ontario") is chosen below.
        iM3SimpleFormSpinner state = new iM3SimpleFormSpinner(context);
        ArrayAdapter<String> states = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        states.add(null);
        states.add("Ontario");
        state.setAdapter(states);
        // The match rule reads both fields' current text at validation time, so changing confirm
        // later is enough to make it pass without rebuilding the form.
        final iM3FormEditText emailRef = email;
        final iM3FormEditText confirmRef = confirm;
        // Kept in a variable so its locale can be switched after the form is built; the second
        // validate() then sees the new locale.
        iM3PostalCodeValidator postalRule = new iM3PostalCodeValidator("bad postal", Locale.US);
        iM3Form form = new iM3Form()
                .addField(name, new iM3NotEmptyValidator("required"))
                .addField(phone, new iM3NotEmptyValidator("required"), new iM3PhoneValidator("bad phone"))
                .addField(email, new iM3NotEmptyValidator("required"), new iM3EmailValidator("bad email"))
                .addField(confirm, new iM3NotEmptyValidator("required"), new iM3FormValidator() {
                    @Override
                    public boolean isValid(String s) {
                        // The argument s is ignored; the rule compares the two fields directly.
                        return emailRef.getText().toString().equals(confirmRef.getText().toString());
                    }

                    @Override
                    public String getErrorMessage() {
                        return "no match";
                    }
                })
                .addField(state, new iM3NotEmptyValidator("required"))
                .addField(postal, new iM3NotEmptyValidator("required"), postalRule);

        // "555123" passes the not-empty rule and fails the phone rule, so the phone field's
        // message is the second rule's, showing rules run in the order they were added.
        assertFalse(form.validate());
        assertEquals("required", name.getError().toString());
        assertEquals("bad phone", phone.getError().toString());
        // A valid email with no failing rule leaves the error null rather than an empty message.
        assertNull(email.getError());
        assertEquals("no match", confirm.getError().toString());
        assertEquals("bad postal", postal.getError().toString());

        // Each change targets the rule that failed before: a name, a ten-digit phone with
        // punctuation, a matching confirmation, a non-null state and a Canadian locale for "K1A
        // 0B1".
        name.setText("Ann");
        phone.setText("(555) 123-4567");
        confirm.setText("a@b.com");
        state.setSelection(1);
        postalRule.setLocale(Locale.CANADA);
        assertTrue(form.validate());
        assertNull(name.getError());
        assertNull(phone.getError());
        assertNull(postal.getError());
    }

    @Test
    public void validatorRules() {
        iM3PhoneValidator phone = new iM3PhoneValidator("p");
        assertTrue(phone.isValid("5551234567"));
        assertTrue(phone.isValid("1 555-123-4567"));
        // Seven digits are rejected, as are a leading country digit other than 1 and letters used
        // as separators.
        assertFalse(phone.isValid("555-1234"));
        assertFalse(phone.isValid("2 555-123-4567"));
        assertFalse(phone.isValid("555x123x4567"));

        iM3EmailValidator email = new iM3EmailValidator("e");
        assertTrue(email.isValid("ann.lee@mail.example.com"));
        assertFalse(email.isValid("ann.example.com"));
        assertFalse(email.isValid("ann@"));

        iM3PostalCodeValidator postal = new iM3PostalCodeValidator("z", Locale.US);
        assertTrue(postal.isValid("12345"));
        assertTrue(postal.isValid("12345-6789"));
        assertFalse(postal.isValid("1234"));
        // A Canadian code fails under the US locale and a five-digit code fails under the Canadian
        // one, so the pattern follows the current locale; lower case without the space is accepted
        // for Canada.
        assertFalse(postal.isValid("K1A 0B1"));
        postal.setLocale(Locale.CANADA);
        assertTrue(postal.isValid("k1a0b1"));
        assertFalse(postal.isValid("12345"));
        postal.setLocale(Locale.UK);
        assertTrue(postal.isValid("SW1A 1AA"));
    }

    @Test
    public void cardNumberAndCvvLength() {
        assertTrue(iM3CreditCardHelper.isValidCardNumber("4111111111111111"));
        assertTrue(iM3CreditCardHelper.isValidCardNumber("4111 1111 1111 1111"));
        assertTrue(iM3CreditCardHelper.isValidCardNumber("378282246310005"));
        // Differs from the accepted number only in its last digit, so acceptance depends on more
        // than length and digits; spaces between groups are allowed.
        assertFalse(iM3CreditCardHelper.isValidCardNumber("4111111111111112"));
        assertFalse(iM3CreditCardHelper.isValidCardNumber("4111a11111111111"));
        assertFalse(iM3CreditCardHelper.isValidCardNumber("00000000000"));
        // Numbers beginning 34 or 37 expect a four-digit CVV, those beginning 4 or 5 expect three.
        assertEquals(4, iM3CreditCardHelper.getCvvLength("378282246310005"));
        assertEquals(4, iM3CreditCardHelper.getCvvLength("341111111111111"));
        assertEquals(3, iM3CreditCardHelper.getCvvLength("4111111111111111"));
        assertEquals(3, iM3CreditCardHelper.getCvvLength("5555555555554444"));
    }

    @Test
    public void parcelHelpersRoundTripNullableValues() {
        Date date = new Date(1700000000123L);
        Parcel parcel = Parcel.obtain();
        // Each nullable value is written right after its non-null counterpart, so a wrong null
        // marker would shift every later read.
        iM3ParcelHelper.write(parcel, true);
        iM3ParcelHelper.write(parcel, false);
        iM3ParcelHelper.write(parcel, (Integer) 7);
        iM3ParcelHelper.write(parcel, (Integer) null);
        iM3ParcelHelper.write(parcel, new BigDecimal("12.50"));
        iM3ParcelHelper.write(parcel, (BigDecimal) null);
        iM3ParcelHelper.write(parcel, date);
        iM3ParcelHelper.write(parcel, (Date) null);
        // A plain string after the helpers' values checks that the reads consume exactly what the
        // writes produced; any misalignment would make this read fail.
        parcel.writeString("end");
        // Rewinds to the start so reading begins with the first value written.
        parcel.setDataPosition(0);
        assertTrue(iM3ParcelHelper.readBoolean(parcel));
        assertFalse(iM3ParcelHelper.readBoolean(parcel));
        assertEquals(Integer.valueOf(7), iM3ParcelHelper.readInteger(parcel));
        assertNull(iM3ParcelHelper.readInteger(parcel));
        assertEquals(new BigDecimal("12.50"), iM3ParcelHelper.readBigDecimal(parcel));
        assertNull(iM3ParcelHelper.readBigDecimal(parcel));
        assertEquals(date, iM3ParcelHelper.readDate(parcel));
        assertNull(iM3ParcelHelper.readDate(parcel));
        assertEquals("end", parcel.readString());
        // Returns the parcel to the platform pool once the test no longer needs it.
        parcel.recycle();
    }
}
