/*
 * Shows the stored loyalty pass's referral counts and shares a referral link for it. onCreate
 * requires a signed-in session, otherwise it sends the user to LoginActivity with this activity
 * named in the intent. It then loads the pass from "loyalty_pass" preferences in loyalty builds
 * only, and closes if there is none. Share links are cached per pass id under "refer_links", so
 * the refer button fetches a link only once per pass. onStart re-checks the session and fetches
 * fresh invite counts every time the screen starts.
 */
package com.selbetia.passconnect.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMReferralInfo;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.utils.ProgressDialogConnectionListener;
import com.selbetia.toolkit.utils.iM3IntentHelper;
import com.tsc.passconnect.R;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ReferActivity extends BaseActivity {
    TextView acceptedInvitesView;
    TextView activeInvitesView;
    /**
     * Becomes true after the first referral info arrives. onStart passes its negation to the
     * progress listener, so the first fetch and later refreshes are set up differently.
     */
    boolean referralInfoLoaded = false;
    SharedPreferences preferences;
    PMConsumerPass pass;
    /**
     * Maps pass id to share URL. It is read from and written back to preferences as JSON, so a
     * link fetched once survives restarts.
     */
    Map<String, String> referLinks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra carries this activity's ComponentName so that the login screen is told which
        // component launched it.
        if (!PassMarketConsumerAPI.isAuthenticated()) {
            // Session expired - go to Login
    		Intent i = new Intent(this, LoginActivity.class);
    		i.putExtra("activity_component_name", new ComponentName(this, ReferActivity.class));
    		startActivity(i);
    		finish();
            return;
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Only loyalty builds load a pass. In any other build pass stays null and the activity
        // finishes below.
        if  (BuildConfig.appType == AppType.LOYALTY) {
            String loyaltyJson = preferences.getString("loyalty_pass", null);
            if (loyaltyJson != null) {
                // Deserialize pass
                try {
                    pass = new Gson().fromJson(loyaltyJson, PMConsumerPass.class);
                } catch (JsonParseException e) {
                    // an unreadable pass is no pass
                }
            }
        }

        // Finishing here, before the layout is set, also means Android skips onStart, so onStart
        // can rely on pass being set.
        if (pass == null) {
            finish();
            return;
        }

        // Deserialize refer links
        String referLinksJson = preferences.getString("refer_links", null);
        if (referLinksJson != null) {
            // A TypeToken is needed because Gson cannot recover the generic Map<String, String>
            // type from a plain class literal.
            Type type = new TypeToken<Map<String, String>>() {} .getType();
            referLinks = new Gson().fromJson(referLinksJson, type);
        }

        if (referLinks == null) {
            // A missing preference, or JSON that decodes to null, leaves an empty map so that
            // lookups and puts below never see null.
            referLinks = new HashMap<>();
        }

        setContentView(R.layout.refer_activity);

        // Set the title of the activity
        setTitle(R.string.title_refer);

        // Footer message
        TextView footerView = (TextView) findViewById(R.id.text_message);
        footerView.setText(R.string.refer_footer);
        footerView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.footer_refer, 0, 0);

        acceptedInvitesView = (TextView) findViewById(R.id.text_accepted_invites);
        activeInvitesView = (TextView) findViewById(R.id.text_active_invites);

        findViewById(R.id.btn_refer_a_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String passId = pass.getPassId();
                // Only a cache miss goes to the network. A cached URL is shared straight away.
                String url = referLinks.get(passId);
                if (url != null) {
                    shareLink(url);
                } else {
                    PassMarketConsumerAPI.getReferralLink(passId, new ProgressDialogConnectionListener(ReferActivity.this) {
                        @Override
                        public void onCompleted(Object result) {
                            onLinkReceived((String) result);
                        }

                        public void onLinkReceived(String url) {
                            hideProgress();
                            referLinks.put(passId, url);
                            // The whole map is re-serialized and written with apply(), which saves
                            // asynchronously. The next tap for this pass shares without a request.
                            preferences.edit().putString("refer_links", new Gson().toJson(referLinks)).apply();
                            shareLink(url);
                        }
                    }).start();
                }
            }
        });
    }

    private void shareLink(String url) {
        // The share intent carries the URL, the pass description and the chooser title from
        // resources.
        Intent intent = iM3IntentHelper.createShareIntent(url, pass.getDescription(), getString(R.string.refer_share_title));
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Repeated here because onStart runs every time the screen comes back, and the session may
        // have ended while it was hidden.
        if (!PassMarketConsumerAPI.isAuthenticated()) {
            // Session expired - go to Login
    		Intent i = new Intent(this, LoginActivity.class);
    		i.putExtra("activity_component_name", new ComponentName(this, ReferActivity.class));
    		startActivity(i);
    		finish();
            return;
        }

        PassMarketConsumerAPI.getReferralInfo(pass.getPassId(), new ProgressDialogConnectionListener(this, !referralInfoLoaded) {
            @Override
            public void onCompleted(Object result) {
                updateInviteCounts((PMReferralInfo) result);
            }

            public void updateInviteCounts(PMReferralInfo referralInfo) {
                hideProgress();
                referralInfoLoaded = true;

                // Show or hide invite rows depending on availability
                findViewById(R.id.layout_accepted_invites).setVisibility(referralInfo.isJoinReferralEnabled() ? View.VISIBLE : View.GONE);
                findViewById(R.id.text_accepted_invites_title).setVisibility(referralInfo.isJoinReferralEnabled() ? View.VISIBLE : View.GONE);
                findViewById(R.id.text_accepted_invites_instructions).setVisibility(referralInfo.isJoinReferralEnabled() ? View.VISIBLE : View.GONE);
                findViewById(R.id.layout_active_invites).setVisibility(referralInfo.isTransactionReferralEnabled() ? View.VISIBLE : View.GONE);
                findViewById(R.id.text_active_invites_title).setVisibility(referralInfo.isTransactionReferralEnabled() ? View.VISIBLE : View.GONE);
                findViewById(R.id.text_active_invites_instructions).setVisibility(referralInfo.isTransactionReferralEnabled() ? View.VISIBLE : View.GONE);

                String joinCount = String.valueOf(referralInfo.getReferralJoinCount());
                String transactionCount = String.valueOf(referralInfo.getReferralTransactionCount());

                // The same maximum is appended to both counts. For example, a join count of 3 with
                // a maximum of 10 becomes "3/10".
                if (referralInfo.getReferralMaxAllowed() != null) {
                    // Append max allowed
                    joinCount += "/" + referralInfo.getReferralMaxAllowed();
                    transactionCount += "/" + referralInfo.getReferralMaxAllowed();
                }

                // Adjust count string
                if (joinCount.length() > 5) {
                    // Counts longer than five characters break after the slash. For example,
                    // "12/100" (six characters) becomes "12/" and "100" on two lines, while "3/10"
                    // stays on one line.
                    joinCount = joinCount.replace("/", "/\n");
                }
                if (transactionCount.length() > 5) {
                    transactionCount = transactionCount.replace("/", "/\n");
                }

                acceptedInvitesView.setText(joinCount);
                activeInvitesView.setText(transactionCount);
            }
        }).start();
    }
}
