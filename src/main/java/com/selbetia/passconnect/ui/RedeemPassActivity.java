/*
 * Shows one pass for use at a counter and lets the holder redeem it. onCreate and onNewIntent both
 * hand the launching intent to loadPass, which rebuilds every view from the pass: title, strip
 * image, expiry, a QR code of the external identifier (skipped for coupons), the back-side terms,
 * and either a redeem button or the redeemed status. redeemPass calls the consumer API. The
 * success path and the error path for an already-redeemed pass both go through showRedeemedStatus,
 * which hides the button and shows the used-on time. The window is flagged secure and set to full
 * brightness while the pass is shown.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.zxing.BarcodeFormat;
import com.selbetia.passconnect.api.PMError;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPassField;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.utils.BarcodeHelper;
import com.selbetia.passconnect.utils.DisplayHelper;
import com.selbetia.passconnect.utils.ErrorHandler;
import com.selbetia.passconnect.utils.RetryConnectionListener;
import com.selbetia.toolkit.network.iM3HttpResponse;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tsc.passconnect.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RedeemPassActivity extends BaseActivity {
    /**
     * Static formats shared by every instance, built for the default locale. The short date is
     * used for the expiry line and the short date-time for the redemption time.
     */
    private static final DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
    private static final DateFormat dateTimeFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    /**
     * Dismissed in onDestroy if it is still showing, so a dialog does not outlive the window.
     */
    private ProgressDialog progressDialog;

    /**
     * The pass on screen. loadPass keeps the previous value when a new intent carries no "pass"
     * extra.
     */
    PMConsumerPass pass;
    private ImageView stripImage;
    private Button redeemButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prevent screenshots of the pass
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.redeem_pass_activity);

        // Strip image
        stripImage = (ImageView) findViewById(R.id.img_strip);
        // Runs after setContentView and the strip lookup because loadPass finds its views by id
        // and uses stripImage.
        loadPass(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reset strip
        stripImage.setImageResource(R.drawable.strip_default);
        // Clearing the strip first means the last pass's image is not shown while ImageLoader
        // fetches the new one.
        loadPass(intent);
    }

    /**
     * Rebuilds the whole screen from the pass, so it can run again on a new intent. Any list it
     * fills, such as the terms, is cleared before it is refilled.
     */
    private void loadPass(Intent intent) {
        PMConsumerPass pass = intent.getParcelableExtra("pass");
        if (pass != null) {
            this.pass = pass;
        }

        // A screen with neither a new nor a previous pass closes. The return keeps the code below
        // from reading a null pass.
        if (this.pass == null) {
            finish();
            return;
        }

        setTitle(getString(R.string.title_use_template, DisplayHelper.getPassTypeName(this.pass.getPassTemplateType())));

        // Strip
        ImageLoader.getInstance().displayImage(this.pass.getCurrentStripImageUrl(), stripImage);

        // Expiration date
        TextView textExpires = (TextView) findViewById(R.id.text_expires);
        if (this.pass.getExpirationDateTime() != null) {
            textExpires.setText(getString(R.string.template_details_expires, dateFormat.format(this.pass.getExpirationDateTime())));
            textExpires.setVisibility(View.VISIBLE);
        } else {
            textExpires.setVisibility(View.GONE);
        }

        // External identifier
        TextView textExternalIdLabel = (TextView) findViewById(R.id.text_external_id_label);
        // The lower-cased pass type name is filled into the label template. Later code may replace
        // the label for a ten-digit loyalty number.
        textExternalIdLabel.setText(getString(R.string.redeem_your_pass_code_is, DisplayHelper.getPassTypeName(this.pass.getPassTemplateType()).toLowerCase(Locale.getDefault())));
        TextView textExternalId = (TextView) findViewById(R.id.text_external_id);

        // Use the association if this is the loyalty app
        String externalIdentifier = null;
        // Loyalty builds show the identifier of the stored "loyalty_pass" in place of this pass's
        // own. A missing key, unreadable JSON, or a stored pass with a null identifier falls back
        // to this pass at the next check.
        if (BuildConfig.appType == AppType.LOYALTY) {
            PMConsumerPass refPass = null;
            String refPassJson = PreferenceManager.getDefaultSharedPreferences(this).getString("loyalty_pass", null);
            if (refPassJson != null) {
                // Deserialize stored loyalty pass; one that can't be read leaves this pass's own code
                try {
                    refPass = new Gson().fromJson(refPassJson, PMConsumerPass.class);
                } catch (JsonParseException e) {
                    // this pass's own code is shown
                }
            }

            if (refPass != null) {
                externalIdentifier = refPass.getExternalIdentifier();
            }
        }

        if (externalIdentifier == null) {
            externalIdentifier = this.pass.getExternalIdentifier();
        }

        if (this.pass.getPassTemplateType() != PMTypes.PassType.COUPON) {
            // Generate barcode
            ImageView imageBarcode = (ImageView) findViewById(R.id.img_barcode);
            imageBarcode.setVisibility(View.VISIBLE);

            // The QR bitmap is square and as wide as the screen in pixels. It encodes the
            // identifier as ISO-8859-1 before any display formatting is applied below.
            int imageSize = getResources().getDisplayMetrics().widthPixels;
            Bitmap qrBitmap = BarcodeHelper.createBarcodeBitmap(BarcodeFormat.QR_CODE, externalIdentifier, "iso-8859-1", imageSize, imageSize, 0);
            imageBarcode.setImageBitmap(qrBitmap);

        } else {
            findViewById(R.id.img_barcode).setVisibility(View.GONE);
        }

        // Configure external ID text
        if (externalIdentifier.matches("^\\d{10}$")) {
            // Loyalty number
            textExternalIdLabel.setText(R.string.loyalty_your_account_is_linked_to);
            // Only an identifier of exactly ten digits is reformatted, for display only. For
            // example, "0123456789" becomes "(012) 345-6789", while the QR code keeps the raw
            // digits.
            externalIdentifier = externalIdentifier.replaceFirst("^(\\d{3})(\\d{3})(\\d{4})$", "($1) $2-$3");
        }

        textExternalId.setText(externalIdentifier);

        // Set brightness to high
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // 1.0F is the maximum brightness this window can request. It affects this window only, not
        // the system setting.
        attrs.screenBrightness = 1.0F;
        getWindow().setAttributes(attrs);

        // Terms, replacing those of a pass shown before
        LinearLayout termsLayout = (LinearLayout) findViewById(R.id.layout_terms);
        termsLayout.removeAllViews();
        if (this.pass.getFields() != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            for (PMConsumerPassField field : this.pass.getFields()) {
                // Only BACK fields that have a value become rows. Each row is inflated without
                // being attached so that addView places it, in field order.
                if (field.getPassFieldTemplateType() == PMTypes.PassFieldTemplateType.BACK && field.getValue() != null) {
                    View termsView = inflater.inflate(R.layout.common_terms_list_item, termsLayout, false);
                    ((TextView)termsView.findViewById(R.id.text_label)).setText(field.getLabel());
                    ((TextView)termsView.findViewById(R.id.text_value)).setText(field.getValue());
                    termsLayout.addView(termsView);
                }
            }
        }

        // Redeem
        redeemButton = (Button) findViewById(R.id.btn_redeem);
        TextView textWarning = (TextView) findViewById(R.id.text_warning);
        // getText keeps the styling of the string resource. Converting it to HTML lets
        // String.format fill in the lower-cased type name without losing the markup, and fromHtml
        // turns it back into styled text.
        Spanned warningSpanned = Html.fromHtml(String.format(Html.toHtml(new SpannedString(getText(R.string.redeem_warning))), DisplayHelper.getPassTypeName(this.pass.getPassTemplateType()).toLowerCase(Locale.getDefault())));

        // Remove trailing whitespace from HTML
        int endWhitespaceIndex = warningSpanned.length();
        while (--endWhitespaceIndex >= 0 && Character.isWhitespace(warningSpanned.charAt(endWhitespaceIndex)));
        // The backward scan stops on the last non-whitespace character. For "Use it\n\n" (length
        // 8) it stops at index 5, and subSequence(0, 6) keeps "Use it". If the text is all
        // whitespace, the index ends at -1 and the result is empty.
        textWarning.setText(warningSpanned.subSequence(0, endWhitespaceIndex + 1));
        // When redeeming is not allowed, the warning and the button are both hidden. The used-on
        // views are not touched on this path.
        if (this.pass.getAllowRedeem()) {
            // Show redeem button if not already redeemed
            textWarning.setVisibility(View.VISIBLE);
            // NONE means the pass has not been used, so the button is offered. Any other status
            // goes to showRedeemedStatus, which shows the revision time only for REDEEMED.
            if (this.pass.getPassStatusType() == PMTypes.PassStatusType.NONE) {
                findViewById(R.id.text_this_was_used_on).setVisibility(View.GONE);
                findViewById(R.id.text_redeemed_date).setVisibility(View.GONE);
                redeemButton.setVisibility(View.VISIBLE);
                redeemButton.setText(getString(R.string.redeem_use_pass, DisplayHelper.getPassTypeName(this.pass.getPassTemplateType())));
                redeemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        redeemPass();
                    }
                });
            } else {
                showRedeemedStatus(this.pass.getPassStatusType(), this.pass.getRevisionDateTime());
            }
        } else {
            textWarning.setVisibility(View.GONE);
            redeemButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called from the redeem button. Every dialog here is built on the activity returned by the
     * inherited workerFragment rather than on this.
     */
    final void redeemPass() {
        ErrorHandler errorHandler = new ErrorHandler() {
            @Override
            public void onError(PMError error) {
                // An HTTP FOUND status is treated as "already redeemed", so the screen is marked
                // redeemed with the device's current time. Every other error shows the generic
                // connection dialog instead.
                if (error.getHttpResponse().getStatusCode() == iM3HttpResponse.iM3HttpStatus.FOUND) {
                    // pass already redeemed
                    showRedeemedStatus(PMTypes.PassStatusType.REDEEMED, new Date());
                    new AlertDialog.Builder(RedeemPassActivity.this.workerFragment.getActivity())
                            .setTitle(R.string.redeem_already_used_title)
                            .setMessage(R.string.redeem_already_used_message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    new AlertDialog.Builder(RedeemPassActivity.this.workerFragment.getActivity())
                            .setTitle(R.string.common_error_connection_title)
                            .setMessage(R.string.common_error_connection_message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        };
        // start() sends the request. On success, the base listener's onCompleted runs first, then
        // the screen is marked redeemed with the device time and the type-specific confirmation is
        // shown.
        PassMarketConsumerAPI.redeemPass(pass.getPassId(), new RetryConnectionListener(this, errorHandler) {
                    @Override
                    public void onCompleted(Object result) {
                        super.onCompleted(result);
                        showRedeemedStatus(PMTypes.PassStatusType.REDEEMED, new Date());
                        new AlertDialog.Builder(RedeemPassActivity.this.workerFragment.getActivity())
                                .setTitle(R.string.redeemed_title)
                                .setMessage(getString(R.string.redeemed_message,
                                        DisplayHelper.getPassTypeName(pass.getPassTemplateType()).toLowerCase(Locale.getDefault())))
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                }).start();
    }

    /**
     * Always hides the redeem button. The used-on label and time appear only for REDEEMED with a
     * non-null time; otherwise they stay as they were.
     */
    private void showRedeemedStatus(PMTypes.PassStatusType passStatusType, Date redeemedDateTime) {
        redeemButton.setVisibility(View.GONE);
        if (passStatusType == PMTypes.PassStatusType.REDEEMED && redeemedDateTime != null) {
            findViewById(R.id.text_this_was_used_on).setVisibility(View.VISIBLE);
            TextView textRedeemedDate = (TextView) findViewById(R.id.text_redeemed_date);
            textRedeemedDate.setText(dateTimeFormat.format(redeemedDateTime));
            textRedeemedDate.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
