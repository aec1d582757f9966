/*
 * Opens the redeem screen for passes created on the test server, and checks what the screen shows
 * and which dialog the redeem button brings. open passes the pass as the "pass" extra, and
 * latestDialogTitle reads the newest alert's title or null. The timeout test points the
 * passconnect.server property at a local socket that never answers. It puts the test server's
 * origin back in finally so later calls reach the real server.
 */
package com.selbetia.passconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbetia.passconnect.ServerTest;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.tsc.passconnect.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

/** Job 23: redeem a pass; a pass already used; no answer in 20 seconds offers retry. */
public class RedeemTest extends ServerTest {

    private static RedeemPassActivity open(PMConsumerPass pass) {
        return launch(RedeemPassActivity.class, new Intent().putExtra("pass", pass));
    }

    private static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a missing title into "null" rather than throwing.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void redeemRewardShowsQrTermsAndRedeemedDialog() throws Exception {
        signIn();
        // A reward pass shows its QR image, a first terms row labelled "Terms" and the redeem
        // button.
        PMConsumerPass reward = (PMConsumerPass) call(l -> PassMarketConsumerAPI.createPass("tpl-reward-1", l));
        RedeemPassActivity screen = open(reward);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_barcode).getVisibility());
        assertNotNull(((ImageView) screen.findViewById(R.id.img_barcode)).getDrawable());
        LinearLayout terms = screen.findViewById(R.id.layout_terms);
        assertEquals("Terms", ((TextView) terms.getChildAt(0).findViewById(R.id.text_label)).getText().toString());
        View use = screen.findViewById(R.id.btn_redeem);
        assertEquals(View.VISIBLE, use.getVisibility());
        use.performClick();
        // After a successful redeem, the button is hidden and the redeemed date is shown.
        waitFor(() -> screen.getString(R.string.redeemed_title).equals(latestDialogTitle()));
        assertEquals(View.GONE, use.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.text_redeemed_date).getVisibility());
    }

    @Test
    public void couponAlreadyUsedShowsItsDialogAndNoQr() throws Exception {
        signIn();
        PMConsumerPass coupon = (PMConsumerPass) call(l -> PassMarketConsumerAPI.createPass("tpl-coupon-3", l));
        // The screen gets the pass as created, before this redeem. It learns the pass was used
        // only from the server's answer when redeem is tapped.
        call(l -> PassMarketConsumerAPI.redeemPass(coupon.getPassId(), l)); // used at the counter elsewhere
        RedeemPassActivity screen = open(coupon);
        assertEquals(View.GONE, screen.findViewById(R.id.img_barcode).getVisibility());
        screen.findViewById(R.id.btn_redeem).performClick();
        waitFor(() -> screen.getString(R.string.redeem_already_used_title).equals(latestDialogTitle()));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_redeem).getVisibility());
    }

    @Test
    public void usedOrUnredeemablePassHasNoUseButton() throws Exception {
        signIn();
        // A loyalty pass shows neither a redeem button nor a warning.
        PMConsumerPass loyalty = (PMConsumerPass) call(l -> PassMarketConsumerAPI.createPass("tpl-loyalty-1", l));
        RedeemPassActivity screen = open(loyalty);
        assertEquals(View.GONE, screen.findViewById(R.id.btn_redeem).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.text_warning).getVisibility());
        String couponId = ((PMConsumerPass) call(l -> PassMarketConsumerAPI.createPass("tpl-coupon-1", l))).getPassId();
        call(l -> PassMarketConsumerAPI.redeemPass(couponId, l));
        // The coupon is fetched again after redeeming so the screen gets a pass that carries its
        // used state.
        PMConsumerPass used = Arrays.stream((PMConsumerPass[]) call(l -> PassMarketConsumerAPI.getPasses("agency-1", l)))
                .filter(p -> p.getPassId().equals(couponId)).findFirst().get();
        RedeemPassActivity usedScreen = open(used);
        assertEquals(View.GONE, usedScreen.findViewById(R.id.btn_redeem).getVisibility());
        assertEquals(View.VISIBLE, usedScreen.findViewById(R.id.text_redeemed_date).getVisibility());
    }

    @Test
    public void noAnswerIn20SecondsOffersRetry() throws Exception {
        signIn();
        PMConsumerPass reward = (PMConsumerPass) call(l -> PassMarketConsumerAPI.createPass("tpl-reward-1", l));
        RedeemPassActivity screen = open(reward);
        // The system takes the connection in and nothing ever answers it.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            System.setProperty("passconnect.server", "http://127.0.0.1:" + silent.getLocalPort());
            screen.findViewById(R.id.btn_redeem).performClick();
            String timeout = screen.getString(R.string.user_interface_timeout_title);
            // 250 × 100 ms polls for about 25 seconds, longer than the 20 seconds the app waits.
            for (int i = 0; i < 250 && !timeout.equals(latestDialogTitle()); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
            assertEquals(timeout, latestDialogTitle());
            // Retried once the server answers again.
            System.setProperty("passconnect.server", server.getOrigin());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> screen.getString(R.string.redeemed_title).equals(latestDialogTitle()));
        } finally {
            // Restores the origin even when an assertion above fails.
            System.setProperty("passconnect.server", server.getOrigin());
        }
    }
}
