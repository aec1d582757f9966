/*
 * Shows one store account taken from the "account" intent extra: logo, name, address, phone, a
 * directions button, optional menu, hours and website buttons, and a list of pass templates.
 * populateViews fills every view on create and again on each new intent. The account, fetched
 * menus, attribution URL and favorite flag are fields shared by the click handlers and the network
 * callbacks. Opening a template or toggling the favorite needs a signed-in user; otherwise
 * LoginActivity is started for result (202 or 203) and onActivityResult resumes the action.
 * Pressing back returns the account and favorite state with result code 301.
 */
package com.selbetia.passconnect.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.api.GetMenuResponse;
import com.selbetia.passconnect.api.PMConnection;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMHoursOfOperation;
import com.selbetia.passconnect.api.domainobjects.PMMenu;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.utils.ProgressDialogConnectionListener;
import com.selbetia.passconnect.utils.SilentConnectionListener;
import com.selbetia.toolkit.utils.iM3IntentHelper;
import com.selbetia.toolkit.utils.iM3StringFormatter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tsc.passconnect.R;

import java.util.ArrayList;
import java.util.List;

public class AccountDetailsActivity extends BaseActivity {
    /**
     * Replaced only when an intent carries an "account" extra; populateViews finishes the activity
     * if it is still null.
     */
    PMAccount account;
    String attributionUrl;
    /**
     * Cached menu response for the current account; populateViews resets it to null when a new
     * account arrives, so the next menu tap fetches again.
     */
    PMMenu[] menus;
    /**
     * Assigned in onCreateOptionsMenu; the favorite callback in setFavorite reads it to swap the
     * icon.
     */
    Menu optionsMenu;
    SearchTemplateArrayAdapter adapter;
    /**
     * Taken from the "is_favorite" extra, defaulting to false, and changed only after the server
     * confirms a favorite or unfavorite call.
     */
    boolean favorite;

    /**
     * Registered in onResume and removed in onPause; when consumer passes load, it refreshes the
     * template list.
     */
    private MainApp.OnConsumerPassesLoadedListener passesListener;

    /**
     * Fetches the hours on every tap, with no cache (unlike menus), and shows a toast instead of a
     * dialog when the response is null or has no days.
     */
    class HoursOnClickListener implements View.OnClickListener {
        private HoursOnClickListener() {}

        public void onClick(View v) {
            PassMarketConsumerAPI.getHours(account.getAccountId(), new ProgressDialogConnectionListener(AccountDetailsActivity.this) {
                @Override
                public void onCompleted(Object data) {
                    showHours((PMHoursOfOperation) data);
                }

                public void showHours(PMHoursOfOperation hoo) {
                    hideProgress();

                    if (hoo == null || hoo.getDays() == null || hoo.getDays().length == 0) {
                        showToast(R.string.hours_unavailable_message);
                    }
                    else {
                        // The anonymous listener declares its own showHours, so the qualified call
                        // is needed to reach the dialog method below instead of calling itself
                        // again.
                        HoursOnClickListener.this.showHours(hoo);
                    }
                }
            }).start();
        }

        final void showHours(PMHoursOfOperation hoo) {
            HoursDialog.newInstance(hoo).show(getFragmentManager(), "HOURS");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_details_activity);
        setTitle(R.string.title_store);

        // The adapter must exist before populateViews, which clears and refills it.
        adapter = new SearchTemplateArrayAdapter(this, new SearchTemplateArrayAdapter.OnUseNowClickListener() {
            @Override
            public void onUseNowClick(PMSearchPassTemplate template) {
                openTemplate(template);
            }
        });

        // This may call finish() when no account is present; onCreate still goes on to build the
        // passes listener.
        populateViews(getIntent());

