/*
 * Lets the user choose a gift card purchase amount on a keypad or with three preset buttons, then
 * passes the purchase request on to the sender step. Both the "gift_response" and
 * "purchase_request" extras are required; without either the screen closes. isSettingAmount marks
 * a keypad value that came from a preset. The next digit typed replaces that value instead of
 * extending it, and the next backspace clears it entirely. Enter checks the amount is from 10 to
 * 2000 inclusive, stores it in the request and starts GiftPurchaseSenderActivity with both
 * objects.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.selbetia.passconnect.api.PMGiftPassTemplateResponse;
import com.selbetia.passconnect.api.domainobjects.PMCreateGiftRequest;
import com.selbetia.toolkit.views.iM3Keypad;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tsc.passconnect.R;

import java.math.BigDecimal;
import java.text.NumberFormat;

public class GiftPurchaseAmountActivity extends BaseActivity {
    /**
     * Inclusive bounds checked in onEnterPressed: 10 and 2000 are accepted, 9.99 and 2000.01 are
     * rejected.
     */
    static final BigDecimal minAmount = BigDecimal.TEN;
    static final BigDecimal maxAmount = new BigDecimal(2000);

    private static final NumberFormat currencyFormat;

    static {
        // Uses the default locale's currency with no fraction digits, so preset labels show whole
        // amounts such as 25 rather than 25.00.
        currencyFormat = NumberFormat.getCurrencyInstance();
        currencyFormat.setMaximumFractionDigits(0);
    }

    static final BigDecimal suggestedAmountLow = new BigDecimal(25);
    static final BigDecimal suggestedAmountMid = new BigDecimal(50);
    static final BigDecimal suggestedAmountHigh = new BigDecimal(100);

    PMGiftPassTemplateResponse giftResponse;
    PMCreateGiftRequest purchaseRequest;
    iM3Keypad keypad;
    /**
     * True only right after a preset button filled the keypad; the keypad listener reads and
     * clears it.
     */
    boolean isSettingAmount = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.giftResponse = getIntent().getParcelableExtra("gift_response");
        this.purchaseRequest = getIntent().getParcelableExtra("purchase_request");

        if (this.giftResponse == null || this.purchaseRequest == null) {
            finish();
        } else {
            setContentView(R.layout.gift_purchase_amount_activity);
            setTitle(R.string.title_set_gift_card_amount);

            ImageLoader.getInstance().displayImage(giftResponse.getPassTemplate().getCurrentStripImageUrl(), (ImageView) findViewById(R.id.img_strip));

            {
                final Button button = (Button) findViewById(R.id.btn_suggested_amount_1);
                button.setText(currencyFormat.format(suggestedAmountLow));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is false while setValue runs, so a change reported by setValue
                        // itself is not treated as typing; setting it afterwards makes the next
                        // key replace the preset.
                        isSettingAmount = false;
                        keypad.setValue(suggestedAmountLow);
                        isSettingAmount = true;
                    }
                });
            }

            {
                final Button button = (Button) findViewById(R.id.btn_suggested_amount_2);
                button.setText(currencyFormat.format(suggestedAmountMid));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isSettingAmount = false;
                        keypad.setValue(suggestedAmountMid);
                        isSettingAmount = true;
                    }
                });
            }

            {
                final Button button = (Button) findViewById(R.id.btn_suggested_amount_3);
                button.setText(currencyFormat.format(suggestedAmountHigh));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isSettingAmount = false;
                        keypad.setValue(suggestedAmountHigh);
                        isSettingAmount = true;
                    }
                });
            }

            keypad = (iM3Keypad) findViewById(R.id.keypad);
            keypad.setKeypadListener(new iM3Keypad.KeypadListener() {
                @Override
                public void onValueChanged(iM3Keypad keypad, BigDecimal value, String asString) {
                    // After a preset, the last character of asString is read as the digit just
                    // typed; the keypad is cleared and that single digit appended, so a preset of
                    // 25 followed by 7 gives 7.
                    if (isSettingAmount) {
                        isSettingAmount = false;
                        keypad.clear();

                        // Start a new amount from the digit just typed.
                        int key = Integer.parseInt(asString.substring(asString.length() - 1));
                        keypad.appendDigit(key);
                    }
                }

                @Override
                public void onBackspacePressed(iM3Keypad keypad) {
                    // Backspace after a preset clears the whole amount in one press; otherwise it
                    // removes one digit.
                    if (isSettingAmount) {
                        isSettingAmount = false;
                        keypad.clear();
                    } else {
                        keypad.backspace();
                    }
                }

                @Override
                public void onEnterPressed(iM3Keypad keypad) {
                    // BigDecimal.compareTo returns -1, 0 or 1, so this rejects values below 10 or
                    // above 2000; for example 9 and 2001 show the dialog, 10 and 2000 continue.
                    if (GiftPurchaseAmountActivity.this.keypad.getValue().compareTo(minAmount) == -1 || GiftPurchaseAmountActivity.this.keypad.getValue().compareTo(maxAmount) == 1) {
                        new AlertDialog.Builder(GiftPurchaseAmountActivity.this)
                                .setMessage(R.string.gift_purchase_invalid_amount_message)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    } else {
                        // The request from the intent is changed in place and sent on, so going
                        // back and entering again sends the new amount.
                        purchaseRequest.setAmount(GiftPurchaseAmountActivity.this.keypad.getValue());

                        final Intent launchIntent = new Intent(GiftPurchaseAmountActivity.this, GiftPurchaseSenderActivity.class);
                        launchIntent.putExtra("gift_response", giftResponse);
                        launchIntent.putExtra("purchase_request", purchaseRequest);
                        startActivity(launchIntent);
                    }
                }

            });
        }
    }

}
