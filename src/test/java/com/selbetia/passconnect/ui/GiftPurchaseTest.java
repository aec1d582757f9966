/*
 * Walks the gift card purchase screens against the test server: delivery method, recipient, amount
 * keypad, sender billing and card, and confirm. The tests check the receipt, the new card in the
 * gift list and each screen's validation. Every flow begins with openDeliveryMethod, and each
 * later screen is launched from the intent the previous one started, read with nextStarted. Input
 * goes through the text, keys, select and fillSender helpers, which act on the views and pump the
 * main looper where the screen handles a change later. One test moves the default time zone, so
 * the machine's zone is kept in a field and restored after every test.
 */
package com.selbetia.passconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.selbetia.passconnect.ServerTest;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.toolkit.views.iM3Keypad;
import com.tsc.passconnect.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Job 26: buy a gift card, from the delivery method to the receipt and the new card in the list. */
public class GiftPurchaseTest extends ServerTest {

    /**
     * Read when the class is loaded, which is before any test can change the default.
     */
    private static final TimeZone MACHINE_ZONE = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        // As an @After method this runs even when an assertion failed, so a zone set by one test
        // cannot carry over into later tests in the same JVM.
        TimeZone.setDefault(MACHINE_ZONE);
    }

    /**
     * Sets the text directly. Text watchers fire as they would for typing, but no editor action is
     * sent.
     */
    private static void text(android.app.Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    /** Taps the keypad's keys (digits, "Backspace", "OK"). */
    private static void keys(GiftPurchaseAmountActivity screen, String... keys) {
        // Keys are matched by content description, so each name passed must equal a key's
        // description. found.get(0) throws when none matches, which fails the test.
        iM3Keypad keypad = screen.findViewById(R.id.keypad);
        for (String key : keys) {
            ArrayList<View> found = new ArrayList<>();
            keypad.findViewsWithText(found, key, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            found.get(0).performClick();
        }
    }

    /**
     * Items are compared with equals, so the value must be of the spinner's item type: a Locale
     * for the country, a String for the state. A value not in the list leaves the selection as it
     * was. The looper is idled afterwards so the spinner's selection callback runs.
     */
    private static void select(Spinner spinner, Object item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Fills the sender's billing and card details, the expiry picked monthsAhead from now. */
    private static void fillSender(GiftPurchaseSenderActivity screen, String card, String cvv, int monthsAhead) {
        text(screen, R.id.text_first_name, "Dana");
        text(screen, R.id.text_last_name, "Demo");
        text(screen, R.id.text_card_number, card);
        text(screen, R.id.text_cvv, cvv);
        text(screen, R.id.text_phone, "4155550123");
        text(screen, R.id.text_email, "dana@example.com");
        text(screen, R.id.text_confirm_email, "dana@example.com");
        text(screen, R.id.text_address_line_1, "12 Pine St");
        text(screen, R.id.text_city, "San Francisco");
        text(screen, R.id.text_postal_code, "94108");
        select(screen.findViewById(R.id.spinner_country), Locale.US);
        select(screen.findViewById(R.id.spinner_state), "CA");
        // The expiry is picked in a dialog, not typed. Child 0 of the dialog's view is the month
        // picker and child 1 the year picker; both are set before the positive button is pressed.
        screen.findViewById(R.id.text_exp_date).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The month picker is given Calendar's 0-based month as it is. A monthsAhead of 12 means
        // the same month next year, 0 the current month and -1 last month.
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, monthsAhead);
        ViewGroup view = (ViewGroup) shadowOf(picker).getView();
        ((NumberPicker) view.getChildAt(1)).setValue(month.get(Calendar.YEAR));
        ((NumberPicker) view.getChildAt(0)).setValue(month.get(Calendar.MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** From the gift list's add menu to the delivery method screen. */
    private static GiftPurchaseDeliveryMethodActivity openDeliveryMethod() throws Exception {
        // Signs in through GiftTest and follows the gift list's add menu. The new-card button on
        // GiftAddActivity then starts the delivery method screen.
        GiftTest.signInWithPasses();
        GiftAddActivity add = launch(GiftAddActivity.class, GiftTest.openListAndTapAdd());
        add.findViewById(R.id.btn_new_card).performClick();
        return launch(GiftPurchaseDeliveryMethodActivity.class, nextStarted());
    }

    /** A card for oneself of $50 (the shortcut): the intent that starts the sender screen. */
    private static Intent senderForMyself() throws Exception {
        // The $50 that the confirm screen later shows comes from suggested amount 2. OK accepts it
        // with no digits typed.
        openDeliveryMethod().findViewById(R.id.btn_card_for_myself).performClick();
        GiftPurchaseAmountActivity amount = launch(GiftPurchaseAmountActivity.class, nextStarted());
        amount.findViewById(R.id.btn_suggested_amount_2).performClick();
        keys(amount, "OK");
        return nextStarted();
    }

    /** A card for oneself of $50, paid with a Visa card: the confirm screen. */
    private static GiftPurchaseConfirmActivity confirmCardForMyself() throws Exception {
        GiftPurchaseSenderActivity sender = launch(GiftPurchaseSenderActivity.class, senderForMyself());
        // A 16-digit number, a three-digit code and an expiry a year ahead, which together pass
        // the sender checks.
        fillSender(sender, "4111111111111111", "123", 12);
        sender.findViewById(R.id.btn_continue).performClick();
        return launch(GiftPurchaseConfirmActivity.class, nextStarted());
    }

    @Test
    public void buyCardForMyselfShowsReceiptThenTheCard() throws Exception {
        GiftPurchaseConfirmActivity confirm = confirmCardForMyself();
        // The confirm screen's intent is copied now so that, after paying, it can be pointed at
        // the sender screen to check that the sender details were kept.
        Intent again = new Intent(confirm.getIntent());
        assertEquals("$50", ((TextView) confirm.findViewById(R.id.text_amount)).getText().toString());
        // The card line shows the last four digits of the number entered, 1111.
        assertTrue(((TextView) confirm.findViewById(R.id.text_card_info)).getText().toString().startsWith("Card ending in 1111, expires "));
        confirm.findViewById(R.id.text_terms).performClick();
        // Tapping the terms opens an alert whose view is a list with one row.
        ListView terms = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(1, terms.getAdapter().getCount());
        confirm.findViewById(R.id.btn_pay).performClick();
        TextView number = confirm.findViewById(R.id.text_gift_card_number);
        // Payment runs in the background. When it completes, the gift card number appears and the
        // pay button switches to its view-gift-card label.
        waitFor(() -> number.getText().length() > 0);
        TextView pay = confirm.findViewById(R.id.btn_pay);
        assertEquals(confirm.getString(R.string.gift_purchase_view_gift_card), pay.getText().toString());
        // The second tap starts the gift list with the new pass, and the number shown must end
        // with that pass's external identifier.
        pay.performClick();
        Intent toList = nextStarted();
        PMConsumerPass card = toList.getParcelableExtra("pass");
        assertTrue(number.getText().toString().endsWith(card.getExternalIdentifier()));
        // Given that pass, the list at once starts the card's own screen with the same pass, and
        // the new card is the adapter's item 1.
        GiftListActivity list = launch(GiftListActivity.class, toList);
        assertEquals(card.getPassId(), ((PMConsumerPass) nextStarted().getParcelableExtra("pass")).getPassId());
        ListView cards = list.findViewById(R.id.list);
        assertEquals(card.getPassId(), ((PMConsumerPass) cards.getAdapter().getItem(1)).getPassId());
        // The sender is kept for the next purchase.
        again.setClass(confirm, GiftPurchaseSenderActivity.class);
        GiftPurchaseSenderActivity sender = launch(GiftPurchaseSenderActivity.class, again);
        assertEquals("Dana", ((TextView) sender.findViewById(R.id.text_first_name)).getText().toString());
        assertEquals("San Francisco", ((TextView) sender.findViewById(R.id.text_city)).getText().toString());
    }

    /** Contacts as the picker hands them over: one person with a phone number, with no name but as 1. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Builds one row for whatever projection is asked for, so it fits any columns the
         * recipient screen queries; a column it does not know gets null. Every URI gets the same
         * display name, name source and phone number.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Map<String, Object> row = new HashMap<>();
            row.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            row.put(ContactsContract.Contacts.DISPLAY_NAME, "Pat Lee");
            row.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME_ALTERNATIVE, "1".equals(uri.getLastPathSegment()) ? "Lee, Pat" : null);
            row.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME_SOURCE, 40);
            row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "(415) 555-0199");
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : projection) {
                builder.add(row.get(column));
            }
            return cursor;
        }
        /**
         * Type lookups and writes do nothing here.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void sendDigitallyToContactShowsReceipt() throws Exception {
        // Registers the provider under the contacts authority, so the recipient screen's contact
        // queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        openDeliveryMethod().findViewById(R.id.btn_send_digitally).performClick();
        // Choosing digital delivery opens an alert first. Its positive button goes on, and idling
        // the looper lets the recipient screen be started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        GiftPurchaseRecipientActivity recipient = launch(GiftPurchaseRecipientActivity.class, nextStarted());
        // The recipient screen opens the contact picker by itself as it starts; the test answers
        // that pick with a data URI.
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Contact 2 has no alternative name, so only its phone number is checked. Contact 1's
        // last-first name is then split into the first and last name fields.
        shadowOf(recipient).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "2")));
        assertEquals("(415) 555-0199", ((TextView) recipient.findViewById(R.id.text_phone)).getText().toString());
        shadowOf(recipient).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1")));
        assertEquals("Pat", ((TextView) recipient.findViewById(R.id.text_first_name)).getText().toString());
        assertEquals("Lee", ((TextView) recipient.findViewById(R.id.text_last_name)).getText().toString());
        text(recipient, R.id.text_email, "pat@example.com");
        text(recipient, R.id.text_confirm_email, "pat@example.com");
        recipient.findViewById(R.id.btn_continue).performClick();
        GiftPurchaseAmountActivity amount = launch(GiftPurchaseAmountActivity.class, nextStarted());
        // Typing 7 and 5 gives the $75 that the confirm screen shows.
        keys(amount, "7", "5", "OK");
        GiftPurchaseSenderActivity sender = launch(GiftPurchaseSenderActivity.class, nextStarted());
        // East of UTC, a card that expires this month starts its month on the UTC day before
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
        // With monthsAhead 0 the current month is picked, and in this zone it must still be
        // accepted as not expired.
        fillSender(sender, "4111111111111111", "123", 0);
        sender.findViewById(R.id.btn_continue).performClick();
        GiftPurchaseConfirmActivity confirm = launch(GiftPurchaseConfirmActivity.class, nextStarted());
        assertEquals("$75", ((TextView) confirm.findViewById(R.id.text_amount)).getText().toString());
        TextView pay = confirm.findViewById(R.id.btn_pay);
        pay.performClick();
        // Once paid, the button reads done and the terms label switches to its purchased text in
        // capitals.
        waitFor(() -> pay.getText().toString().equals(confirm.getString(R.string.gift_purchase_done)));
        assertEquals(confirm.getString(R.string.gift_purchase_terms_purchased).toUpperCase(Locale.US),
                ((TextView) confirm.findViewById(R.id.text_terms)).getText().toString());
        pay.performClick();
        // For a card sent to someone else, the last tap starts a screen that carries no pass.
        assertNull(nextStarted().getParcelableExtra("pass"));
    }

    /** The latest alert, which must differ from the one before. */
    private static AlertDialog newAlert(AlertDialog before) {
        // Passing the earlier alert makes a repeated check prove that a new dialog opened, not
        // merely that the old one is still the latest.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert != null && alert != before);
        return alert;
    }

    @Test
    public void amountMistakes() throws Exception {
        openDeliveryMethod().findViewById(R.id.btn_card_for_myself).performClick();
        GiftPurchaseAmountActivity amount = launch(GiftPurchaseAmountActivity.class, nextStarted());
        amount.findViewById(R.id.btn_suggested_amount_1).performClick();
        keys(amount, "9", "OK"); // a digit after a shortcut starts a new amount
        // The new amount of 9 is refused with the invalid-amount message.
        AlertDialog under = newAlert(null);
        assertEquals(amount.getString(R.string.gift_purchase_invalid_amount_message), shadowOf(under).getMessage().toString());
        // Backspace clears the 9, and 2001 is refused with another alert. Neither amount starts
        // the next screen.
        keys(amount, "Backspace", "2", "0", "0", "1", "OK");
        newAlert(under);
        assertNull(nextStarted());
    }

    private static void assertError(android.app.Activity screen, int field, int message) {
        // String.valueOf turns a missing error into the text "null", so a field without an error
        // fails the comparison instead of throwing.
        assertEquals(screen.getString(message), String.valueOf(((TextView) screen.findViewById(field)).getError()));
    }

    /** Outside the US the postal code is capitalised text. */
    private static void assertPostalCodeTextInCanada(Activity screen) {
        // Picking Canada in the country spinner must switch the postal code field to capitalised
        // text input.
        select(screen.findViewById(R.id.spinner_country), Locale.CANADA);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, ((TextView) screen.findViewById(R.id.text_postal_code)).getInputType());
    }

    @Test
    public void recipientMistakes() throws Exception {
        openDeliveryMethod().findViewById(R.id.btn_mail_card).performClick();
        // For a mailed card the alert's negative button is pressed, and the recipient screen still
        // follows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        GiftPurchaseRecipientActivity recipient = launch(GiftPurchaseRecipientActivity.class, nextStarted());
        // First name and address are left empty. The phone has seven digits, the email has no dot
        // after @ and differs from its confirmation, and the postal code has four digits; each
        // must get its own error.
        text(recipient, R.id.text_last_name, "Lee");
        text(recipient, R.id.text_phone, "555-0199");
        text(recipient, R.id.text_email, "pat@example");
        text(recipient, R.id.text_confirm_email, "pat@example.com");
        text(recipient, R.id.text_postal_code, "9410");
        recipient.findViewById(R.id.btn_continue).performClick();
        // Continuing shows one alert titled invalid form, each bad field carries its error, and no
        // next screen starts.
        assertEquals(recipient.getString(R.string.gift_purchase_invalid_form_title), shadowOf(newAlert(null)).getTitle().toString());
        assertError(recipient, R.id.text_first_name, R.string.validation_field_required);
        assertError(recipient, R.id.text_phone, R.string.validation_phone);
        assertError(recipient, R.id.text_email, R.string.validation_email);
        assertError(recipient, R.id.text_confirm_email, R.string.validation_confirm_email);
        assertError(recipient, R.id.text_address_line_1, R.string.validation_field_required);
        assertError(recipient, R.id.text_postal_code, R.string.validation_postal_code);
        assertNull(nextStarted());
        assertPostalCodeTextInCanada(recipient);
    }

    @Test
    public void senderMistakes() throws Exception {
        openDeliveryMethod().findViewById(R.id.btn_card_for_myself).performClick();
        GiftPurchaseAmountActivity amount = launch(GiftPurchaseAmountActivity.class, nextStarted());
        amount.findViewById(R.id.btn_suggested_amount_3).performClick();
        keys(amount, "OK");
        GiftPurchaseSenderActivity sender = launch(GiftPurchaseSenderActivity.class, nextStarted());
        // The card number differs from the accepted one only in its last digit, the code has four
        // digits and the expiry is last month; each must get an error.
        fillSender(sender, "4111111111111112", "1234", -1);
        sender.findViewById(R.id.btn_continue).performClick();
        assertError(sender, R.id.text_card_number, R.string.validation_card_number);
        assertError(sender, R.id.text_cvv, R.string.validation_cvv);
        assertError(sender, R.id.text_exp_date, R.string.validation_exp_date);
        // An American Express card takes four digits.
        text(sender, R.id.text_card_number, "378282246310005");
        // With the 15-digit number, the number itself passes, but a three-digit code still fails.
        text(sender, R.id.text_cvv, "123");
        sender.findViewById(R.id.btn_continue).performClick();
        assertNull(((TextView) sender.findViewById(R.id.text_card_number)).getError());
        assertError(sender, R.id.text_cvv, R.string.validation_cvv);
        assertNull(nextStarted());
        assertPostalCodeTextInCanada(sender);
    }

    @Test
    public void expiryPickedBeforeTurningTheScreenIsKept() throws Exception {
        // setup takes the screen through to resumed, and recreate rebuilds it as a rotation would.
        // The expiry picked before must survive, while the state has to be picked again.
        ActivityController<GiftPurchaseSenderActivity> sender = Robolectric.buildActivity(GiftPurchaseSenderActivity.class, senderForMyself()).setup();
        fillSender(sender.get(), "4111111111111111", "123", 12);
        GiftPurchaseSenderActivity turned = sender.recreate().get();
        select(turned.findViewById(R.id.spinner_state), "CA"); // the state list starts again
        turned.findViewById(R.id.btn_continue).performClick();
        // Continuing with the kept expiry starts the next screen, carrying a purchase_request
        // extra.
        assertNotNull(nextStarted().getParcelableExtra("purchase_request"));
    }

    @Test
    public void failedPurchaseShowsItsMessage() throws Exception {
        GiftPurchaseConfirmActivity confirm = confirmCardForMyself();
        // Expiring the token after reaching the confirm screen makes the purchase call fail.
        // waitFor then polls until the failure alert with its message is the latest alert.
        server.expireTokens();
        confirm.findViewById(R.id.btn_pay).performClick();
        String failed = confirm.getString(R.string.gift_purchase_failed_message);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // After the failure the button is back to its pay label.
        assertEquals(confirm.getString(R.string.gift_purchase_pay), ((TextView) confirm.findViewById(R.id.btn_pay)).getText().toString());
    }
}