        passesListener = new MainApp.OnConsumerPassesLoadedListener() {
            @Override
            public void onConsumerPassesLoaded(PMConsumerPass[] data) {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onConsumerPassesUnavailable() {

            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        populateViews(intent);
    }

    private void populateViews(Intent data) {
        // On the first launch this must hold an account, because account starts null.
        PMAccount extraAccount = data.getParcelableExtra("account");

        if (extraAccount != null) {
            account = extraAccount;
            menus = null;
            attributionUrl = null;
        }

        // Both extras only overwrite when present, so a new intent without them keeps the current
        // account, its fetched menus and the favorite state.
        if (data.hasExtra("is_favorite")) {
            favorite = data.getBooleanExtra("is_favorite", false);
        }

        // Reached only when neither this intent nor an earlier one supplied an account.
        if (account == null) {
            finish();
        }
        else {
            // The default logo is set first so it stays when there is no image URL and shows while
            // a remote one loads; an earlier account's load still running is cancelled.
            ImageView logoView = (ImageView) findViewById(R.id.img_logo);

            // Set default image
            ImageLoader.getInstance().cancelDisplayTask(logoView);
            logoView.setImageResource(R.drawable.account_default);

            // Show logo
            if (!TextUtils.isEmpty(account.getBrandImageUrl())) {
                ImageLoader.getInstance().displayImage(account.getBrandImageUrl(), logoView);
            }

            TextView accountView = (TextView) findViewById(R.id.text_account);
            accountView.setText(account.getAccountName());

            TextView addressView = (TextView) findViewById(R.id.text_address);
            TextView cszView = (TextView) findViewById(R.id.text_city_state_zip);

            if (!TextUtils.isEmpty(account.getAddressLine1())) {
                addressView.setText(account.getAddressLine1());
                addressView.setVisibility(View.VISIBLE);
                cszView.setVisibility(View.VISIBLE);

                cszView.setText(iM3StringFormatter.formatCityStatePostalCode(account.getCity(), account.getState(), account.getPostalCode()));
            }
            else {
                addressView.setVisibility(View.GONE);
                cszView.setVisibility(View.GONE);
            }

            TextView phoneView = (TextView) findViewById(R.id.text_account_phone);
            if (!TextUtils.isEmpty(account.getPhone())) {
                phoneView.setVisibility(View.VISIBLE);
                phoneView.setText(PhoneNumberUtils.formatNumber(account.getPhone()));

                // The phone text stays plain and unclickable unless some activity can handle the
                // dial intent; queryIntentActivities returns an empty list when none can.
                final Intent intent = iM3IntentHelper.getPhoneIntent(account.getPhone());
                boolean hasDialer = getPackageManager().queryIntentActivities(intent, 0).size() > 0;

                if (hasDialer) {
                    phoneView.setTextColor(getResources().getColor(R.color.brand));
                    phoneView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(intent);
                        }
                    });
                }
            }
            else {
                phoneView.setVisibility(View.GONE);
            }

            // The directions handler reads the account field at click time, so after onNewIntent
            // it uses the newer account's coordinates.
            Button dirBtn = (Button) findViewById(R.id.btn_directions);
            dirBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(
                            iM3IntentHelper.getDirectionsIntent(account.getLatitude(), account.getLongitude()));
                }
            });

            Button menuBtn = (Button) findViewById(R.id.btn_menu);
            if (account.isMenuEnabled()) {
                menuBtn.setVisibility(View.VISIBLE);
                menuBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Menus are fetched once and then reused for later taps on this account.
                        if (menus != null) {
                            openMenuScreen();
                        }
                        else {
                            // Only the first tap for an account reaches the server; the progress
                            // listener shows a dialog until hideProgress runs in the callback.
                            PassMarketConsumerAPI.getMenu(account.getAccountId(), new ProgressDialogConnectionListener(AccountDetailsActivity.this) {
                                @Override
                                public void onCompleted(Object data) {
                                    showMenu((GetMenuResponse) data);
                                }

                                public void showMenu(GetMenuResponse gmr) {
                                    hideProgress();

                                    // Cached here, so later taps go straight to openMenuScreen.
                                    menus = gmr.getMenus();

                                    // The attribution URL is set only when the response requires
                                    // it; otherwise it stays null.
                                    if (gmr.requiresAttribution()) {
                                        attributionUrl = gmr.getAttributionImageUrl();
                                    }

                                    openMenuScreen();
                                }
                            }).start();
                        }
                    }
                });

            }
            else {
                menuBtn.setVisibility(View.GONE);
            }

            Button hoursBtn = (Button) findViewById(R.id.btn_hours);
            if (account.isOpenHoursEnabled()) {
                hoursBtn.setVisibility(View.VISIBLE);
                // A new listener is attached on each populate; it reads the account field when
                // tapped.
                hoursBtn.setOnClickListener(new HoursOnClickListener());
            }
            else {
                hoursBtn.setVisibility(View.GONE);
            }

            Button webBtn = (Button) findViewById(R.id.btn_website);
            if (!TextUtils.isEmpty(account.getWebsite())) {
                webBtn.setVisibility(View.VISIBLE);
                webBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(iM3IntentHelper.getWebsiteIntent(account.getWebsite()));
                    }
                });
            }
            else {
                webBtn.setVisibility(View.GONE);
            }

            ListView listView = (ListView) findViewById(R.id.list);

            // The footer is added once; a new intent reuses it.
            if (listView.getFooterViewsCount() == 0) {
                // Inflated with the list as parent but not attached, so addFooterView can add it;
                // passing false as the last argument keeps the footer unselectable.
                TextView footerView = (TextView) LayoutInflater.from(this).inflate(R.layout.common_list_footer, listView, false);
                footerView.setText(R.string.account_details_footer);
                footerView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.footer_account, 0, 0);
                listView.addFooterView(footerView, null, false);
            }

            // Clearing after setAdapter drops the templates of a previously shown account before
            // the new ones are added.
            listView.setAdapter(adapter);
            adapter.clear();

            // Coupons are always listed; loyalty templates are listed only when the build's app
            // type is not LOYALTY, and any other type is skipped. For example, a coupon and a
            // loyalty template give two rows in other builds but one row in a LOYALTY build.
            for (PMSearchPassTemplate template : account.getTemplates()) {
                if (template.getPassTemplateType() == PMTypes.PassType.COUPON) {
                    adapter.add(template);
                }
                else if (template.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
                    if (BuildConfig.appType != AppType.LOYALTY) {
                        adapter.add(template);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh listener is built on every resume; it fills in the distance only when a last
        // known location exists, and otherwise leaves the distance text unchanged.
        final MainApp.OnLocationClientAvailableListener locationListener = new MainApp.OnLocationClientAvailableListener() {
            @Override
            public void onLocationClientAvailable(GoogleApiClient lc) {
                Location loc = LocationServices.FusedLocationApi.getLastLocation(lc);

                if (loc != null) {
                    float[] results = new float[1];

                    // distanceBetween writes the distance in meters into results[0].
                    Location.distanceBetween(
                            loc.getLatitude(), loc.getLongitude(),
                            account.getLatitude(), account.getLongitude(),
                            results);

                    // Meters to miles
                    TextView distanceView = (TextView) findViewById(R.id.text_distance);
                    // 1609.34 meters make a mile, so 3218.68 m is shown as 2.0 miles.
                    distanceView.setText(getString(R.string.account_details_miles_away, results[0] / 1609.34F));
                }
            }
        };

        mainApp.addLocationClientListener(locationListener);
        mainApp.addConsumerPassesListener(passesListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mainApp.removeConsumerPassesListener(passesListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled login ends with a code other than RESULT_OK, so the pending action is
        // dropped.
        if (resultCode == Activity.RESULT_OK) {
            // 202 is the code used by openTemplate's login and 203 the code used by the favorite
            // action's login.
            if (requestCode == 202) {
                // The template is read back from the returned intent to finish the tap that
                // triggered the login.
                PMSearchPassTemplate template = data.getParcelableExtra("template");
                openTemplate(template);
            }
            else if (requestCode == 203) {
                toggleFavorite();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;

        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.account_details_activity, menu);

        //Ensure the proper icon is set
        MenuItem favoriteItem = menu.findItem(R.id.action_favorite);
        // The icon reflects the favorite flag at the time the menu is built; later changes update
        // it through optionsMenu.
        if (favorite) {
            favoriteItem.setIcon(R.drawable.ic_action_favorite);
        }
        else {
            favoriteItem.setIcon(R.drawable.ic_action_favorite_empty);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.action_favorite:
                // When signed out, the toggle is deferred until login returns with request code
                // 203.
                if (!PassMarketConsumerAPI.isAuthenticated()) {
                    startActivityForResult(new Intent(this, LoginActivity.class), 203);
                }
                else {
                    toggleFavorite();
                }

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void toggleFavorite() {
        // This passes the opposite of the current state; the field itself changes only in the
        // server callback.
        setFavorite(!favorite);
    }

    private void setFavorite(final boolean favoriteValue) {
        // Runs after the server call succeeds; it stores the new state, swaps the icon, updates
        // geofences and shows a matching toast.
        ProgressDialogConnectionListener pdcl = new ProgressDialogConnectionListener(this) {
            @Override
            public void onCompleted(Object data) {
                handleResult((Void) data);
            }

            public void handleResult(Void data) {
                hideProgress();

                // The activity is read from workerFragment rather than from the enclosing
                // instance, and its fields are updated through that reference.
                AccountDetailsActivity activity = (AccountDetailsActivity) workerFragment.getActivity();
                activity.favorite = favoriteValue;
                MenuItem favItem = activity.optionsMenu.findItem(R.id.action_favorite);

                int resId = R.string.account_favorited_toast;

                if (favoriteValue) {
                    favItem.setIcon(R.drawable.ic_action_favorite);
                    // Favoriting reloads the favorite accounts so that this account's geofence can
                    // be registered; unfavoriting removes its geofences directly.
                    fetchFavoriteAccounts(account.getAccountId());

                }
                else {
                    favItem.setIcon(R.drawable.ic_action_favorite_empty);
                    resId = R.string.account_unfavorited_toast;
                    mainApp.removeAccountGeofences(account);
                }

                showToast(resId);
            }
        };

        // favoriteValue selects the favorite or unfavorite call; both report to the same listener.
        PMConnection conn = null;
        if (favoriteValue) {
            conn = PassMarketConsumerAPI.favoriteAccount(account.getAccountId(), pdcl);
        }
        else {
            conn = PassMarketConsumerAPI.unfavoriteAccount(account.getAccountId(), pdcl);
        }

        conn.start();

        // The started connection is handed to workerFragment.
        workerFragment.addConnection(conn);
    }

    public void fetchFavoriteAccounts(final String accountId) {
        String agencyId;
        // The agency id string resource is chosen to match the server the API points at.
        if (PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION) {
            agencyId = getString(R.string.agency_id_production);
        }
        else {
            agencyId = getString(R.string.agency_id_stage);
        }

        // Failures are not shown to the user.
        SilentConnectionListener<PMAccount[]> pmcl = new SilentConnectionListener<PMAccount[]>() {
            @Override
            public void onCompleted(PMAccount[] data) {
                addFavoriteAccounts(data);
            }

            public void addFavoriteAccounts(PMAccount[] accounts) {
                // Only the entry whose id equals the favorited one (compareTo returns 0) is used.
                // It is geofenced and added to a new list made of the app's current accounts, and
                // that list then replaces the app's accounts.
                for (PMAccount account : accounts) {
                    if (accountId.compareTo(account.getAccountId()) == 0) {
                        mainApp.registerAccountGeofence(account);

                        List<PMAccount> comboAccounts = new ArrayList<PMAccount>();
                        comboAccounts.addAll(mainApp.getAccounts());
                        comboAccounts.add(account);

                        mainApp.setAccounts(comboAccounts);
                    }
                }
            }
        };

        PMConnection conn = PassMarketConsumerAPI.getFavoriteAccounts(agencyId, pmcl);
        conn.start();
    }

    /**
     * Passes the cached menus and the attribution URL, which is null when the response did not
     * require attribution.
     */
    final void openMenuScreen() {
        Intent intent = new Intent(this, MenuActivity.class);
        intent.putExtra("menus", menus);
        intent.putExtra("attribution_url", attributionUrl);
        startActivity(intent);
    }

    /**
     * Signed-out users go to LoginActivity with the template attached. For loyalty templates, an
     * existing pass is opened directly; every other case creates a pass on the server first.
     */
    private void openTemplate(PMSearchPassTemplate template) {
        if (PassMarketConsumerAPI.isAuthenticated()) {
            PMConsumerPass pass = null;
            if (template.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
                PMConsumerPass[] allPasses = mainApp.getConsumerPasses();
                // If passes have not loaded yet, no match is possible, so a new pass is created.
                if (allPasses != null) {
                    for (PMConsumerPass p : allPasses) {
                        // A pass matches when its template id equals the tapped template's id; the
                        // first match wins.
                        if (p.getPassTemplateId().equals(template.getPassTemplateId())) {
                            pass = p;
                            break;
                        }
                    }
                }
            }

            if (pass != null) {
                Intent intent = new Intent(this, LoyaltyActivity.class);
                intent.putExtra("pass", pass);
                startActivity(intent);
            }
            else {
                ProgressDialogConnectionListener pdcl = new ProgressDialogConnectionListener(this) {
                    @Override
                    public void onCompleted(Object data) {
                        showPass((PMConsumerPass) data);
                    }

                    public void showPass(PMConsumerPass pass) {
                        hideProgress();

                        // Push registration runs each time a pass is created here.
                        mainApp.registerGcm();

                        // The screen is chosen by the returned pass type: loyalty passes open
                        // LoyaltyActivity and all others open RedeemPassActivity.
                        if (pass.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
                            Intent intent = new Intent(AccountDetailsActivity.this, LoyaltyActivity.class);
                            intent.putExtra("pass", pass);
                            startActivity(intent);
                        }
                        else {
                            Intent intent = new Intent(AccountDetailsActivity.this, RedeemPassActivity.class);
                            intent.putExtra("pass", pass);
                            startActivity(intent);
                        }
                    }
                };

                PassMarketConsumerAPI.createPass(template.getPassTemplateId(), pdcl).start();
            }
        }
        else {
            Intent intent = new Intent(AccountDetailsActivity.this, LoginActivity.class);
            intent.putExtra("template", template);
            startActivityForResult(intent, 202);
        }
    }

    @Override
    public void onBackPressed() {
        // Gives the caller the shown account and its current favorite flag under result code 301.
        Intent intent = new Intent();
        intent.putExtra("account", account);
        intent.putExtra("is_favorite", favorite);
        setResult(301, intent);
        super.onBackPressed();
    }
}
