/*
 * Exercises referral sharing, the auto check-in settings with their beacon regions, the about page
 * with its feedback mail, and QR scanning. It uses the test server of ServerTest and Robolectric
 * shadows. signInWithPasses opens the loyalty landing screen so the consumer's passes are in
 * MainApp as they would be after a real sign-in. regions turns the beacon manager's monitored
 * regions into their unique ids so tests can compare them with plain lists. Each test sets up any
 * device feature it needs, such as Bluetooth LE or a camera, before the screen that checks for it.
 */
package com.selbetia.passconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.Region;
import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.ServerTest;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumerLoginRequest;
import com.selbetia.passconnect.api.domainobjects.PMReferralInfo;
import com.selbetia.passconnect.services.BeaconService;
import com.selbetia.passconnect.utils.BarcodeHelper;
import com.tsc.passconnect.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Jobs 32-35: refer a friend, check-in settings, about and feedback, scanning a QR code. */
public class MoreTest extends ServerTest {

    /** Signs in and lets the landing page load the passes, as after a sign-in. */
    private static void signInWithPasses() throws InterruptedException {
        signIn();
        launch(LoyaltyActivity.class, null);
        // The landing screen loads the passes in the background. Polling until MainApp holds them
        // keeps later screens from seeing null.
        waitFor(() -> MainApp.getInstance().getConsumerPasses() != null);
    }

    @Test
    public void referShowsCountsAndSharesTheLinkCachedUntilLogOut() throws Exception {
        signInWithPasses();
        ReferActivity refer = launch(ReferActivity.class, null);
        TextView accepted = refer.findViewById(R.id.text_accepted_invites);
        // Counts read as accepted over allowed, so a fresh referrer shows "0/5".
        waitFor(() -> "0/5".equals(accepted.getText().toString()));
        assertEquals(View.GONE, refer.findViewById(R.id.layout_active_invites).getVisibility());
        refer.findViewById(R.id.btn_refer_a_friend).performClick();
        // The first share fetches the link from the server, so the test waits for a started
        // activity. That activity is a chooser that wraps the real share intent in EXTRA_INTENT,
        // and its EXTRA_TEXT carries the link.
        waitFor(() -> shadowOf(refer).peekNextStartedActivity() != null);
        String link = ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link.startsWith("https://bit.ly/r"));
        // The second share takes the cached link at once
        refer.findViewById(R.id.btn_refer_a_friend).performClick();
        assertEquals(link, ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // The link is kept in the default preferences under "refer_links". logOut removes the key,
        // so a null default comes back.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(refer);
        assertTrue(preferences.getString("refer_links", "").contains(link));
        MainApp.getInstance().logOut();
        assertNull(preferences.getString("refer_links", null));
        // A friend scans the shared link: the wallet adds the pass, and the referrer counts a join
        String friend = SignInTest.newConsumer();
        // A brand-new consumer is logged in through the API. WalletTest.click then resolves the
        // shared link to an intent aimed at WalletListActivity, which adds the pass.
        call(l -> PassMarketConsumerAPI.logIn(PMConsumerLoginRequest.createWithPrimaryPhone(friend, "secret1"), l));
        Intent scanned = WalletTest.click(link);
        assertEquals(WalletListActivity.class.getName(), scanned.getComponent().getClassName());
        ListView wallet = launch(WalletListActivity.class, scanned).findViewById(R.id.list_passes);
        waitFor(() -> wallet.getCount() == 1);
        // Signing back in as the referrer lets the test read the referral info for the referrer's
        // pass and find one join.
        signIn();
        PMReferralInfo info = (PMReferralInfo) call(l -> PassMarketConsumerAPI.getReferralInfo(refer.pass.getPassId(), l));
        assertEquals(Integer.valueOf(1), info.getReferralJoinCount());
    }

