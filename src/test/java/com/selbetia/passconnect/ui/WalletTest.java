/*
 * Adds passes to the wallet through three routes: a template's Add button, a pass link opened
 * through MainActivity, and a link clicked in text. It checks what the wallet stores, and that
 * stored passes can be read back through PassContentProvider. That provider refuses selections and
 * any change. addToWallet is public and static, so other tests can use it to put a pass in the
 * wallet. It follows the intent the system would resolve to MainActivity on into
 * WalletListActivity, then reads the pass that the wallet list selects.
 */
package com.selbetia.passconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.ServerTest;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;
import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.providers.PassContentProvider;
import com.selbetia.passconnect.utils.IntentHelper;
import com.selbetia.passconnect.views.PassMarketURLSpan;
import com.tsc.passconnect.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 36, 42 and 43: adding passes to the wallet, stored passes through the provider, pass links. */
public class WalletTest extends ServerTest {

    /** Opens a pass link as the system does (through MainActivity); answers the pass the wallet stored and shows. */
    public static Pass addToWallet(String url) throws Exception {
        // A plain VIEW intent on the pass address, like one from another app or a browser.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Checks that the manifest's intent filters send this address to MainActivity.
        assertEquals(MainActivity.class.getName(), MainApp.getInstance().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        launch(MainActivity.class, link);
        // MainActivity hands the link on to the wallet list, which is launched from the intent it
        // started.
        ListView list = launch(WalletListActivity.class, nextStarted()).findViewById(R.id.list_passes);
        // The wallet checks the newly added pass's row when it is ready, so a checked position
        // marks the download as done.
        waitFor(() -> list.getCheckedItemPosition() >= 0);
        return (Pass) list.getItemAtPosition(list.getCheckedItemPosition());
    }

    @Test
    public void templateAndPassLinkAddPassesToWallet() throws Exception {
        signIn();
        // Fetches the coupon template from the server, so the details screen gets the same object
        // a search would give it.
        PMSearchPassTemplate template = (PMSearchPassTemplate) call(l -> PassMarketConsumerAPI.getPassTemplateDetails("tpl-coupon-1", l));
        TemplateDetailsActivity details = launch(TemplateDetailsActivity.class, new Intent().putExtra("template", template));
        // Add pass starts the wallet list, which downloads and stores the pass.
        details.findViewById(R.id.btn_add_pass).performClick();
        WalletListActivity wallet = launch(WalletListActivity.class, nextStarted());
        ListView first = wallet.findViewById(R.id.list_passes);
        waitFor(() -> first.getCount() == 1);
        assertEquals("Free pastry with any coffee", ((Pass) first.getItemAtPosition(0)).getDescription());

        assertEquals("Bean There Coffee", addToWallet(IntentHelper.getPassUri("pass-101")).getDisplayName());
        // Counts every stored pass. One came from the template and one from the link, giving two.
        assertEquals(2, Pass.findAll(wallet).size());
    }

    @Test
    public void signedOutDownloadGoesThroughSignInThenAsksAgain() throws Exception {
        String url = IntentHelper.getPassUri("pass-101");
        // Launched signed out with a pass address, the wallet goes to sign-in instead of
        // downloading.
        launch(WalletListActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        Intent login = started();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent carries the pass address, so the download can be asked for again after
        // signing in.
        assertEquals(url, login.getStringExtra("pass_download_url"));
        assertNull(Pass.findByPassId(MainApp.getInstance(), "pass-101"));
        signIn();
        // Launched while signed in, the login screen goes straight on to an intent carrying the
        // pass address again.
        launch(LoginActivity.class, login);
        assertEquals(url, started().getDataString());
    }

    @Test
    public void providerListsStoredPassesFilteredByLastSegment() throws Exception {
        signIn();
        addToWallet(IntentHelper.getPassUri("pass-101"));
        addToWallet(IntentHelper.getPassUri("pass-102"));
        ContentResolver resolver = MainApp.getInstance().getContentResolver();
        // try-with-resources closes each cursor, even when an assertion inside fails.
        try (Cursor all = resolver.query(PassContentProvider.Passes.passesUri, null, null, null, null)) {
            assertEquals(2, all.getCount());
        }
        // Appending a pass id to the passes address limits the result to that pass.
        try (Cursor one = resolver.query(Uri.withAppendedPath(PassContentProvider.Passes.passesUri, "pass-102"), null, null, null, null)) {
            assertTrue(one.moveToFirst());
            assertEquals(1, one.getCount());
            // Column 0 holds the pass id. Column 1 holds the string checked on the next line.
            assertEquals("pass-102", one.getString(0));
            assertEquals("pass.passmarket.reward", one.getString(1));
        }
    }

    @Test
    public void providerRefusesSelectionAndChanges() {
        ContentResolver resolver = MainApp.getInstance().getContentResolver();
        Uri uri = PassContentProvider.Passes.passesUri;
        // Each action must be refused: a selection argument on query, and any insert, update or
        // delete.
        Runnable[] refused = {
                () -> resolver.query(uri, null, "id = ?", new String[] {"pass-101"}, null),
                () -> resolver.insert(uri, new ContentValues()),
                () -> resolver.update(uri, new ContentValues(), null, null),
                () -> resolver.delete(uri, null, null)};
        for (Runnable r : refused) {
            try {
                r.run();
                // fail throws an AssertionError, which the catch below does not match, so an
                // action that is not refused fails the test.
                fail();
            } catch (IllegalArgumentException | UnsupportedOperationException expected) {
            }
        }
    }

    /** Clicks a pass link in a screen and answers the intent it leads to. */
    static Intent click(String url) throws Exception {
        // A fully set-up screen supplies the context for the TextView that receives the click.
        Activity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        new PassMarketURLSpan(url).onClick(new TextView(screen));
        return started();
    }

    /** Waits for the next activity the app starts. */
    static Intent started() throws Exception {
        // Polls the application's started-activity queue without taking from it, then takes the
        // intent with nextStarted.
        waitFor(() -> shadowOf(MainApp.getInstance()).peekNextStartedActivity() != null);
        return nextStarted();
    }

    @Test
    public void passLinksOpenTicketingInWalletOthersInBrowser() throws Exception {
        // The short link is expanded, and its target points at a ticketing .pkpass file, so it
        // opens in the wallet.
        Intent wallet = click("https://bit.ly/bt-pastry");
        assertEquals(WalletListActivity.class.getName(), wallet.getComponent().getClassName());
        assertEquals("https://ticketing.example/template/tpl-coupon-1.pkpass", wallet.getDataString());
        // The wallet intent is marked as coming from a scan.
        assertTrue(wallet.getBooleanExtra("triggered_by_scan", false));

        Intent browser = click("http://beanthere.example/menu");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // A link that is not a pass becomes an implicit VIEW intent with no component, so the
        // system picks the browser.
        assertNull(browser.getComponent());
        assertEquals("http://beanthere.example/menu", browser.getDataString());
    }
}
