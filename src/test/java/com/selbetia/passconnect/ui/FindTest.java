/*
 * Drives the merchant search, category browser and store picker screens against the test server.
 * Each test checks what the lists show, which screen is started next and what result a screen
 * finishes with. Screens are started with ServerTest.launch, the intents they start are read with
 * nextStarted, and results are handed back with Robolectric's receiveResult, so each step between
 * activities is done by hand. The device position comes from locate. Load failures are produced by
 * pointing passconnect.server at a port where nothing listens.
 */
package com.selbetia.passconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.ServerTest;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.api.domainobjects.PMAccountCategory;
import com.selbetia.passconnect.api.domainobjects.PMSearchRequest;
import com.tsc.passconnect.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs 13, 14 and 20: find merchants, browse categories, pick a store; and their mistakes. */
public class FindTest extends ServerTest {

    /** Gives the device a last known location, as the location provider would. */
    static void locate(double latitude, double longitude) {
        // The fix is stamped with the current time and given to the shadow of MainApp's
        // LocationManager, which then reports it as the last known GPS location.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) MainApp.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static ListView list(Activity activity) {
        // These screens are not looked up by a list id: the ListView is taken as the first child
        // of the content root.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String name(ListView list, int position) {
        // The rows hold PMAccount items; the cast fails the test if the adapter holds anything
        // else.
        return ((PMAccount) list.getItemAtPosition(position)).getAccountName();
    }

    @Test
    public void findAroundMarketCentreByCategoryAndKeywordNearbyAndRememberTheOpenedMerchant() throws Exception {
        // Launched with center_of_market, the screen loads on its own. waitFor pumps the looper
        // until both market-centre accounts have arrived.
        SearchActivity search = launch(SearchActivity.class, new Intent().putExtra("center_of_market", true));
        ListView list = (ListView) search.findViewById(R.id.list_accounts);
        waitFor(() -> list.getCount() == 2);

        // The category menu item only starts CategoryActivity. The test takes that intent and
        // answers it itself, with the Coffee category read through the API, just as a pick would
        // return it.
        shadowOf(search).clickMenuItem(R.id.action_category);
        Intent pick = nextStarted();
        assertEquals(CategoryActivity.class.getName(), pick.getComponent().getClassName());
        PMAccountCategory[] categories = (PMAccountCategory[]) call(l -> PassMarketConsumerAPI.getAccountCategories("agency-1", l));
        PMAccountCategory coffee = categories[0].getSubcategories()[0];
        // The list is checked right after the result, with no wait, so filtering by category
        // happens without another server round trip. The all-categories item then brings both
        // accounts back.
        shadowOf(search).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("category", coffee));
        assertEquals(1, list.getCount());
        assertEquals("Bean There Coffee", name(list, 0));
        shadowOf(search).clickMenuItem(R.id.action_all_categories);
        assertEquals(2, list.getCount());

        EditText keyword = (EditText) search.findViewById(R.id.text_keyword);
        keyword.setText("pizza");
        // The search runs on the editor's search action, not on text change, so the test sends
        // IME_ACTION_SEARCH after setting the text.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> list.getCount() == 1 && name(list, 0).equals("Slice Pizza Co"));
        // Tapping row 0 does two things: it starts AccountDetailsActivity with the account
        // parcelled as "account", and it records the account as SearchActivity's selected account.
        list.performItemClick(null, 0, 0);
        Intent details = nextStarted();
        assertEquals(AccountDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("acct-2", ((PMAccount) details.getParcelableExtra("account")).getAccountId());
        assertEquals("acct-2", SearchActivity.getSelectedAccount().getAccountId());

        // The new fix is set before a plain SearchActivity is launched, so the nearby search uses
        // it and returns only the one merchant close to that point.
        locate(38.58, -121.49);
        ListView near = (ListView) launch(SearchActivity.class, new Intent()).findViewById(R.id.list_accounts);
        waitFor(() -> near.getCount() == 1 && name(near, 0).equals("Green Leaf Books"));
    }

