/*
 * Drives the merchant screens against the test server: account details with distance, website,
 * directions and templates; favoriting and its geofence; the menu and hours; template details; and
 * the favorites list. Accounts are fetched by id through the search API and handed to
 * AccountDetailsActivity in an intent. Each test then follows the intents the screens start, and
 * started waits for the next one and checks which class it targets. Some actions need a signed-in
 * person. For those, the tests sign out, follow the intent to LoginActivity, sign in and feed
 * RESULT_OK back, then check that the first action still completes.
 */
package com.selbetia.passconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.selbetia.passconnect.ServerTest;
import com.selbetia.passconnect.api.PMSearchAccountResponse;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMMenu;
import com.selbetia.passconnect.api.domainobjects.PMSearchRequest;
import com.selbetia.passconnect.utils.PrefHelper;
import com.tsc.passconnect.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Jobs 15-19: merchant details, favorites, menu and hours, template details, the favorites list. */
public class MerchantTest extends ServerTest {

    private static PMAccount account(String id) throws InterruptedException {
        // Searches agency-1 for one account id and takes the first result; an empty result array
        // would throw ArrayIndexOutOfBoundsException here.
        return ((PMSearchAccountResponse) call(l -> PassMarketConsumerAPI.searchForAccounts(
                new PMSearchRequest().setAgencyId("agency-1").setAccountId(id), l))).getResults()[0];
    }

