/*
 * Robolectric tests that drive the app's background work: relevant-date alarms, pass geofences and
 * beacons, pass update retries, store geofences, beacon check-ins, push registration retries and
 * push messages. Each test signs in (or not), triggers a system event through alarms, geofence
 * transitions, beacon sightings or GCM pushes, then checks the notifications posted, the intents
 * they open and the app's state. The helpers start services the way the system would, find a
 * posted notification by tag and id, read the intent behind it, and poll until a geofence is
 * registered. signIn, waitFor, launch and server come from ServerTest.
 */
package com.selbetia.passconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.receivers.RelevantDateBroadcastReceiver;
import com.selbetia.passconnect.receivers.UpdatePassRetryBroadcastReceiver;
import com.selbetia.passconnect.services.BeaconService;
import com.selbetia.passconnect.services.GcmIntentService;
import com.selbetia.passconnect.services.GeofenceIntentService;
import com.selbetia.passconnect.ui.AboutActivity;
import com.selbetia.passconnect.ui.AccountDetailsActivity;
import com.selbetia.passconnect.ui.WalletListActivity;
import com.selbetia.passconnect.ui.WalletTest;
import com.selbetia.passconnect.utils.IntentHelper;
import com.tsc.passconnect.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Jobs 37-41: pass relevance, pass updates, store geofences, beacon check-in and push. */
public class BackgroundTest extends ServerTest {

    /**
     * Beacon id tied to pass-101 in the pass geofence test: seeing it posts that pass's
     * notification with id 3, and losing it cancels that notification.
     */
    private static final String BEAN_THERE_BEACON = "2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6";

    private MainApp app;

