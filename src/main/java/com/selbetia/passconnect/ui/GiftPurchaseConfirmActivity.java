/*
 * Shows a summary of a pending gift card purchase (strip image, amount, last four card digits and
 * expiry), built from the template response and the purchase request passed in the launching
 * intent, and submits the purchase when the pay button is tapped. The pass field drives a
 * two-stage flow. While it is null, the pay button calls the create-gift API. Once the API
 * callback stores the created pass, the screen turns into a receipt and the same button, like the
 * back key, returns to the gift list. Terms taken from the template's back-side fields open in a
 * dialog until the purchase succeeds.
 */
package com.selbetia.passconnect.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.api.PMError;
import com.selbetia.passconnect.api.PMGiftPassTemplateResponse;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPassFieldTemplate;
import com.selbetia.passconnect.api.domainobjects.PMCreateGiftRequest;
import com.selbetia.passconnect.utils.ErrorHandler;
import com.selbetia.passconnect.utils.RetryConnectionListener;
import com.selbetia.toolkit.utils.iM3ScreenHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tsc.passconnect.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GiftPurchaseConfirmActivity extends BaseActivity {

    @SuppressLint("SimpleDateFormat")
    private static final DateFormat expiryFormat = new SimpleDateFormat("MM/yy");
    /**
     * The currency follows the device locale; the static block below removes decimals, so a whole
     * amount prints with its currency symbol only.
     */
    private static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
    static {
        // This has to run in a static block because the setter cannot be chained onto the field
        // initializer.
        currencyFormat.setMaximumFractionDigits(0);
    }

    PMGiftPassTemplateResponse giftResponse;
    PMCreateGiftRequest purchaseRequest;

    private TextView amountView;
    TextView cardInfoView;
    TextView giftCardNumberView;
    TextView termsView;
    Button payButton;

    /**
     * Stays null until createGiftCard succeeds; a non-null value switches the pay button and back
     * key into navigation mode.
     */
    PMConsumerPass pass = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        giftResponse = getIntent().getParcelableExtra("gift_response");
        purchaseRequest = getIntent().getParcelableExtra("purchase_request");

        // Both extras are required; if either is missing, the activity finishes before any layout
        // or listeners are set up.
        if (giftResponse == null || purchaseRequest == null) {
            finish();
            return;
        }

        setContentView(R.layout.gift_purchase_confirm_activity);
        setTitle(R.string.title_confirmation);

        amountView = (TextView) findViewById(R.id.text_amount);
        cardInfoView = (TextView) findViewById(R.id.text_card_info);
        giftCardNumberView = (TextView) findViewById(R.id.text_gift_card_number);
        termsView = (TextView) findViewById(R.id.text_terms);
        payButton = (Button) findViewById(R.id.btn_pay);

        ImageLoader.getInstance().displayImage(giftResponse.getPassTemplate().getCurrentStripImageUrl(), (ImageView) findViewById(R.id.img_strip));

        amountView.setText(currencyFormat.format(purchaseRequest.getAmount()));
        // Only the last four characters of the card number are shown, so the number must be at
        // least four characters long or substring throws.
        cardInfoView.setText(getString(R.string.gift_purchase_card_info, purchaseRequest.getCardNumber().substring(purchaseRequest.getCardNumber().length() - 4), expiryFormat.format(purchaseRequest.getExpDate())));

        final TermsArrayAdapter adapter = new TermsArrayAdapter(this);
        // Only back-side field templates with a non-empty default value become terms entries; an
        // empty adapter means plain, non-clickable terms text.
        for (PMConsumerPassFieldTemplate fieldTemplate : giftResponse.getPassTemplate().getFieldTemplates()) {
            if (!TextUtils.isEmpty(fieldTemplate.getDefaultValue()) && fieldTemplate.getPassFieldTemplateType() == PMTypes.PassFieldTemplateType.BACK) {
                adapter.add(fieldTemplate);
            }
        }

        String termsTextAll = getString(R.string.gift_purchase_terms).toUpperCase(Locale.getDefault());

        if (adapter.getCount() > 0) {
            Spannable spannable = new SpannableString(termsTextAll);

            String termsTextPartial = getString(R.string.gift_purchase_terms_span).toUpperCase(Locale.getDefault());
            // Both strings are upper-cased with the same locale so indexOf can match. The partial
            // text must occur inside the full terms text, otherwise the offset is -1 and setSpan
            // throws.
            int spanOffset = spannable.toString().indexOf(termsTextPartial);
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.brand)),
                    spanOffset, spanOffset + termsTextPartial.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            termsView.setText(spannable, TextView.BufferType.SPANNABLE);
            termsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new ListView is built on each tap but reuses the same adapter, so the
                    // entries are collected only once.
                    ListView listView = new ListView(GiftPurchaseConfirmActivity.this);
                    int padding = iM3ScreenHelper.dpToPx(GiftPurchaseConfirmActivity.this, 12);
                    listView.setPadding(padding, padding, padding, 0);
                    listView.setClipToPadding(false);
                    listView.setAdapter(adapter);

                    new AlertDialog.Builder(GiftPurchaseConfirmActivity.this)
                            .setView(listView)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            });
        } else {
            termsView.setText(termsTextAll);
        }

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null pass means the purchase is complete. CLEAR_TOP returns to an existing
                // GiftListActivity and clears the activities above it. The created pass is passed
                // along only when the card was bought for the user themselves.
                if (pass != null) {
                    Intent intent = new Intent(GiftPurchaseConfirmActivity.this, GiftListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (purchaseRequest.isForSelf()) {
                        intent.putExtra("pass", pass);
                    }
                    startActivity(intent);
                } else {
                    ErrorHandler.General errorHandler = new ErrorHandler.General(GiftPurchaseConfirmActivity.this) {
                        @Override
                        protected String getErrorMessage(PMError error) {
                            // Any failure other than a connection error shows the generic
                            // purchase-failed message; connection errors keep the base handler's
                            // message.
                            if (HttpStatusCode.getByStatusCode(error.getHttpResponse().getStatusCode()) != HttpStatusCode.CONNECTION_ERROR) {
                                return GiftPurchaseConfirmActivity.this.getString(R.string.gift_purchase_failed_message);
                            } else {
                                return super.getErrorMessage(error);
                            }
                        }
                    };

                    // The purchase is keyed by the template id from the response; start() sends
                    // the request.
                    PassMarketConsumerAPI.createGiftCard(giftResponse.getPassTemplate().getPassTemplateId(), purchaseRequest, new RetryConnectionListener(GiftPurchaseConfirmActivity.this, errorHandler) {
                        @Override
                        public void onCompleted(Object output) {
                            // The output is cast directly to PMConsumerPass, so this callback
                            // relies on the API returning that type.
                            showCreatedPass((PMConsumerPass) output);
                        }

                        public void showCreatedPass(PMConsumerPass createdPass) {
                            // The base listener's completion handling runs before the pass is
                            // stored and the UI changes.
                            super.onCompleted(createdPass);

                            pass = createdPass;
                            if (purchaseRequest.isForSelf()) {
                                // Only self-purchased cards are added to the app's consumer
                                // passes; gifts sent to others are not.
                                BaseActivity.mainApp.updateConsumerPass(createdPass);
                            }

                            // The card-info view is reused to show the purchase time in short date
                            // and time format, replacing the masked card details.
                            cardInfoView.setText(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(new Date()));

                            giftCardNumberView.setText(GiftPurchaseConfirmActivity.this.getString(R.string.gift_purchase_gift_card_number, createdPass.getExternalIdentifier()));

                            // Removing the listener stops the terms dialog from opening once the
                            // terms text is replaced by the purchased message.
                            termsView.setOnClickListener(null);
                            if (purchaseRequest.isForSelf()) {
                                termsView.setText(GiftPurchaseConfirmActivity.this.getString(R.string.gift_purchase_terms_purchased_myself).toUpperCase(Locale.getDefault()));
                                payButton.setText(R.string.gift_purchase_view_gift_card);
                            } else {
                                termsView.setText(GiftPurchaseConfirmActivity.this.getString(R.string.gift_purchase_terms_purchased).toUpperCase(Locale.getDefault()));
                                payButton.setText(R.string.gift_purchase_done);
                            }
                        }
                    }).start();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // After a purchase, back also goes to the gift list; super.onBackPressed then finishes
        // this screen.
        if (pass != null) { // user purchased
            Intent intent = new Intent(this, GiftListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onBackPressed();
    }

}
