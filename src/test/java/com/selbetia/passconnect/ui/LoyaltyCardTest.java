/*
 * Checks what LoyaltyActivity shows for a loyalty pass: the balance strip, what remains before the
 * reward, the label and number the card is linked to, and a QR code decoded back to text with
 * ZXing. The pass comes either from the test server after signIn or from a JSON copy that
 * storePass writes under the loyalty_pass preference key. Other tests cover a stored pass that
 * cannot be read and an expired token. The expired token must end the session and start
 * LoginActivity, naming the screen to return to.
 */
package com.selbetia.passconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.ServerTest;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumerLoginRequest;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.tsc.passconnect.R;

import org.junit.Test;

import java.util.Collections;

/** Job 21: the loyalty card's balance by transaction type, its QR code and number; a 401 signs out. */
public class LoyaltyCardTest extends ServerTest {

    @Test
    public void showsPointsQrCodeOfPassNumberAndPhoneNumber() throws Exception {
        signIn();
        LoyaltyActivity loyalty = launch(LoyaltyActivity.class, null);
        // The server's pass arrives after launch, hence the wait; the external id is shown
        // formatted, while the QR below holds digits only.
        waitFor(() -> text(loyalty, R.id.text_external_id).equals("(555) 123-4567"));
        // 35 points with 65 to go means the server pass's reward threshold is 100.
        assertEquals("35", text(loyalty, R.id.text_strip_points));
        assertEquals("points", text(loyalty, R.id.text_strip_points_label));
        assertEquals("65 points to go", text(loyalty, R.id.text_punches));
        assertEquals(loyalty.getString(R.string.loyalty_your_account_is_linked_to), text(loyalty, R.id.text_external_id_label));
        Bitmap qr = ((BitmapDrawable) ((ImageView) loyalty.findViewById(R.id.img_barcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // The bitmap's ARGB pixels are copied row by row, with stride equal to the width, into one
        // array.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // ZXing reads those pixels as luminance, and HybridBinarizer thresholds them to black and
        // white for the reader.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        // PURE_BARCODE tells the reader the image is only the code with no surrounding scene,
        // which fits a generated bitmap.
        assertEquals("5551234567", new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText());
    }

    @Test
    public void showsAmountAndPunchesOfStoredLoyaltyPass() throws Exception {
        String phone = SignInTest.newConsumer();
        call(l -> PassMarketConsumerAPI.logIn(PMConsumerLoginRequest.createWithPrimaryPhone(phone, "secret1"), l));
        storePass("AMOUNT");
        LoyaltyActivity amount = launch(LoyaltyActivity.class, null);
        // Even once the passes have loaded, the strip shows the stored AMOUNT pass: 12.5 formatted
        // as $12.50, and 50 − 12.5 = 37.5 as $37.50 to go.
        waitFor(() -> MainApp.getInstance().getConsumerPasses() != null);
        assertEquals("$12.50", text(amount, R.id.text_strip_points));
        assertEquals("$37.50 to go", text(amount, R.id.text_punches));
        // The label and number here come from the stored pass's external identifier, not from the
        // phone-linked wording of the server pass.
        assertEquals("Your loyalty card code is", text(amount, R.id.text_external_id_label));
        assertEquals("A1B2C3", text(amount, R.id.text_external_id));

        // Overwriting the preference and launching a new screen makes it read the PUNCHES pass
        // fresh.
        storePass("PUNCHES");
        LoyaltyActivity punches = launch(LoyaltyActivity.class, null);
        // PUNCHES leaves the strip empty. The same 50 − 12.5 = 37.5 shows as 37 punches, so the
        // fraction is dropped rather than rounded up.
        assertEquals("", text(punches, R.id.text_strip_points));
        assertEquals("37 punches to go", text(punches, R.id.text_punches));
    }

    /**
     * An unreadable stored pass leaves the card to the passes from the server; the screens that
     * need it close, and a pass to redeem shows its own code.
     */
    @Test
    public void unreadableStoredPassWaitsForTheServersPass() throws Exception {
        signIn();
        // "x" stands where storePass writes a number for the count, so the stored pass cannot be
        // read; commit writes it before the next launch.
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit().putString("loyalty_pass", "{\"mCurrentCount\":\"x\"}").commit();
        // Without a readable stored pass, the refer and gift list screens finish at once.
        assertTrue(launch(ReferActivity.class, null).isFinishing());
        assertTrue(launch(GiftListActivity.class, null).isFinishing());
        PMConsumerPass coupon = (PMConsumerPass) call(l -> PassMarketConsumerAPI.createPass("tpl-coupon-1", l));
        // The coupon is created on the server and passed in the intent, so the redeem screen needs
        // no stored pass to show its code.
        RedeemPassActivity redeem = launch(RedeemPassActivity.class, new Intent().putExtra("pass", coupon));
        assertEquals(coupon.getExternalIdentifier(), text(redeem, R.id.text_external_id));
        LoyaltyActivity loyalty = launch(LoyaltyActivity.class, null);
        // The loyalty screen still ends up with the server pass and its phone number.
        waitFor(() -> text(loyalty, R.id.text_external_id).equals("(555) 123-4567"));
    }

    @Test
    public void unauthorizedSignsOutAndAsksToSignIn() throws Exception {
        signIn();
        // expireTokens makes the server refuse the current token, so the loyalty screen's request
        // is answered with 401.
        server.expireTokens();
        LoyaltyActivity loyalty = launch(LoyaltyActivity.class, null);
        waitFor(loyalty::isFinishing);
        assertFalse(PassMarketConsumerAPI.isAuthenticated());
        Intent toLogin = nextStarted();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // The sign-in intent carries the loyalty screen's component under activity_component_name.
        assertEquals(new ComponentName(loyalty, LoyaltyActivity.class), toLogin.getParcelableExtra("activity_component_name"));
    }

    /** Stores a loyalty pass as sign-in keeps it, counting by the transaction type. */
    private static void storePass(String transactionType) {
        // Property names are the m-prefixed field names, which Gson uses by default when it
        // serializes an object's fields.
        JsonObject pass = new JsonObject();
        pass.addProperty("mPassTemplateTypeId", "LOYALTY");
        pass.addProperty("mExternalIdentifier", "A1B2C3");
        // The strip image URL points at the test server's origin, so any fetch of it reaches that
        // server.
        pass.addProperty("mCurrentStripImageUrl", server.getOrigin() + "/img/strip.png");
        pass.addProperty("mLoyaltyTransactionTypeId", transactionType);
        pass.addProperty("mCurrentCount", 12.5);
        pass.addProperty("mRewardThreshold", 50);
        // commit writes synchronously, so the activity launched next reads this pass.
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit().putString("loyalty_pass", new Gson().toJson(pass)).commit();
    }

    /**
     * Reads a TextView's current text as a String; the cast fails if the id names another kind of
     * view.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
