/*
 * Lists the signed-in consumer's gift passes and is where a new gift card is added. A launch
 * without authentication goes to the login screen, carrying this activity's component name, and
 * this screen finishes. The list starts from the application's cached consumer passes and is
 * refreshed by a listener that is registered only between onResume and onPause; populateAdapter
 * keeps only GIFT passes. The add action opens GiftAddActivity with a gift template. In loyalty
 * builds that template was fetched in the background for the loyalty pass stored in preferences;
 * otherwise the user first picks a store and that store's template is fetched. A "pass" extra on
 * launch or on a new intent opens that pass directly in GiftActivity.
 */
package com.selbetia.passconnect.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.api.PMGiftPassTemplateResponse;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPassField;
import com.selbetia.passconnect.api.domainobjects.PMSearchRequest;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.utils.ProgressDialogConnectionListener;
import com.selbetia.passconnect.utils.SilentConnectionListener;
import com.tsc.passconnect.R;

public class GiftListActivity extends BaseActivity {
    GiftPassArrayAdapter passAdapter;
    /**
     * Only set in loyalty builds, by the background template fetch; while it is null the add
     * action stays hidden there.
     */
    PMGiftPassTemplateResponse giftResponse;
    /**
     * Created in onCreate and added and removed in onResume and onPause, so pass updates only
     * reach the list while the screen is in the foreground.
     */
    private MainApp.OnConsumerPassesLoadedListener passesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_gift_cards);

        // The login screen gets this activity's component name in "activity_component_name", and
        // this instance finishes instead of showing an empty list.
        if (!PassMarketConsumerAPI.isAuthenticated()) {
            final Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.putExtra("activity_component_name", new ComponentName(this, GiftListActivity.class));
            startActivity(loginIntent);
            finish();
        } else {
            setContentView(R.layout.gift_list_activity);

            final ListView listView = (ListView) findViewById(R.id.list);

            {
                // Inflated with the list as parent so it gets list layout params, but not
                // attached; addFooterView places it after the last pass.
                final TextView listFooter = (TextView) LayoutInflater.from(this).inflate(R.layout.common_list_footer, listView, false);
                listFooter.setText(R.string.gift_list_footer);
                listFooter.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.footer_gift, 0, 0);

                listView.addFooterView(listFooter);
            }

            this.passAdapter = new GiftPassArrayAdapter(this);
            listView.setAdapter(passAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // parent's adapter is the list's header/footer wrapper, not passAdapter;
                    // footer taps are skipped because the footer position is one past the last
                    // item in passAdapter.
                    if (parent.getAdapter().getItemViewType(position) != ListView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
                        PMConsumerPass pass = passAdapter.getItem(position);
                        Intent intent = new Intent(GiftListActivity.this, GiftActivity.class);
                        intent.putExtra("pass", pass);
                        startActivity(intent);
                    }
                }
            });

            {
                // Passes already cached by the app are shown at once; if none are loaded yet the
                // list stays empty until the listener fires.
                final PMConsumerPass[] passes = mainApp.getConsumerPasses();
                if (passes != null) {
                    populateAdapter(passes);
                }
            }

            this.passesListener = new MainApp.OnConsumerPassesLoadedListener() {
                @Override
                public void onConsumerPassesLoaded(PMConsumerPass[] consumerPasses) {
                    populateAdapter(consumerPasses);
                }

                // When passes cannot be loaded the list keeps whatever it already shows.
                @Override
                public void onConsumerPassesUnavailable() {
                }

            };

            // A loyalty build needs a stored loyalty pass to find the gift template; a missing
            // value or JSON that Gson cannot parse closes the screen.
            if (BuildConfig.appType == AppType.LOYALTY) {
                final String loyaltyPassJson = PreferenceManager.getDefaultSharedPreferences(this).getString("loyalty_pass", null);
                PMConsumerPass loyaltyPass = null;
                try {
                    loyaltyPass = (loyaltyPassJson != null) ? new Gson().fromJson(loyaltyPassJson, PMConsumerPass.class) : null;
                } catch (JsonParseException e) {
                    // an unreadable pass is no pass
                }
                if (loyaltyPass == null) {
                    finish();
                    return;
                } else {
                    final SilentConnectionListener connectionListener = new SilentConnectionListener() {

                        @Override
                        public void onCompleted(Object result) {
                            applyGiftResponse((PMGiftPassTemplateResponse) result);
                        }

                        // Invalidating the menu makes onPrepareOptionsMenu run again, so the add
                        // action appears once the template has arrived.
                        public void applyGiftResponse(final PMGiftPassTemplateResponse result) {
                            giftResponse = result;
                            invalidateOptionsMenu();
                        }

                    };

                    // The gift template is looked up by the loyalty pass's account id; onCompleted
                    // only runs with a result, so the add action stays hidden until then.
                    PassMarketConsumerAPI.getGiftPassTemplate(loyaltyPass.getAccountId(), connectionListener).start();
                }
            }

            // A "pass" extra is forwarded to GiftActivity after the list is set up, so going back
            // from it returns to this list.
            if (getIntent().hasExtra("pass")) {
                final Intent launchIntent = new Intent(this, GiftActivity.class);
                launchIntent.putExtra("pass", (Parcelable) getIntent().getParcelableExtra("pass"));
                startActivity(launchIntent);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same forwarding for an intent delivered to an existing instance; the list itself is not
        // rebuilt.
        if (intent.hasExtra("pass")) {
            final Intent launchIntent = new Intent(this, GiftActivity.class);
            launchIntent.putExtra("pass", (Parcelable) intent.getParcelableExtra("pass"));
            startActivity(launchIntent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Authentication is checked again on every start, so a session that ended while the screen
        // was in the background closes it.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gift_list_activity, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final boolean handled = super.onPrepareOptionsMenu(menu);
        // Visible in any non-loyalty build; in a loyalty build only once giftResponse and its pass
        // template are both non-null.
        menu.findItem(R.id.action_add).setVisible((BuildConfig.appType != AppType.LOYALTY || (giftResponse != null && giftResponse.getPassTemplate() != null)));
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_add:
                if (BuildConfig.appType == AppType.LOYALTY) {
                    final Intent launchIntent = new Intent(this, GiftAddActivity.class);
                    launchIntent.putExtra("gift_response", this.giftResponse);
                    startActivity(launchIntent);
                } else {
                    final PMSearchRequest searchRequest = new PMSearchRequest().setHasGiftTemplate(true);
                    final Intent intent = new Intent(this, SelectStoreActivity.class);
                    intent.putExtra("search_request", searchRequest);
                    // Request code 1 is matched in onActivityResult to continue with the chosen
                    // store.
                    startActivityForResult(intent, 1);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any result other than RESULT_OK, such as a cancelled store pick, does nothing.
        if (requestCode == 1) { // Selected a store...
            if (resultCode == RESULT_OK) {
                final ProgressDialogConnectionListener connectionListener = new ProgressDialogConnectionListener(this) {

                    @Override
                    public void onCompleted(Object result) {
                        launchGiftAdd((PMGiftPassTemplateResponse) result);
                    }

                    public void launchGiftAdd(final PMGiftPassTemplateResponse result) {
                        // The progress dialog is dismissed before the add screen starts so it is
                        // not left over this activity.
                        hideProgress();

                        final Intent launchIntent = new Intent(GiftListActivity.this, GiftAddActivity.class);
                        launchIntent.putExtra("gift_response", result);
                        startActivity(launchIntent);
                    }

                };

                // The store picker returns a PMAccount in the "account" extra; its account id
                // selects the gift template to fetch.
                PassMarketConsumerAPI.getGiftPassTemplate(((PMAccount) data.getParcelableExtra("account")).getAccountId(), connectionListener).start();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Clearing first makes each call replace the list instead of appending, so repeated pass
     * updates don't duplicate rows; non-GIFT passes are dropped.
     */
    private void populateAdapter(final PMConsumerPass[] passes) {
        passAdapter.clear();
        for (PMConsumerPass consumerPass : passes) {
            if (consumerPass.getPassTemplateType() == PMTypes.PassType.GIFT) {
                passAdapter.add(consumerPass);
            }
        }
    }

    /**
     * Rows reuse convertView with a ViewHolder stored as its tag, so findViewById runs only when a
     * row is first inflated.
     */
    static class GiftPassArrayAdapter extends ArrayAdapter<PMConsumerPass> {

        public GiftPassArrayAdapter(Context context) {
            super(context, R.layout.gift_list_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.gift_list_item, parent, false);

                {
                    final TextView cardNumber = (TextView) convertView.findViewById(R.id.text_card_number);
                    final TextView balance = (TextView) convertView.findViewById(R.id.text_balance);

                    holder = new ViewHolder(cardNumber, balance);

                    convertView.setTag(holder);
                }
            }

            final PMConsumerPass pass = getItem(position);

            holder.cardNumberView.setText(pass.getExternalIdentifier());
            // The balance is cleared first because a reused row may still show another pass's
            // balance; the first HEADER field's value is then shown, and a pass without one shows
            // a blank balance.
            holder.balanceView.setText("");
            for (final PMConsumerPassField field : pass.getFields()) {
                if (field.getPassFieldTemplateType() == PMTypes.PassFieldTemplateType.HEADER) {
                    holder.balanceView.setText(field.getValue());
                    break;
                }
            }

            return convertView;
        }

        /**
         * Holds the two row text views so getView can refill a reused row without looking them up
         * again.
         */
        private static class ViewHolder {
            public final TextView cardNumberView;
            public final TextView balanceView;

            public ViewHolder(TextView cardNumber, TextView balance) {
                this.cardNumberView = cardNumber;
                this.balanceView = balance;
            }
        }

    }


}
