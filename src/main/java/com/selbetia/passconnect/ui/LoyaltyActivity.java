/*
 * Shows one loyalty pass: its strip image, progress toward the reward threshold, a QR code of its
 * external identifier and that identifier as text. In the LOYALTY app type the first pass is read
 * from JSON in the default shared preferences. Otherwise it comes from the "pass" intent extra. A
 * server fetch then hands passes to mainApp, and passesListener redraws the matching pass while
 * the activity is resumed. Signed-out users, and fetches failing with 401 or 403, go to
 * LoginActivity with this activity's component name attached.
 */
package com.selbetia.passconnect.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.zxing.BarcodeFormat;
import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.api.PMConnection;
import com.selbetia.passconnect.api.PMConnectionListener;
import com.selbetia.passconnect.api.PMError;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.utils.BarcodeHelper;
import com.selbetia.passconnect.utils.DisplayHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tsc.passconnect.R;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public class LoyaltyActivity extends BaseActivity {

    /**
     * Preference key holding a Gson JSON form of a PMConsumerPass; read only in the LOYALTY app
     * type.
     */
    private static final String KEY_LOYALTY_PASS = "loyalty_pass";

    /**
     * Pass now on screen. It is null until the first showPass call, which assigns it last so the
     * next call can compare against the previous pass.
     */
    private PMConsumerPass pass;

    private ImageView stripImage;
    private ImageView barcodeImage;
    private TextView pointsText;
    private TextView pointsLabel;
    private TextView punchesText;
    private TextView externalIdLabel;
    private TextView externalIdText;

    /**
     * Exists only when onCreate got past the authentication check; added to mainApp in onResume
     * and removed in onPause, so redraws happen only while resumed.
     */
    private MainApp.OnConsumerPassesLoadedListener passesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PassMarketConsumerAPI.isAuthenticated()) {
            if (BuildConfig.appType == AppType.LOYALTY) {
                setContentView(R.layout.loyalty_activity_with_menu);
            } else {
                setContentView(R.layout.loyalty_gift_activity);
            }

            setTitle(R.string.title_loyalty);

            stripImage = (ImageView) findViewById(R.id.img_strip);
            barcodeImage = (ImageView) findViewById(R.id.img_barcode);
            pointsText = (TextView) findViewById(R.id.text_strip_points);
            pointsLabel = (TextView) findViewById(R.id.text_strip_points_label);
            punchesText = (TextView) findViewById(R.id.text_punches);
            externalIdLabel = (TextView) findViewById(R.id.text_external_id_label);
            externalIdText = (TextView) findViewById(R.id.text_external_id);

            // grab the loyalty pass
            if (BuildConfig.appType == AppType.LOYALTY) {
                String passJson = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_LOYALTY_PASS, null);
                if (passJson != null) {
                    // This local shadows the field; the field is set only inside showPass.
                    PMConsumerPass pass = null;
                    try {
                        pass = new Gson().fromJson(passJson, PMConsumerPass.class);
                    } catch (JsonParseException e) {
                        // left empty until passes arrive from the server
                    }
                    if (pass != null) {
                        showPass(pass);
                    }
                }
            } else {
                // Without a pass extra there is nothing to show, so the activity closes before the
                // listener is built or any fetch starts.
                PMConsumerPass pass = getIntent().getParcelableExtra("pass");
                if (pass == null) {
                    finish();
                    return;
                }
                showPass(pass);
            }

            passesListener = new MainApp.OnConsumerPassesLoadedListener() {
                @Override
                public void onConsumerPassesLoaded(PMConsumerPass[] passes) {
                    // In LOYALTY builds the first pass with a LOYALTY template type wins.
                    // Otherwise passes are matched by id against the one already shown, which is
                    // set because showPass ran above. The loop stops at the first match.
                    for (PMConsumerPass pass : passes) {
                        if (BuildConfig.appType == AppType.LOYALTY) {
                            if (pass.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
                                showPass(pass);
                                break;
                            }
                        } else if (pass.getPassId().equals(LoyaltyActivity.this.pass.getPassId())) {
                            showPass(pass);
                            break;
                        }
                    }
                }

                @Override
                public void onConsumerPassesUnavailable() {
                }
            };

            findViewById(R.id.btn_add_pass).setVisibility(View.GONE);

            // retrieve passes if available
            String agencyId = PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION
                    ? getString(R.string.agency_id_production) : getString(R.string.agency_id_stage);
            // Fetched passes are not shown here directly. They are handed to MainApp, and the
            // screen updates through passesListener.
            PassMarketConsumerAPI.getPasses(agencyId, new PMConnectionListener<PMConsumerPass[]>() {
                @Override
                public void onStarted(PMConnection<PMConsumerPass[]> connection) {
                }

                @Override
                public void onCompleted(PMConsumerPass[] passes) {
                    handlePasses(passes);
                }

                @Override
                public void onCanceled() {
                }

                @Override
                public void onFailed(PMError error) {
                    // Only 401 and 403 end the session: the app logs out and sends the user to log
                    // in, with the component name so login can return here. Other failures leave
                    // the current display as it is.
                    HttpStatusCode statusCode = HttpStatusCode.getByStatusCode(error.getHttpResponse().getStatusCode());
                    if (statusCode == HttpStatusCode.UNAUTHORIZED || statusCode == HttpStatusCode.FORBIDDEN) {
                        mainApp.logOut();
                        Intent intent = new Intent(workerFragment.getActivity(), LoginActivity.class);
                        intent.putExtra("activity_component_name", new ComponentName(workerFragment.getActivity(), LoyaltyActivity.class));
                        startActivity(intent);
                        finish();
                    }
                }

                // The passes are only stored here; the screen redraws through passesListener once
                // mainApp notifies its listeners.
                private void handlePasses(PMConsumerPass[] passes) {
                    mainApp.setConsumerPasses(passes);
                }
            }).start();

            // boost brightness
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // 1.0 is the top of the window brightness range (0 to 1); it applies to this window
            // only.
            attributes.screenBrightness = 1.f;
            getWindow().setAttributes(attributes);
        } else {
            // not logged in, send the user to log in first
            Intent intent = new Intent(this, LoginActivity.class);
            // Lets LoginActivity know which activity to reopen after a successful sign-in.
            intent.putExtra("activity_component_name", new ComponentName(this, LoyaltyActivity.class));
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Closes the screen if the session ended while the activity was stopped.
        if (!PassMarketConsumerAPI.isAuthenticated()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mainApp.addConsumerPassesListener(passesListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mainApp.removeConsumerPassesListener(passesListener);
    }

    private void showPass(PMConsumerPass pass) {
        // The strip image is loaded only for the first pass or when its URL changed, so a refresh
        // with the same image does not fetch it again.
        if (this.pass == null || !pass.getCurrentStripImageUrl().equals(this.pass.getCurrentStripImageUrl())) {
            ImageLoader.getInstance().displayImage(pass.getCurrentStripImageUrl(), stripImage);
        }

        // For example, a threshold of 10 with a current count of 7 gives 3 remaining.
        BigDecimal remaining = pass.getRewardThreshold().subtract(pass.getCurrentCount());
        switch (pass.getLoyaltyTransactionType()) {
            case AMOUNT:
                // The currency format uses the device locale, so an en_US device shows a count of
                // 12.5 as "$12.50". The label is cleared because the currency symbol already gives
                // the unit.
                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
                pointsText.setText(format.format(pass.getCurrentCount()));
                pointsLabel.setText("");
                punchesText.setText(getString(R.string.loyalty_amount_to_go, format.format(remaining)));
                break;
            case POINTS:
                // intValue drops any fraction, so 7.9 points show as 7. The plural forms are
                // picked from these truncated counts.
                pointsText.setText(String.valueOf(pass.getCurrentCount().intValue()));
                pointsLabel.setText(getResources().getQuantityString(R.plurals.loyalty_points, pass.getCurrentCount().intValue()));
                punchesText.setText(getResources().getQuantityString(R.plurals.loyalty_points_to_go, remaining.intValue(), remaining.intValue()));
                break;
            case PUNCHES:
                // Punch cards show only the remaining count. Both point views are blanked so
                // values from an earlier pass type don't linger.
                pointsText.setText("");
                pointsLabel.setText("");
                punchesText.setText(getResources().getQuantityString(R.plurals.loyalty_punches_to_go, remaining.intValue(), remaining.intValue()));
                break;
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int dim = dm.widthPixels;
        // Square QR code as wide as the screen in pixels, holding the external identifier encoded
        // as ISO-8859-1.
        barcodeImage.setImageBitmap(BarcodeHelper.createBarcodeBitmap(BarcodeFormat.QR_CODE, pass.getExternalIdentifier(), "iso-8859-1", dim, dim, 0));

        // The default label names the pass type in lower case. The branch below replaces it for
        // ten-digit identifiers.
        externalIdLabel.setText(getString(R.string.redeem_your_pass_code_is, DisplayHelper.getPassTypeName(pass.getPassTemplateType()).toLowerCase(Locale.getDefault())));
        String external = pass.getExternalIdentifier();
        // An identifier of exactly ten digits is shown as a linked account and grouped 3-3-4, for
        // example "1234567890" becomes "(123) 456-7890". Any other identifier is shown unchanged.
        if (external.matches("^\\d{10}$")) {
            externalIdLabel.setText(R.string.loyalty_your_account_is_linked_to);
            external = external.replaceFirst("^(\\d{3})(\\d{3})(\\d{4})$", "($1) $2-$3");
        }
        externalIdText.setText(external);

        this.pass = pass;
    }
}