    /**
     * Runs before every test, so code that checks for BLE support and an enabled adapter finds
     * both.
     */
    @Before
    public void bluetoothOn() {
        app = MainApp.getInstance();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Creates and starts the latest service of that class the app asked for, as the system does. */
    private <T extends Service> T runService(Class<T> serviceClass) {
        // Idling first lets pending main-thread work make its startService calls before the
        // started list is read.
        ShadowLooper.idleMainLooper();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Walks backwards so the latest intent for the class wins; if GeofenceIntentService was
        // started twice, the second intent is used. create then startCommand(0, 1) follow the
        // system's lifecycle order, and get returns the running instance.
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).getComponent().getClassName().equals(serviceClass.getName())) {
                return Robolectric.buildService(serviceClass, started.get(i)).create().startCommand(0, 1).get();
            }
        }
        // A service that was never started fails the test here rather than returning null.
        throw new AssertionError("not started: " + serviceClass);
    }

    private Notification notification(String tag, int id) {
        // Returns null when no notification with that tag and id is showing, which the assertNull
        // checks rely on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(tag, id);
    }

    private static Intent opens(Notification notification) {
        // The intent the notification's PendingIntent would send when tapped.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private String geofence(String prefix) throws Exception {
        // A one-element array lets the lambda hand its result out. If several request ids match
        // the prefix, the last one seen is kept.
        String[] id = new String[1];
        waitFor(() -> {
            for (Geofence geofence : LocationServices.GeofencingApi.getGeofences()) {
                if (geofence.getRequestId().startsWith(prefix)) id[0] = geofence.getRequestId();
            }
            return id[0] != null;
        });
        return id[0];
    }

    /** Runs an intent service on the next intent it was started with, until it has handled it. */
    private void handle(Class<? extends Service> serviceClass) throws Exception {
        Service service = runService(serviceClass);
        // The service counts as having handled the intent once it has stopped itself.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Play services reports the transition; the geofence service handles it. */
    private void fire(String geofenceId, int transition) throws Exception {
        // The transition must be delivered before the service runs, so that the service has an
        // intent to handle.
        assertTrue(LocationServices.GeofencingApi.fire(app, geofenceId, transition));
        handle(GeofenceIntentService.class);
    }

    /** Runs the main looper with the clock moving a second a step until the condition holds. */
    private static void advanceUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 300 steps. Each step moves the main looper clock one second and sleeps 20 ms so
        // background threads can progress, which allows up to 300 simulated seconds in about 6
        // real seconds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        // Fails if the condition still does not hold after the last step.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void relevantDateAlarmsShowPassNotificationButNotForUnknownPass() throws Exception {
        signIn();
        Pass pass = WalletTest.addToWallet(PassMarketConsumerAPI.getServer().getSiteUrl() + "/template/tpl-coupon-2.pkpass");
        List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Two alarms are scheduled for the pass. The earlier one fires 7,200,000 ms, which is two
        // hours, before the relevant date.
        assertEquals(2, alarms.size());
        assertEquals(pass.getRelevantDate().getTime() - 7200000, Math.min(alarms.get(0).getTriggerAtMs(), alarms.get(1).getTriggerAtMs()));
        assertEquals(RelevantDateBroadcastReceiver.class.getName(), shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());

        alarms.get(0).operation.send();
        ShadowLooper.idleMainLooper();
        // Relevant-date notifications are tagged passTypeIdentifier-serialNumber and use id 1.
        String tag = pass.getPassTypeIdentifier() + "-" + pass.getSerialNumber();
        Intent wallet = opens(notification(tag, 1));
        assertEquals(WalletListActivity.class.getName(), wallet.getComponent().getClassName());
        ListView list = launch(WalletListActivity.class, wallet).findViewById(R.id.list_passes);
        // The wallet opened from the notification must have the pass's row checked.
        assertEquals(pass.getSerialNumber(), ((Pass) list.getItemAtPosition(list.getCheckedItemPosition())).getSerialNumber());

        app.getSystemService(NotificationManager.class).cancelAll();
        // Sorting paths in reverse order deletes children before their parent, for example
        // key/pass.json before key, so the whole pass directory goes. The second alarm then refers
        // to a pass the app no longer has.
        Files.walk(new File(Pass.getPassesDirectory(app), pass.getKey()).toPath()).map(p -> p.toFile()).sorted((a, b) -> b.getPath().compareTo(a.getPath())).forEach(File::delete);
        alarms.get(1).operation.send();
        ShadowLooper.idleMainLooper();
        assertNull(notification(tag, 1));
    }

    @Test
    public void passGeofenceAndBeaconShowAndCancelPassNotification() throws Exception {
        signIn();
        Pass pass = WalletTest.addToWallet(IntentHelper.getPassUri("pass-101"));
        // In this test the geofence notification uses id 2 and the beacon notification uses id 3,
        // both under the same tag.
        String tag = pass.getPassTypeIdentifier() + "-pass-101";
        String fence = geofence(pass.getPassTypeIdentifier() + ";pass-101;");
        fire(fence, Geofence.GEOFENCE_TRANSITION_ENTER);
        assertEquals("pass-101", opens(notification(tag, 2)).getStringExtra("pass_serialnumber"));
        fire(fence, Geofence.GEOFENCE_TRANSITION_EXIT);
        assertNull(notification(tag, 2));

        // The beacon service must be running before sightings are reported.
        runService(BeaconService.class);
        IBeaconManager beacons = IBeaconManager.getInstanceForApplication(app);
        beacons.beaconSeen(BEAN_THERE_BEACON, 1, 1);
        assertEquals("pass-101", opens(notification(tag, 3)).getStringExtra("pass_serialnumber"));
        beacons.beaconLost(BEAN_THERE_BEACON, 1, 1);
        assertNull(notification(tag, 3));
    }

    @Test
    public void failedUpdateRetriesFromAlarmAndUpdatedPassKeepsItsGeofence() throws Exception {
        signIn();
        Pass pass = WalletTest.addToWallet(IntentHelper.getPassUri("pass-101"));
        String fence = geofence(pass.getPassTypeIdentifier() + ";pass-101;");
        File json = new File(new File(Pass.getPassesDirectory(app), pass.getKey()), "pass.json");
        String good = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
        // The stored authenticationToken is replaced with "wrong" so that the update fails. The
        // retry alarm is then expected to carry the count 2 that was passed to update.
        Files.write(json.toPath(), good.replaceFirst("\"authenticationToken\": *\"[^\"]*\"", "\"authenticationToken\":\"wrong\"").getBytes(StandardCharsets.UTF_8));
        Pass.find(app, "pass-101", pass.getPassTypeIdentifier()).update(true, 2);

        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        waitFor(() -> shadowOf(alarmManager).peekNextScheduledAlarm() != null);
        Intent retry = shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(UpdatePassRetryBroadcastReceiver.class.getName(), retry.getComponent().getClassName());
        assertEquals(2, retry.getIntExtra("retry_count", 0));

        // The good file is restored before the alarm fires, so the retried update succeeds.
        Files.write(json.toPath(), good.getBytes(StandardCharsets.UTF_8));
        shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
        // Update notifications use a different tag, passTypeIdentifier-key-description, and id 0.
        String tag = pass.getPassTypeIdentifier() + "-" + pass.getKey() + "-" + pass.getDescription();
        waitFor(() -> notification(tag, 0) != null);
        assertEquals("pass-101", opens(notification(tag, 0)).getStringExtra("pass_serialnumber"));
        // The pass keeps the same geofence request id after the update.
        assertTrue(LocationServices.GeofencingApi.getGeofences().stream().anyMatch(g -> g.getRequestId().equals(fence)));
    }

    @Test
    public void favoriteStoreGeofenceOpensDetailsUntilNoLongerFavoriteOrSignedOut() throws Exception {
        signIn();
        Robolectric.buildActivity(AboutActivity.class).setup();
        String fence = geofence("geoFence;tpl-loyalty-1;");
        // Waits for the accounts to load before entering the fence, so that the notification can
        // carry account acct-1.
        waitFor(() -> !app.getAccounts().isEmpty());
        fire(fence, Geofence.GEOFENCE_TRANSITION_ENTER);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Intent details = opens(shadowOf(manager).getAllNotifications().get(0));
        assertEquals(AccountDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("acct-1", ((PMAccount) details.getParcelableExtra("account")).getAccountId());

        // Signed out, nothing shows.
        manager.cancelAll();
        PassMarketConsumerAPI.logOut();
        fire(fence, Geofence.GEOFENCE_TRANSITION_ENTER);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // Unfavorited, the store's geofence is dropped when it next fires.
        signIn();
        // Removing the geofences of the first account stands for unfavoriting it. Entering the
        // fence afterwards must drop it and post nothing.
        app.removeAccountGeofences(app.getAccounts().get(0));
        fire(fence, Geofence.GEOFENCE_TRANSITION_ENTER);
        assertTrue(LocationServices.GeofencingApi.getGeofences().stream().noneMatch(g -> g.getRequestId().equals(fence)));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void storeWithoutRelevantLocationsGetsItsGeofenceOnceLocationIsOn() throws Exception {
        Robolectric.buildActivity(AboutActivity.class).setup();
        // Gson fills the account's fields by name, which gives a store with a location, a default
        // beacon message and no templates.
        PMAccount store = new Gson().fromJson("{mAccountId: 'acct-9', mLatitude: 37.78, mLongitude: -122.41, mDefaultBeaconMessage: 'Hello', mTemplates: []}", PMAccount.class);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // With location off, adding the geofence fails and nothing is registered.
        shadowOf(locationManager).setLocationEnabled(false);
        app.updateAccountGeofences(new PMAccount[] {store});
        ShadowLooper.idleMainLooper();
        assertTrue(LocationServices.GeofencingApi.getGeofences().isEmpty());

        // The failed add is not taken as registered: the next registration sends it again.
        shadowOf(locationManager).setLocationEnabled(true);
        // A later registration with location on adds the fence that failed earlier, under the id
        // "geoFence;acct-9;".
        app.registerAccountGeofence(store);
        geofence("geoFence;acct-9;");

        // Unfavorited before the favorite accounts have loaded.
        app.removeAccountGeofences(store);
        // Removing a store before the favorite accounts have loaded leaves an empty favorites
        // array rather than null.
        assertEquals(0, app.getFavorites().length);
    }

    @Test
    public void storeBeaconChecksInAtMostOnceInTwoHours() throws Exception {
        signIn();
        Robolectric.buildActivity(AboutActivity.class).setup();
        waitFor(() -> app.isStarted());
        runService(BeaconService.class);
        IBeaconManager beacons = IBeaconManager.getInstanceForApplication(app);
        beacons.beaconSeen("acct-1", 1, 1);
        waitFor(() -> server.getCheckIns().size() == 1);
        // The server records each check-in as the consumer id and the account id.
        assertEquals("consumer-1 acct-1", server.getCheckIns().get(0));
        // The preference key is the prefix plus the account id. It holds the time of the last
        // check-in.
        String key = "last_check_in_timestampacct-1";
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).contains(key));

        beacons.beaconLost("acct-1", 1, 1);
        beacons.beaconSeen("acct-1", 1, 1);
        // A second sighting right after the first is given time to act; it must not check in
        // again.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(1, server.getCheckIns().size());

        long seen = PreferenceManager.getDefaultSharedPreferences(app).getLong(key, 0);
        // The stored time is moved back by 7,200,000 ms, two hours, so the next sighting is
        // outside the window and checks in again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(key, seen - 7200000).commit();
        beacons.beaconLost("acct-1", 1, 1);
        beacons.beaconSeen("acct-1", 1, 1);
        waitFor(() -> server.getCheckIns().size() == 2);
    }

    @Test
    public void pushRegistrationRetriesWithGrowingDelay() throws Exception {
        waitFor(() -> app.getGcmRegistrationId() != null); // registered with GCM at the start
        signIn();
        // With the tokens expired, the server refuses the push registration, which starts the
        // retries.
        server.expireTokens();
        app.registerGcm();
        advanceUntil(() -> app.retryDelayMs == 20000); // refused, retried after 5 s and again after 10 s
        // the attempt after 10 s is refused too, before the sign-in: the next is due in 20 s
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 10000);
        signIn();
        advanceUntil(() -> app.retryDelayMs == 40000); // after 20 s more: accepted, so no more retries
        advanceUntil(() -> server.getPushRegistration(PassMarketConsumerAPI.getDeviceId().toString()) != null);
        // Another simulated minute would cover a 40 s retry, so an unchanged delay shows that none
        // was scheduled.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(40000, app.retryDelayMs);
    }

    private void push(String message) throws Exception {
        Bundle data = new Bundle();
        data.putString("messageId", "3");
        // A null message leaves the message key out of the bundle completely.
        if (message != null) data.putString("message", message);
        GoogleCloudMessaging.push(app, "123456789012", data);
        // The push is only delivered; the GCM service then has to handle it before any
        // notification exists.
        handle(GcmIntentService.class);
    }

    @Test
    public void pushShowsMessageWithActionsAndRefreshes() throws Exception {
        signIn();
        push("Double points today");
        // The message notification is tagged "loyalty" and has id 3, the same number as the
        // messageId sent.
        Notification shown = notification("loyalty", 3);
        assertEquals("Double points today", shown.extras.getString(Notification.EXTRA_TEXT));
        // The two actions are mark-as-read and delete, in that order.
        assertEquals(2, shown.actions.length);
        assertEquals("com.tsc.passconnect.MESSAGE_MARK_READ", shadowOf(shown.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("com.tsc.passconnect.MESSAGE_DELETE", shadowOf(shown.actions[1].actionIntent).getSavedIntent().getAction());
        // Handling the push also reloads the consumer's passes and messages.
        waitFor(() -> app.getConsumerPasses() != null && app.getMessages() != null);
    }

    @Test
    public void pushWithoutTextShowsNothing() throws Exception {
        signIn();
        push(null);
        waitFor(() -> app.getMessages() != null);
        // Messages still reload, but a push without text posts no notification.
        assertFalse(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size() > 0);
    }
}