    private static AccountDetailsActivity details(PMAccount account, boolean favorite) {
        return launch(AccountDetailsActivity.class, new Intent().putExtra("account", account).putExtra("is_favorite", favorite));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The template row's button (use now or learn more) of the merchant's first listed template. */
    private static View templateButton(AccountDetailsActivity details, int id) {
        ListView list = (ListView) details.findViewById(R.id.list);
        // Asks the adapter for row 0's view instead of a laid-out child, so the row and its
        // buttons exist without a layout pass.
        return list.getAdapter().getView(0, null, list).findViewById(id);
    }

    /** Waits for the app to start the activity and returns its intent. */
    private static Intent started(Class<?> activity) throws InterruptedException {
        // The one-slot array lets the lambda keep the intent it found.
        Intent[] next = new Intent[1];
        // Once an intent is held, the || short-circuits, so later polls do not call nextStarted
        // again and cannot take a second intent.
        waitFor(() -> next[0] != null || (next[0] = nextStarted()) != null);
        // Fails if the first intent started targets a different activity than the one expected.
        assertEquals(activity.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static String passTemplate(Intent intent) {
        // The pass the app created travels as the pass extra; its template id shows which template
        // produced it.
        return ((PMConsumerPass) intent.getParcelableExtra("pass")).getPassTemplateId();
    }

    private static List<String> geofences() {
        // Collects the request id of every geofence that GeofencingApi.getGeofences returns, so
        // tests can look one up by its string.
        List<String> ids = new ArrayList<>();
        for (Geofence geofence : LocationServices.GeofencingApi.getGeofences()) {
            ids.add(geofence.getRequestId());
        }
        return ids;
    }

    @Test
    public void detailsShowTheMerchantAndUseNowCreatesThePassAndOpensIt() throws Exception {
        signIn();
        // Sets the device location so the screen can work out the distance to the merchant.
        FindTest.locate(37.7793, -122.4193);
        AccountDetailsActivity details = details(account("acct-1"), false);
        assertEquals("Bean There Coffee", text(details, R.id.text_account));
        assertEquals("100 Market St", text(details, R.id.text_address));
        assertTrue(text(details, R.id.text_city_state_zip).startsWith("San Francisco"));
        assertTrue(text(details, R.id.text_account_phone).endsWith("555-0100"));
        // The distance appears only once the location is known, shown to one decimal as 1.6 miles
        // away.
        waitFor(() -> text(details, R.id.text_distance).equals("1.6 miles away"));
        details.findViewById(R.id.btn_website).performClick();
        // The website button starts an intent whose data string is the merchant's URL.
        assertEquals("http://beanthere.example", nextStarted().getDataString());
        details.findViewById(R.id.btn_directions).performClick();
        // Directions carry the merchant's latitude in the daddr parameter of the intent's data.
        assertTrue(nextStarted().getDataString().contains("daddr=37.79"));
        // Signed in, use now on the first template creates the pass at once and opens
        // RedeemPassActivity with it.
        templateButton(details, R.id.btn_use_now).performClick();
        assertEquals("tpl-coupon-1", passTemplate(started(RedeemPassActivity.class)));
    }

    @Test
    public void favoriteSignedOutThroughSignInAddsTheGeofenceAndUnfavoriteRemovesIt() throws Exception {
        // Starting signed out forces the favorite tap to go through sign-in first.
        PassMarketConsumerAPI.logOut();
        AccountDetailsActivity details = details(account("acct-2"), false);
        shadowOf(details).clickMenuItem(R.id.action_favorite);
        Intent login = started(LoginActivity.class);
        signIn();
        // Handing RESULT_OK back to the details screen lets it go on with the favorite it was
        // asked for.
        shadowOf(details).receiveResult(login, Activity.RESULT_OK, new Intent());
        // The id joins the geoFence prefix, the coupon template id and the merchant's
        // latitude,longitude, separated by ; as shown.
        String geofence = "geoFence;tpl-coupon-2;37.7691,-122.4222";
        waitFor(() -> geofences().contains(geofence));
        assertEquals(details.getString(R.string.account_favorited_toast), ShadowToast.getTextOfLatestToast());
        // The same id is also saved in the geoFence string list in preferences.
        assertTrue(PrefHelper.getStringList("geoFence", new ArrayList()).contains(geofence));

        // A second tap unfavorites: the toast changes and the id leaves the preference list.
        shadowOf(details).clickMenuItem(R.id.action_favorite);
        waitFor(() -> details.getString(R.string.account_unfavorited_toast).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PrefHelper.getStringList("geoFence", new ArrayList()).contains(geofence));
        // After the unfavorite the server lists one favorite for this person, so acct-2 is no
        // longer among them.
        assertEquals(1, ((PMAccount[]) call(l -> PassMarketConsumerAPI.getFavoriteAccounts("agency-1", l))).length);
    }

    @Test
    public void menuTabsWithAttributionAndHoursWithTodayMarked() throws Exception {
        AccountDetailsActivity slice = details(account("acct-2"), false);
        slice.findViewById(R.id.btn_menu).performClick();
        // Menus are fetched for acct-2, and the menu intent carries an attribution image URL from
        // the server.
        Intent menuIntent = started(MenuActivity.class);
        assertTrue(menuIntent.getStringExtra("attribution_url").endsWith("/img/menu-attribution.png"));
        MenuActivity menu = launch(MenuActivity.class, menuIntent);
        ViewPager pager = (ViewPager) menu.findViewById(R.id.view_pager);
        // acct-2 has one menu, so the pager has one page, titled Pizza.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Pizza", pager.getAdapter().getPageTitle(0));
        ListView items = null;
        // Keeps the last MenuListFragment among the fragments; fragments of other types leave
        // items unchanged.
        for (android.app.Fragment page : menu.getFragmentManager().getFragments()) {
            items = page instanceof MenuListFragment ? ((MenuListFragment) page).getListView() : items;
        }
        assertEquals("By the slice - Classics", items.getItemAtPosition(0));
        assertEquals(1, items.getFooterViewsCount());

        AccountDetailsActivity beans = details(account("acct-1"), true);
        beans.findViewById(R.id.btn_hours).performClick();
        // The hours dialog is shown as a fragment tagged HOURS and may appear after launch, so the
        // test waits for the tag.
        waitFor(() -> beans.getFragmentManager().findFragmentByTag("HOURS") != null);
        HoursDialog hours = (HoursDialog) beans.getFragmentManager().findFragmentByTag("HOURS");
        ListView days = (ListView) hours.getDialog().findViewById(R.id.list);
        // Seven rows, one per day of the week.
        assertEquals(7, days.getAdapter().getCount());
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 gives a 0-based row index; on
        // a Wednesday, 4 − 1 = 3.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        int brand = beans.getResources().getColor(R.color.brand);
        for (int day = 0; day < 7; day++) {
            TextView name = (TextView) days.getAdapter().getView(day, null, days).findViewById(R.id.text_day);
            // Only today's name is drawn in the brand color; every other day is dark gray.
            assertEquals(day == today ? brand : Color.DKGRAY, name.getCurrentTextColor());
        }
    }

    /** Menus fetched for one merchant are not shown for the one a new intent brings. */
    @Test
    public void newIntentFetchesTheNewMerchantsMenu() throws Exception {
        AccountDetailsActivity details = details(account("acct-2"), false);
        details.findViewById(R.id.btn_menu).performClick();
        started(MenuActivity.class);
        // onNewIntent switches the same activity to acct-1 without recreating it.
        details.onNewIntent(new Intent().putExtra("account", account("acct-1")));
        details.findViewById(R.id.btn_menu).performClick();
        Intent menus = started(MenuActivity.class);
        // The second menu intent holds acct-1's menus, Drinks first, and no attribution URL, so
        // nothing fetched for acct-2 carries over.
        assertEquals("Drinks", ((PMMenu) menus.getParcelableArrayExtra("menus")[0]).getName());
        assertNull(menus.getStringExtra("attribution_url"));
    }

    /** A menu screen made again (rotation, a restored process) still lists its rows. */
    @Test
    public void recreatedMenuKeepsItsRows() throws Exception {
        AccountDetailsActivity slice = details(account("acct-2"), false);
        slice.findViewById(R.id.btn_menu).performClick();
        // setup runs create, start and resume, then recreate destroys and rebuilds the activity as
        // a configuration change does, and get returns the new instance.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, started(MenuActivity.class)).setup().recreate().get();
        ListView items = null;
        for (android.app.Fragment page : menu.getFragmentManager().getFragments()) {
            items = page instanceof MenuListFragment ? ((MenuListFragment) page).getListView() : items;
        }
        // The rebuilt list fragment still has the same first row as before.
        assertEquals("By the slice - Classics", items.getItemAtPosition(0));
    }

    @Test
    public void templateDetailsShowExpiryAndTermsAddPassAndUseNow() throws Exception {
        signIn();
        AccountDetailsActivity details = details(account("acct-1"), false);
        templateButton(details, R.id.btn_learn_more).performClick();
        TemplateDetailsActivity template = launch(TemplateDetailsActivity.class, started(TemplateDetailsActivity.class));
        // The expiry becomes visible only after the template's data loads.
        waitFor(() -> template.findViewById(R.id.text_expires).getVisibility() == View.VISIBLE);
        // The expected date uses the activity's own DATE_FORMAT in the default time zone, so the
        // text matches whatever zone the test runs in.
        assertEquals("Expires " + TemplateDetailsActivity.DATE_FORMAT.format(Date.from(Instant.parse("2027-12-31T23:59:59Z"))),
                text(template, R.id.text_expires));
        // The template has exactly one terms row.
        assertEquals(1, ((ListView) template.findViewById(R.id.list_terms)).getAdapter().getCount());
        template.findViewById(R.id.btn_add_pass).performClick();
        // Add pass opens WalletListActivity with the template's .pkpass URL as its data.
        assertTrue(started(WalletListActivity.class).getDataString().endsWith("/template/tpl-coupon-1.pkpass"));
        template.findViewById(R.id.btn_use_now).performClick();
        assertEquals("tpl-coupon-1", passTemplate(started(RedeemPassActivity.class)));
    }

    /** A new intent with a loyalty template drops the coupon's expiry and use now. */
    @Test
    public void templateDetailsOfAnotherTypeHideExpiryAndUseNow() throws Exception {
        PMAccount beans = account("acct-1");
        // Starts with the template at index 1, which has an expiry, before switching to index 0.
        TemplateDetailsActivity template = launch(TemplateDetailsActivity.class, new Intent().putExtra("template", beans.getTemplates()[1]));
        waitFor(() -> template.findViewById(R.id.text_expires).getVisibility() == View.VISIBLE);
        // Index 0 is the loyalty template used for the new intent.
        assertEquals("tpl-loyalty-1", beans.getTemplates()[0].getPassTemplateId());
        template.onNewIntent(new Intent().putExtra("template", beans.getTemplates()[0]));
        // A single terms row marks the new template as loaded before the visibility checks.
        waitFor(() -> ((ListView) template.findViewById(R.id.list_terms)).getAdapter().getCount() == 1);
        // Both the expiry and use now are hidden for the loyalty template, so views set for the
        // coupon do not linger.
        assertEquals(View.GONE, template.findViewById(R.id.text_expires).getVisibility());
        assertEquals(View.GONE, template.findViewById(R.id.btn_use_now).getVisibility());
    }

    @Test
    public void favoritesListOpensClaimsLearnsMoreAndDropsAnUnfavoritedMerchant() throws Exception {
        signIn();
        // Favoriting acct-3 through the API brings the list to three merchants.
        call(l -> PassMarketConsumerAPI.favoriteAccount("acct-3", l));
        FavoritesActivity favorites = launch(FavoritesActivity.class, null);
        RecyclerView.Adapter adapter = ((RecyclerView) favorites.findViewById(R.id.recycler_view)).getAdapter();
        // Rows load after launch, hence the wait for a count of 3.
        waitFor(() -> adapter.getItemCount() == 3);
        // A view holder of type 0 is created and bound to position 1, the merchant whose coupon is
        // tpl-coupon-3, without needing RecyclerView layout.
        RecyclerView.ViewHolder row = adapter.createViewHolder((RecyclerView) favorites.findViewById(R.id.recycler_view), 0);
        adapter.bindViewHolder(row, 1);
        // The first child of coupon_container is that merchant's first coupon row with its own
        // buttons.
        View coupon = ((android.view.ViewGroup) row.itemView.findViewById(R.id.coupon_container)).getChildAt(0);
        coupon.findViewById(R.id.btn_learn_more).performClick();
        assertEquals("tpl-coupon-3", ((com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate)
                started(TemplateDetailsActivity.class).getParcelableExtra("template")).getPassTemplateId());
        coupon.findViewById(R.id.btn_use_now).performClick();
        assertEquals("tpl-coupon-3", passTemplate(started(RedeemPassActivity.class)));

        // Tapping the merchant's info area opens its details screen.
        row.itemView.findViewById(R.id.account_info).performClick();
        Intent open = started(AccountDetailsActivity.class);
        AccountDetailsActivity details = launch(AccountDetailsActivity.class, open);
        assertEquals("Green Leaf Books", text(details, R.id.text_account));
        shadowOf(details).clickMenuItem(R.id.action_favorite);
        waitFor(() -> details.getString(R.string.account_unfavorited_toast).equals(ShadowToast.getTextOfLatestToast()));
        details.onBackPressed();
        // The details screen's result code and intent are passed to the favorites screen by hand,
        // which then drops the unfavorited merchant: 3 − 1 = 2 rows.
        shadowOf(favorites).receiveResult(open, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertEquals(2, adapter.getItemCount());
    }

    /** Use now while signed out signs in first and then creates the pass; a merchant without hours says so. */
    @Test
    public void useNowSignedOutGoesThroughSignInAndNoHoursShowsToast() throws Exception {
        PassMarketConsumerAPI.logOut();
        AccountDetailsActivity details = details(account("acct-3"), false);
        templateButton(details, R.id.btn_use_now).performClick();
        Intent login = started(LoginActivity.class);
        signIn();
        // The result copies the login intent's extras back along with RESULT_OK, unlike the
        // favorite and template-details cases, which send an empty intent.
        shadowOf(details).receiveResult(login, Activity.RESULT_OK, new Intent().putExtras(login.getExtras()));
        assertEquals("tpl-coupon-3", passTemplate(started(RedeemPassActivity.class)));

        PassMarketConsumerAPI.logOut();
        TemplateDetailsActivity template = launch(TemplateDetailsActivity.class, new Intent().putExtra("template", account("acct-3").getTemplates()[0]));
        template.findViewById(R.id.btn_use_now).performClick();
        login = started(LoginActivity.class);
        signIn();
        // Template details goes on to create the pass given only RESULT_OK and an empty intent.
        shadowOf(template).receiveResult(login, Activity.RESULT_OK, new Intent());
        assertEquals("tpl-coupon-3", passTemplate(started(RedeemPassActivity.class)));

        // An account parsed from JSON with open hours enabled but no templates; tapping hours then
        // answers with the hours_unavailable_message toast.
        AccountDetailsActivity noHours = details(PMAccount.fromJson("{\"AccountId\":\"acct-2\",\"OpenHoursEnabled\":true,\"Templates\":[]}"), false);
        noHours.findViewById(R.id.btn_hours).performClick();
        waitFor(() -> noHours.getString(R.string.hours_unavailable_message).equals(ShadowToast.getTextOfLatestToast()));
    }
}
