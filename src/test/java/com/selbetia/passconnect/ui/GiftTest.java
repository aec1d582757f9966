/*
 * Exercises the gift card screens against the test server that ServerTest provides: listing the
 * signed-in person's gift passes, opening one for its balance, QR code and number, and adding an
 * existing card by number and CVV. The static helpers build the navigation in order.
 * signInWithPasses loads the passes into MainApp, openListAndTapAdd reaches the add screen from
 * the list's menu, and openDigitize follows the existing-card button to the number form. Each step
 * launches its activity from the intent the previous screen started. digitize fills that form and
 * hands back the latest alert, so tests can check validation and server errors.
 */
package com.selbetia.passconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.ServerTest;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.tsc.passconnect.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Jobs 24 and 25: the gift card list, a card's balance and QR code, adding an existing card. */
public class GiftTest extends ServerTest {

    /** Signs in as the sign-in screens do: the person's passes are loaded with it. */
    static void signInWithPasses() throws InterruptedException {
        signIn();
        // Storing the fetched passes on the MainApp singleton puts them where later checks read
        // them, such as the duplicate count in addExistingCardJoinsListOnce; the cast matches the
        // array the getPasses listener receives.
        MainApp.getInstance().setConsumerPasses((PMConsumerPass[]) call(l -> PassMarketConsumerAPI.getPasses("agency-1", l)));
    }

    /** Opens the gift card list and taps its add menu once the merchant's gift template is known. */
    static Intent openListAndTapAdd() throws InterruptedException {
        GiftListActivity list = launch(GiftListActivity.class, null);
        // Robolectric's RoboMenu stands in for the action bar menu, so onCreateOptionsMenu is
        // called by hand to fill it.
        Menu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        MenuItem add = menu.findItem(R.id.action_add);
        // waitFor re-runs onPrepareOptionsMenu until it returns true with add visible; tapping
        // sooner would select a hidden item.
        waitFor(() -> list.onPrepareOptionsMenu(menu) && add.isVisible());
        list.onOptionsItemSelected(add);
        return nextStarted();
    }

    /**
     * Callers sign in first; each launch uses the intent the previous screen just started.
     */
    private static GiftDigitizeActivity openDigitize() throws InterruptedException {
        GiftAddActivity add = launch(GiftAddActivity.class, openListAndTapAdd());
        add.findViewById(R.id.btn_existing_card).performClick();
        return launch(GiftDigitizeActivity.class, nextStarted());
    }

    /** Enters a card number and CVV, taps continue and returns the alert that follows, if any. */
    private static AlertDialog digitize(GiftDigitizeActivity screen, String number, String cvv) {
        ((EditText) screen.findViewById(R.id.text_card_number)).setText(number);
        ((EditText) screen.findViewById(R.id.text_cvv)).setText(cvv);
        screen.findViewById(R.id.btn_continue).performClick();
        // For a complete form this returns whatever alert is showing at that moment, which
        // digitizeMistakes treats as the one to wait past.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void giftListOpensCardWithBalanceAndQr() throws Exception {
        signInWithPasses();
        GiftListActivity screen = launch(GiftListActivity.class, null);
        ListView list = screen.findViewById(R.id.list);
        // The adapter holds PMConsumerPass items, so item 0's external identifier is the first
        // card's number.
        assertEquals("6035710000000026", ((PMConsumerPass) list.getAdapter().getItem(0)).getExternalIdentifier());
        // A null view is enough here: performItemClick still runs the list's item click listener
        // for position 0.
        list.performItemClick(null, 0, 0);
        GiftActivity card = launch(GiftActivity.class, nextStarted());
        // The expected text comes from the gift_card_balance resource with the amount filled in,
        // so it follows the string resource rather than a fixed sentence.
        assertEquals(card.getString(R.string.gift_card_balance, "$25.00"), ((TextView) card.findViewById(R.id.text_punches)).getText().toString());
        // Only checks that a QR drawable was set, not what it encodes.
        assertNotNull(((ImageView) card.findViewById(R.id.img_barcode)).getDrawable());
        assertEquals("6035710000000026", ((TextView) card.findViewById(R.id.text_external_id)).getText().toString());
    }

    @Test
    public void addExistingCardJoinsListOnce() throws Exception {
        signInWithPasses();
        // Each round opens the form anew, since a successful add finishes the screen.
        for (int i = 0; i < 2; i++) {
            GiftDigitizeActivity screen = openDigitize();
            digitize(screen, "6035710000000018", "123");
            // The toast is read only after the screen finishes, which marks the add as done.
            waitFor(screen::isFinishing);
            assertEquals(screen.getString(R.string.gift_toast_added), ShadowToast.getTextOfLatestToast());
        }
        // Exactly one pass with the number must remain after two adds.
        assertEquals(1, Arrays.stream(MainApp.getInstance().getConsumerPasses())
                .filter(p -> p.getExternalIdentifier().equals("6035710000000018")).count());
    }

    @Test
    public void digitizeMistakes() throws Exception {
        signInWithPasses();
        GiftDigitizeActivity screen = openDigitize();
        // With the number empty, the missing-number message wins even though a CVV is given.
        AlertDialog noNumber = digitize(screen, "", "123");
        assertEquals(screen.getString(R.string.gift_error_missing_card_number_message), shadowOf(noNumber).getMessage().toString());
        AlertDialog noCvv = digitize(screen, "6035710000000018", "");
        assertEquals(screen.getString(R.string.gift_error_missing_cvv_message), shadowOf(noCvv).getMessage().toString());
        // The server answers 400 for a wrong CVV and for a number the merchant did not issue
        for (String[] card : new String[][] {{"6035710000000018", "999"}, {"6035719876543217", "908"}}) {
            AlertDialog progress = digitize(screen, card[0], card[1]);
            // The alert shown right after continue is waited past; the server's answer replaces it
            // with the invalid-card alert.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
            AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(R.string.gift_error_invalid_card_number_title), shadowOf(invalid).getTitle().toString());
            assertEquals(screen.getString(R.string.gift_error_invalid_card_number_message), shadowOf(invalid).getMessage().toString());
            // The same form stays open after each error, so both pairs run on one screen.
            assertFalse(screen.isFinishing());
        }
    }
}