    @Test
    public void checkInSwitchesRegisterAndRemoveTheStoreBeacon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Bluetooth LE feature and an enabled adapter are set first so that sign-in starts
        // BeaconService.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        signInWithPasses();
        Intent beaconIntent;
        // Drains started services until it reaches the BeaconService intent. That intent is then
        // run through buildService so the regions are registered before the check.
        do {
            beaconIntent = shadowOf(app).getNextStartedService();
        } while (!BeaconService.class.getName().equals(beaconIntent.getComponent().getClassName()));
        Robolectric.buildService(BeaconService.class, beaconIntent).create().startCommand(0, 1);
        IBeaconManager beacons = IBeaconManager.getInstanceForApplication(app);
        assertEquals(List.of("acct-1"), regions(beacons));

        CheckInSettingsActivity settings = launch(CheckInSettingsActivity.class, null);
        ListView list = settings.findViewById(R.id.list);
        // populateItems lays out the rows, so getChildAt(0) returns the first store's row.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("Bean There Coffee", ((TextView) row.findViewById(R.id.text_label)).getText().toString());
        SwitchCompat store = row.findViewById(R.id.switch_enable_auto_check_in);
        // The store's switch removes its region and adds it back at once.
        store.setChecked(false);
        assertEquals(List.of(), regions(beacons));
        store.setChecked(true);
        assertEquals(List.of("acct-1"), regions(beacons));
        SwitchCompat global = settings.findViewById(R.id.switch_enable_auto_check_in);
        // The global switch drops every region and clears the list's adapter. Turning it back on
        // restores the store's region.
        global.setChecked(false);
        assertEquals(List.of(), regions(beacons));
        assertNull(list.getAdapter());
        global.setChecked(true);
        assertEquals(List.of("acct-1"), regions(beacons));
    }

    private static List<String> regions(IBeaconManager beacons) {
        List<String> ids = new ArrayList<>();
        // Ids come in the order getMonitoredRegions yields them. No regions gives an empty list.
        for (Region region : beacons.getMonitoredRegions()) {
            ids.add(region.getUniqueId());
        }
        return ids;
    }

    @Test
    public void aboutShowsTextAndSendsFeedbackWithVersionAndConsumerId() {
        // The consumer id is written straight to preferences because this test does not sign in.
        // commit writes it before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("consumer_id", "consumer-1").commit();
        AboutActivity about = launch(AboutActivity.class, null);
        // The about text is loaded into the WebView as data, and the shadow keeps the last data
        // loaded.
        assertTrue(shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadData().data.contains("PassConnect Rewards"));
        about.findViewById(R.id.btn_send_feedback).performClick();
        Intent email = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // With SENDTO, the address is the scheme-specific part of the mailto data.
        assertEquals("feedback@example.com", email.getData().getSchemeSpecificPart());
        String subject = email.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject must carry two version strings, each any non-empty text after "v", followed
        // by the consumer id.
        assertTrue(subject, subject.matches("PassConnect Rewards Feedback \\(Android, v.+, v.+, consumer-1\\)"));
    }

    @Test
    public void scanReturnsTheQrTextAfterRetryingTheCamera() {
        ScanActivity scan = launch(ScanActivity.class, null);
        // Robolectric reports no camera by default, so the scanner opens with an error dialog.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button gives up: after idling runs the posted work, the activity is
        // finishing with RESULT_CANCELED.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());

        ScanActivity again = launch(ScanActivity.class, null);
        // The camera feature is turned on only after the second launch. The error shows again, and
        // the positive retry then finds a camera and keeps the activity open.
        shadowOf(again.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(again.isFinishing());
        String text = server.getOrigin() + "/bt-pastry";
        // A QR bitmap of the text is fed to decodeFrame, which returns true on a read. The
        // activity then finishes with RESULT_OK and the text under "scan_result".
        assertTrue(again.scannerView.decodeFrame(BarcodeHelper.createBarcodeBitmap(BarcodeFormat.QR_CODE, text, "UTF-8", 300, 300, 2)));
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(text, shadowOf(again).getResultIntent().getStringExtra("scan_result"));
    }
}
