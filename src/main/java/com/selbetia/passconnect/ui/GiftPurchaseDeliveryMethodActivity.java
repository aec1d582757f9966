/*
 * First step of a gift purchase: the user picks a card for themselves, a digital send, or a mailed
 * card, where the mail option appears only if the template allows physical fulfillment. The self
 * option builds its request and goes straight to the amount screen. The other two options record
 * physicalFulfillment and then show a dialog asking whether to pick the recipient from contacts or
 * type the details, and both answers lead to the recipient screen. Every path forwards
 * gift_response plus a new PMCreateGiftRequest marked for issuance.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selbetia.passconnect.api.PMGiftPassTemplateResponse;
import com.selbetia.passconnect.api.domainobjects.PMCreateGiftRequest;
import com.tsc.passconnect.R;

public class GiftPurchaseDeliveryMethodActivity extends BaseActivity {

    PMGiftPassTemplateResponse giftResponse;

    /**
     * Set by the digital or mail button just before chooseEntryMethod, and read when a dialog
     * button builds the request.
     */
    boolean physicalFulfillment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        giftResponse = getIntent().getParcelableExtra("gift_response");

        // Without the template response nothing can be forwarded, so the activity finishes before
        // the layout is set.
        if (giftResponse == null) {
            finish();
            return;
        }

        setContentView(R.layout.gift_purchase_delivery_method_activity);
        setTitle(R.string.title_new_gift_card);

        findViewById(R.id.btn_card_for_myself).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A self purchase skips the recipient screen and leaves physical fulfillment unset
                // on the request.
                PMCreateGiftRequest purchaseRequest = new PMCreateGiftRequest().setIssuance(true).setForSelf(true);

                Intent intent = new Intent(GiftPurchaseDeliveryMethodActivity.this, GiftPurchaseAmountActivity.class);
                intent.putExtra("gift_response", giftResponse);
                intent.putExtra("purchase_request", purchaseRequest);
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_send_digitally).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                physicalFulfillment = false;
                chooseEntryMethod();
            }
        });

        if (giftResponse.isPhysicalFulfillmentAvailable()) {
            findViewById(R.id.btn_mail_card).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    physicalFulfillment = true;
                    chooseEntryMethod();
                }
            });
        } else {
            // Hides the whole mail-card container, not just the button, so no click listener is
            // needed for it.
            findViewById(R.id.layout_mail_card).setVisibility(View.GONE);
        }

    }

    /**
     * Both dialog buttons build identical requests; they differ only in the choose_contact flag,
     * which comes from which button was pressed.
     */
    final void chooseEntryMethod() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.gift_purchase_entry_method_message)
                .setPositiveButton(R.string.gift_purchase_entry_method_from_contacts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PMCreateGiftRequest purchaseRequest = new PMCreateGiftRequest().setIssuance(true).setForSelf(false)
                                .setPhysicalFulfillment(physicalFulfillment);

                        Intent intent = new Intent(GiftPurchaseDeliveryMethodActivity.this, GiftPurchaseRecipientActivity.class);
                        intent.putExtra("gift_response", giftResponse);
                        intent.putExtra("purchase_request", purchaseRequest);
                        // This listener is attached to the positive (contacts) button, so the flag
                        // is true here.
                        intent.putExtra("choose_contact", which == DialogInterface.BUTTON_POSITIVE);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.gift_purchase_entry_method_manually_enter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PMCreateGiftRequest purchaseRequest = new PMCreateGiftRequest().setIssuance(true).setForSelf(false)
                                .setPhysicalFulfillment(physicalFulfillment);

                        Intent intent = new Intent(GiftPurchaseDeliveryMethodActivity.this, GiftPurchaseRecipientActivity.class);
                        intent.putExtra("gift_response", giftResponse);
                        intent.putExtra("purchase_request", purchaseRequest);
                        // Here which is BUTTON_NEGATIVE, so the flag is false and the recipient
                        // screen expects manual entry.
                        intent.putExtra("choose_contact", which == DialogInterface.BUTTON_POSITIVE);
                        startActivity(intent);
                    }
                })
                .show();
    }

}