    /** A row reused for a merchant without a logo keeps the default when the earlier logo arrives. */
    @Test
    public void reusedRowWithoutLogoKeepsTheDefault() throws Exception {
        // The nanoTime suffix gives each run a link the image loader has not loaded before, so the
        // load really starts here.
        String logo = server.getOrigin() + "/img/logo-" + System.nanoTime() + ".png";
        AccountArrayAdapter adapter = new AccountArrayAdapter(launch(SearchActivity.class, new Intent()));
        adapter.add(PMAccount.fromJson("{\"AccountId\":\"a\",\"BrandImageUrl\":\"" + logo + "\"}"));
        adapter.add(PMAccount.fromJson("{\"AccountId\":\"b\"}"));
        // Row 0 is bound to the merchant with a logo, which starts its load. Passing that view as
        // convertView for row 1 reuses it for the merchant without a logo, so its ImageView should
        // hold the default drawable.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        Drawable shown = ((ImageView) row.findViewById(R.id.logo)).getDrawable();
        // A later load of the same link waits for or follows the earlier one.
        boolean[] loaded = new boolean[1];
        ImageLoader.getInstance().loadImage(logo, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String uri, View view, android.graphics.Bitmap image) {
                loaded[0] = true;
            }
        });
        waitFor(() -> loaded[0]);
        // After the load completes, the looper is pumped for another 500 ms so any late delivery
        // to the reused row can land. The drawable must still be the very same object.
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertSame(shown, ((ImageView) row.findViewById(R.id.logo)).getDrawable());
    }

    @Test
    public void browseNestedCategoriesAndPickOne() throws Exception {
        // Launched without an intent, CategoryActivity lists the two top categories. Tapping one
        // starts another CategoryActivity for its subcategories.
        CategoryActivity top = launch(CategoryActivity.class, null);
        waitFor(() -> top.adapter.getCount() == 2);
        list(top).performItemClick(null, 0, 0);
        Intent open = nextStarted();
        CategoryActivity food = launch(CategoryActivity.class, open);
        assertEquals("Food & Drink", food.getTitle());
        // The sub-level has three rows: an All Food & Drink row at position 0, then Coffee and
        // Pizza, so position 2 is Pizza.
        assertEquals(3, food.adapter.getCount());
        assertEquals("All Food & Drink", ((TextView) food.adapter.getView(0, null, list(food))).getText().toString());
        list(food).performItemClick(null, 2, 0);
        // Picking a leaf finishes that level with the category in its result. Once the test hands
        // that result to the top level, the top level must also finish, with RESULT_OK and the
        // same category, whose id is 3.
        assertTrue(food.isFinishing());
        Intent picked = shadowOf(food).getResultIntent();
        assertEquals("Pizza", ((PMAccountCategory) picked.getParcelableExtra("category")).getName());
        shadowOf(top).receiveResult(open, Activity.RESULT_OK, picked);
        assertTrue(top.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(top).getResultCode());
        assertEquals(3, ((PMAccountCategory) shadowOf(top).getResultIntent().getParcelableExtra("category")).getId());
    }

    @Test
    public void pickAStoreFromPagedSearch() throws Exception {
        // The account count waited for below is 24, more than the 20 on a page, and row 23 still
        // carries acct-1's name.
        server.copyAccount("acct-1", 24, 34.05, -118.25);
        locate(34.05, -118.25);
        SelectStoreActivity select = launch(SelectStoreActivity.class,
                new Intent().putExtra("search_request", new PMSearchRequest().setHasGiftTemplate(true)));
        ListView list = list(select);
        // 20 a page: the second page loads as the end of the first comes into view.
        waitFor(() -> select.accountAdapter.getCount() == 24);
        // Row 23 is the last one, so it exists only once the second page has loaded. Tapping it
        // finishes the picker with the account as its result.
        list.performItemClick(null, 23, 0);
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals("Bean There Coffee", ((PMAccount) shadowOf(select).getResultIntent().getParcelableExtra("account")).getAccountName());
    }

    /** A failed load offers retry (which loads) or close / cancel (which closes the screen). */
    @Test
    public void failedCategoryLoadAndStoreSearchOfferRetryOrClose() throws Exception {
        // The cache is reached by reflection from this package. Each round clears it so the
        // category screen has to load from the unreachable server instead of answering from an
        // earlier tree.
        Field cache = PassMarketConsumerAPI.class.getDeclaredField("sGetAccountCategoryResponseCache");
        cache.setAccessible(true);
        locate(37.7793, -122.4193);
        String origin = server.getOrigin();
        // The same failure is run twice: once answering both alerts with the positive (retry)
        // button, and once with the negative (close) button.
        for (boolean retry : new boolean[] {true, false}) {
            ((Map<?, ?>) cache.get(null)).clear();
            // Nothing listens on port 1 of the loopback here, so the first load of both screens
            // fails and each screen shows an alert.
            System.setProperty("passconnect.server", "http://127.0.0.1:1");
            CategoryActivity categories = launch(CategoryActivity.class, null);
            SelectStoreActivity stores = launch(SelectStoreActivity.class, new Intent());
            List<AlertDialog> asks = new ArrayList<>();
            // Progress dialogs are also shown while loading, so only the other showing dialogs are
            // collected. The list is rebuilt on every poll, and the wait ends when exactly two
            // alerts, one per screen, are up.
            waitFor(() -> {
                asks.clear();
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                        asks.add((AlertDialog) dialog);
                    }
                }
                return asks.size() == 2;
            });
            // The origin is restored before any button is pressed, so a retry reaches the server
            // and fills two categories and two stores.
            System.setProperty("passconnect.server", origin);
            for (AlertDialog ask : asks) {
                ask.getButton(retry ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            }
            if (retry) {
                waitFor(() -> categories.adapter.getCount() == 2 && stores.accountAdapter.getCount() == 2);
            } else {
                waitFor(() -> categories.isFinishing() && stores.isFinishing());
            }
            // Clears this round's shown dialogs so the next round's count sees only its own
            // alerts.
            ShadowDialog.reset();
        }
    }
}
