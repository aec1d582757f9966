/*
 * Collects an existing gift card's number, plus a CVV when the gift template says one is used, and
 * asks the consumer API to attach that card to the template passed in the "gift_response" extra.
 * The continue button and the keyboard Go action both call submitCard. submitCard checks for empty
 * fields, builds a request with issuance off and starts the API call. On success the returned pass
 * goes to the application object, a toast is shown and the screen closes. A 400 response is shown
 * as an invalid card number.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selbetia.passconnect.api.PMGiftPassTemplateResponse;
import com.selbetia.passconnect.api.PMError;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMCreateGiftRequest;
import com.selbetia.passconnect.utils.ErrorHandler;
import com.selbetia.passconnect.utils.RetryConnectionListener;
import com.tsc.passconnect.R;

public class GiftDigitizeActivity extends BaseActivity {

    private EditText cardNumberField;
    private EditText cvvField;

    /**
     * Set once in onCreate from the launching intent; submitCard relies on it being non-null,
     * which onCreate ensures by finishing early otherwise.
     */
    private PMGiftPassTemplateResponse giftResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        giftResponse = getIntent().getParcelableExtra("gift_response");
        // Without a template there is nothing to submit against, so the activity closes before any
        // layout is inflated.
        if (giftResponse == null) {
            finish();
            return;
        }

        setContentView(R.layout.gift_digitize_activity);
        setTitle(R.string.title_digitize_gift_card);

        this.cardNumberField = (EditText) findViewById(R.id.text_card_number);
        this.cvvField = (EditText) findViewById(R.id.text_cvv);

        // Only IME_ACTION_GO submits; any other action returns false so the framework applies its
        // default handling.
        final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submitCard();
                    handled = true;
                }

                return handled;
            }
        };

        // The Go listener goes on whichever field is last on screen: the CVV field when it is
        // shown, otherwise the card number field, which is also switched to show a Go action.
        if (giftResponse.isCVVAvailable()) {
            this.cvvField.setOnEditorActionListener(editorActionListener);
        } else {
            this.cvvField.setVisibility(View.GONE);
            this.cardNumberField.setImeOptions(EditorInfo.IME_ACTION_GO);
            this.cardNumberField.setOnEditorActionListener(editorActionListener);
        }

        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCard();
            }
        });
    }

    /**
     * Checks run in order: an empty card number first, then an empty CVV only when the template
     * requires one; each failure shows a dialog and sends nothing.
     */
    final void submitCard() {
        if (TextUtils.isEmpty(this.cardNumberField.getText().toString())) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.gift_error_invalid_card_number_title)
                    .setMessage(R.string.gift_error_missing_card_number_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else if (this.giftResponse.isCVVAvailable() && TextUtils.isEmpty(this.cvvField.getText().toString())) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.gift_error_invalid_cvv_title)
                    .setMessage(R.string.gift_error_missing_cvv_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            final PMCreateGiftRequest request = new PMCreateGiftRequest().setIssuance(false).setCardNumber(this.cardNumberField.getText().toString());

            // An empty CVV field, including the hidden one, leaves the request's CVV unset.
            if (!TextUtils.isEmpty(this.cvvField.getText().toString())) {
                // For example "123" sends 123 and "012" sends 12; text that Integer.valueOf cannot
                // parse, such as a number beyond int range, sends 0.
                try {
                    request.setCvv(Integer.valueOf(this.cvvField.getText().toString()));
                } catch (NumberFormatException e) {
                    request.setCvv(0);
                }
            }

            // The keyboard is closed before the network call so it does not cover any progress or
            // error UI that follows.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); // Hide keyboard.
            imm.hideSoftInputFromWindow(cardNumberField.getWindowToken(), 0); // Hide keyboard.

            // Only a BAD_REQUEST status has its title and message replaced with invalid card
            // number text; every other status keeps the general handler's text.
            final ErrorHandler.General errorHandler = new ErrorHandler.General(this) {

                @Override
                protected String getErrorMessage(final PMError error) {
                    final HttpStatusCode status = HttpStatusCode.getByStatusCode(error.getHttpResponse().getStatusCode());
                    return (status == HttpStatusCode.BAD_REQUEST) ? getString(R.string.gift_error_invalid_card_number_message) : super.getErrorMessage(error);
                }

                @Override
                protected String getErrorTitle(final PMError error) {
                    final HttpStatusCode status = HttpStatusCode.getByStatusCode(error.getHttpResponse().getStatusCode());
                    return (status == HttpStatusCode.BAD_REQUEST) ? getString(R.string.gift_error_invalid_card_number_title) : super.getErrorTitle(error);
                }

            };

            // The card is created under the template's pass template id, with a listener built
            // from this activity and the error handler above.
            PassMarketConsumerAPI.createGiftCard(giftResponse.getPassTemplate().getPassTemplateId(), request, new RetryConnectionListener(this, errorHandler) {
                @Override
                public void onCompleted(Object result) {
                    handleCreatedPass((PMConsumerPass) result);
                }

                public void handleCreatedPass(final PMConsumerPass pass) {
                    // The base listener's onCompleted runs first, before the app stores the new
                    // pass and the activity finishes.
                    super.onCompleted(pass);

                    mainApp.registerGcm();
                    mainApp.updateConsumerPass(pass);

                    showToast(R.string.gift_toast_added);

                    finish();
                }

            }).start();
        }
    }

}
