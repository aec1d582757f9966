/*
 * Holds app-wide state and startup wiring for a pass wallet app: onCreate sets up crash reporting,
 * analytics, the pass market API, image loading, push registration and a location client. Passes,
 * favorite account ids and messages are cached in fields and handed to registered listeners
 * whenever a setter replaces them, with null meaning unavailable. Geofences for passes and
 * accounts are built into a queue and sent to the location service by updateGeofences once the
 * client is connected, while the ids already sent are kept in a stored string list under
 * "geoFence". Push registration runs in background tasks and retries with a doubling delay when it
 * fails.
 */
package com.selbetia.passconnect;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.api.domainobjects.PMConsumerMessage;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplateRelevantLocation;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.domainobjects.PassBeacon;
import com.selbetia.passconnect.domainobjects.PassLocation;
import com.selbetia.passconnect.domainobjects.WebServiceRequest;
import com.selbetia.passconnect.domainobjects.WebServiceResponse;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.receivers.RelevantDateBroadcastReceiver;
import com.selbetia.passconnect.services.BeaconService;
import com.selbetia.passconnect.services.GeofenceIntentService;
import com.selbetia.passconnect.utils.NotificationHelper;
import com.selbetia.passconnect.utils.PrefHelper;
import com.selbetia.passconnect.utils.SilentConnectionListener;
import com.selbetia.passconnect.webservices.WebServices;
import com.selbetia.toolkit.utils.iM3Logger;
import com.selbetia.toolkit.utils.iM3VersionHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.tsc.passconnect.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Application subclass whose single instance is reachable through getInstance once onCreate has
 * run; before that getInstance returns null.
 */
public class MainApp extends Application {

    private static MainApp instance;

    /**
     * Built and connected in initGoogleApiClient; every geofence call checks isConnected first and
     * otherwise keeps its work queued or skips it.
     */
    GoogleApiClient googleApiClient;
    /**
     * Wait before the next push registration attempt; GcmRetryRunnable doubles it before each
     * retry, so waits run 5000, 10000, 20000 ms and so on, and nothing in this class lowers it
     * again.
     */
    long retryDelayMs = 5000;
    /**
     * Set by startBeaconService; until then registerPassRelevance and onConnected leave pass
     * geofences in the queue. Volatile so a write on one thread is seen by reads on another.
     */
    volatile boolean started = false;
    /**
     * Callers waiting for the location client; onConnected calls each one and then empties the
     * list.
     */
    List<OnLocationClientAvailableListener> locationClientListeners = new ArrayList<>();

    /**
     * Last loaded passes, or null before loading and after logOut; updateConsumerPass may write
     * straight into this same array.
     */
    private PMConsumerPass[] consumerPasses;
    /**
     * Account ids in the order the favorite accounts were loaded, or null after logOut.
     */
    private String[] favorites;
    private PMConsumerMessage[] messages;
    /**
     * Geofences built but not yet sent; updateGeofences drops those whose ids are already stored
     * and clears the rest once the add request is issued.
     */
    private List<Geofence> geofences = new ArrayList<>();
    /**
     * Accounts from the last favorites load; updateAccountGeofences compares incoming accounts
     * against this list to decide which are new.
     */
    private List<PMAccount> accounts = new ArrayList<>();
    /**
     * Each listener list is called on every matching setter call, so owners must remove their
     * listeners; the lists hold them until then.
     */
    private List<OnConsumerPassesLoadedListener> consumerPassesListeners = new ArrayList<>();
    private List<OnFavoritesLoadedListener> favoritesListeners = new ArrayList<>();
    private List<OnMessagesLoadedListener> messagesListeners = new ArrayList<>();

    public static MainApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so getInstance works for anything started by the remaining steps.
        instance = this;

        iM3Logger.setEnabled(false);

        initCrashReporting();

        FacebookSdk.sdkInitialize(getApplicationContext());

        GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);

        // Release builds use the production server; other builds use stage and put analytics into
        // dry-run mode so no hits are sent.
        PassMarketConsumerAPI.Server server;
        if (isReleaseBuild()) {
            server = PassMarketConsumerAPI.Server.PRODUCTION;
        } else {
            server = PassMarketConsumerAPI.Server.STAGE;
            GoogleAnalytics.getInstance(this).setDryRun(true);
        }
        PassMarketConsumerAPI.init(this, server, getString(R.string.passmarket_api_key), getString(R.string.passmarket_api_secret_key));
        // The device id is written only when none is stored, so later launches keep the first
        // value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (TextUtils.isEmpty(prefs.getString("device_id", null))) {
            prefs.edit().putString("device_id", PassMarketConsumerAPI.getDeviceId().toString()).apply();
        }

        // Registration runs only when a sender id is configured and no id is stored for the
        // current version code, so an app update triggers a fresh registration.
        if (!TextUtils.isEmpty(getString(R.string.gcm_sender_id)) && getGcmRegistrationId() == null) {
            registerGcm();
        }

        initImageLoader();
        // Connecting is asynchronous; onConnected in GoogleApiConnectionCallbacks sends queued
        // geofences and serves waiting listeners.
        initGoogleApiClient();
    }

    public boolean isDebugBuild() {
        return "debug".equals("release");
    }

    public boolean isReleaseBuild() {
        return "release".equals("release");
    }

    /**
     * Crash reporting starts unless isDebugBuild returns true, and the version name gets a "-dev"
     * suffix whenever isReleaseBuild returns false.
     */
    private void initCrashReporting() {
        if (!isDebugBuild()) {
            CrittercismConfig config = new CrittercismConfig();
            if (!isReleaseBuild()) {
                config.setCustomVersionName(iM3VersionHelper.getVersionName(this) + "-dev");
            }
            Crittercism.initialize(getApplicationContext(), getString(R.string.crittercism_app_id), config);
        }
    }

    /**
     * A failed connection is only logged by the listener below.
     */
    private void initGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiConnectionCallbacks(this))
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        iM3Logger.debug("GMS connection failed");
                    }
                }).build();
        googleApiClient.connect();
    }

    /**
     * Images are cached in memory and on disk and fade in over 300 ms when they come from network
     * or disk but not from memory; the memory cache may take half of the memory available to the
     * app.
     */
    private void initImageLoader() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(300, true, true, false))
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCacheSizePercentage(50)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Returns the stored id only when it was saved with the current version code; a missing
     * version (-1) or an older one gives null, e.g. stored version 12 with the app at 13 yields
     * null and forces a new registration.
     */
    public String getGcmRegistrationId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        iM3Logger.debug("Current GCM registration ID: " + prefs.getString("gcm_reg_id", null));
        int registeredVersion = prefs.getInt("gcm_registration_id_app_version", -1);
        return registeredVersion == iM3VersionHelper.getVersionCode(this)
                ? prefs.getString("gcm_reg_id", null)
                : null;
    }

    /**
     * Returns true only for SUCCESS. When the problem is one the user can resolve, a local
     * notification carries the resolution intent; onConnected later cancels a local notification.
     */
    private boolean checkPlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                NotificationHelper.showLocalNotification(this, getString(R.string.app_name_full), GooglePlayServicesUtil.getErrorString(status),
                        GooglePlayServicesUtil.getErrorPendingIntent(status, this, 1));
            }
            return false;
        }
        return true;
    }

    /**
     * Does nothing without a sender id; without Play services the attempt is rescheduled after
     * retryDelayMs instead of starting the task.
     */
    public void registerGcm() {
        if (!TextUtils.isEmpty(getString(R.string.gcm_sender_id))) {
            if (!checkPlayServices()) {
                scheduleGcmRetry();
                return;
            }

            new GcmRegistrationTask(this).execute();
        }
    }

    /**
     * new Handler() needs a Looper on the calling thread; onPostExecute supplies the main thread
     * when the task reschedules.
     */
    final void scheduleGcmRetry() {
        new Handler().postDelayed(new GcmRetryRunnable(this), retryDelayMs);
    }

    /**
     * Runs only with a sender id configured, and the task makes a single attempt with no retry.
     */
    public void unregisterGcm() {
        if (!TextUtils.isEmpty(getString(R.string.gcm_sender_id))) {
            new GcmUnregistrationTask(this).execute();
        }
    }

    /**
     * Sets started, sends queued geofences, then on API 18+ devices with Bluetooth LE registers
     * beacons for each account kept under a profile_pass_beacon_name key and starts BeaconService.
     * The service starts even when automatic check-in is off; only the beacon registration is
     * skipped then.
     */
    public void startBeaconService() {
        started = true;
        updateGeofences();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (iM3VersionHelper.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2) && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (prefs.getBoolean("automatic_check_in_enabled", true)) {
                // Keys are "profile_pass_beacon_name" plus an account id:
                // "profile_pass_beacon_name42" gives id "42", reads the toggle
                // "automatic_check_in_store_enabled42", which defaults to enabled, and passes the
                // stored account name.
                for (String key : prefs.getAll().keySet()) {
                    if (key.startsWith("profile_pass_beacon_name")) {
                        String accountId = key.replace("profile_pass_beacon_name", "");
                        String accountName = prefs.getString(key, "");
                        if (prefs.getBoolean("automatic_check_in_store_enabled" + accountId, true)) {
                            BeaconService.registerBeacon(this, accountId, accountName);
                        }
                    }
                }
            }
            startService(new Intent(this, BeaconService.class));
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * The agency id follows the server chosen in onCreate; FavoriteAccountsListener handles the
     * loaded accounts.
     */
    public void loadFavoriteAccounts() {
        PassMarketConsumerAPI.getFavoriteAccounts(PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION ? getString(R.string.agency_id_production) : getString(R.string.agency_id_stage), new FavoriteAccountsListener(this)).start();
    }

    /**
     * Only passes with relevance info register anything: alarms for a future relevant date, a
     * geofence per location and, on Bluetooth LE devices, its beacons.
     */
    public void registerPassRelevance(Pass pass) {
        if (pass.hasRelevanceInfo()) {
            iM3Logger.debug("Registering relevance info for " + pass.getSerialNumber());

            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

            Date relevantDate = pass.getRelevantDate();
            // Past dates are skipped; a date equal to the current time still schedules alarms.
            if(relevantDate != null && relevantDate.getTime() >= new Date().getTime()) {

                iM3Logger.debug("Relevant date: " + relevantDate);

                Intent relevantDateBroadcastData = new Intent(this, RelevantDateBroadcastReceiver.class);
                // Appending the current time makes the action, and so the PendingIntent, distinct
                // per call, so a later pass does not replace the alarms of an earlier one.
                relevantDateBroadcastData.setAction(RelevantDateBroadcastReceiver.actionName + new Date().getTime());
                relevantDateBroadcastData.putExtra("pass_type_identifier", pass.getPassTypeIdentifier());
                relevantDateBroadcastData.putExtra("pass_serialnumber", pass.getSerialNumber());
                relevantDateBroadcastData.putExtra("pass_relevance_time", relevantDate.getTime());
                // Two alarms share the intent but use request codes 0 and 1 so both exist: one at
                // the relevant time and one 7200000 ms, two hours, earlier.
                alarmManager.set(AlarmManager.RTC_WAKEUP, relevantDate.getTime(), PendingIntent.getBroadcast(this, 0, relevantDateBroadcastData, 0));
                alarmManager.set(AlarmManager.RTC_WAKEUP, relevantDate.getTime()-7200000, PendingIntent.getBroadcast(this, 1, relevantDateBroadcastData, 0));

            }

            // Radius in metres: 1000 for boarding passes and event tickets, 100 for every other
            // pass type.
            int radius = pass.isBoardingPass() || pass.isEventTicket()
                    ? 1000
                    : 100;
            for (PassLocation location : pass.getLocations()) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                String passType = pass.getPassTypeIdentifier();
                String serialNumber = pass.getSerialNumber();
                // removePassGeofences builds ids the same way from the same pass fields, which is
                // how it finds these geofences to remove.
                String geofenceId = buildGeofenceId( passType, latitude + "," + longitude, serialNumber);

                // Pass geofences report both enter and exit, while account geofences report only
                // entry; an expiration of -1 means they never expire.
                Geofence geofence = new Geofence.Builder()
                        .setCircularRegion(latitude, longitude, radius)
                        .setRequestId(geofenceId)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setExpirationDuration(-1L)
                        .build();
                geofences.add(geofence);

                // Before startBeaconService the geofences wait in the queue; afterwards each
                // location triggers a send straight away.
                if (started) {
                    updateGeofences();
                }
            }

            // Same API level and Bluetooth LE check as startBeaconService, so beacons are added
            // only where the service can run.
            if (iM3VersionHelper.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2) && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                for (PassBeacon beacon : pass.getBeacons()) {
                    BeaconService.addPassBeacon(this, beacon.getProximityUuid(), beacon.getMajor(), beacon.getMinor(), pass);
                }
            }
        }
    }

    /**
     * Uses the account's relevant locations when it has any, otherwise its own position, both at a
     * 100 m radius, and sends the queue at once when connected.
     */
    public void registerAccountGeofence(PMAccount account) {
        if(account.getRelevantLocations() != null && account.getRelevantLocations().length > 0) {
            addRelevantLocationGeofences(account.getRelevantLocations(), 100);
        } else {
            addDefaultLocationGeofence(100, account);
        }
        updateGeofences();
    }

    /**
     * Adds one entry-only geofence per location, keyed by its pass template id so
     * removeAccountGeofences can match it through the account's templates.
     */
    private void addRelevantLocationGeofences(PMSearchPassTemplateRelevantLocation[] locations, int radius) {

        for (PMSearchPassTemplateRelevantLocation location : locations) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            String passTemplateId = location.getPassTemplateId();
            String geofenceId = buildGeofenceId("geoFence", latitude + "," + longitude, passTemplateId);

            Geofence geofence = new Geofence.Builder()
                    .setCircularRegion(latitude, longitude, radius)
                    .setRequestId(geofenceId)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .setExpirationDuration(-1L)
                    .build();
            geofences.add(geofence);
        }
    }

    /**
     * Accounts whose id is already in accounts get nothing, so loading the same favorites again
     * adds no geofences; this depends on running before setAccounts replaces the list.
     */
    public void updateAccountGeofences(PMAccount[] accounts) {
        for (PMAccount account : accounts) {
            // accountKnown is set to true when the id is already in accounts. Only accounts not
            // yet stored get geofences.
            boolean accountKnown = false;
            for(PMAccount storedAccount : this.accounts) {
                if (storedAccount.getAccountId().compareTo(account.getAccountId()) == 0) accountKnown = true;
            }
            if(!accountKnown) {
                if(account.getRelevantLocations() == null || account.getRelevantLocations().length == 0) {
                    addDefaultLocationGeofence(100, account);
                } else {
                    addRelevantLocationGeofences(account.getRelevantLocations(), 100);
                }
            }
        }
        updateGeofences();
    }

    /**
     * Adds nothing when the account has no default beacon message, so such an account without
     * relevant locations gets no geofence.
     */
    private void addDefaultLocationGeofence(int radius, PMAccount account) {
        String defaultMessage = account.getDefaultBeaconMessage();
        if (defaultMessage != null && defaultMessage.length() > 0) {
            double latitude = account.getLatitude();
            double longitude = account.getLongitude();
            String accountId = account.getAccountId();
            String geofenceId = buildGeofenceId("geoFence", latitude + "," + longitude, accountId);

            Geofence geofence = new Geofence.Builder()
                    .setCircularRegion(latitude, longitude, radius)
                    .setRequestId(geofenceId)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .setExpirationDuration(-1L)
                    .build();
            geofences.add(geofence);
        }
    }

    /**
     * Drops the ids from the stored list first, then asks the location service to remove them only
     * when connected and the list is non-empty; while disconnected only the stored list changes.
     */
    public void removeGeofences(List<String> geofenceIds) {
        List<String> currentLoadedGeofences = PrefHelper.getStringList("geoFence", new ArrayList());
        for(String geofenceId : geofenceIds) {
            if(currentLoadedGeofences.contains(geofenceId)) {

                currentLoadedGeofences.remove(geofenceId);
            }
        }

        PrefHelper.putStringList("geoFence", currentLoadedGeofences);

        if(googleApiClient != null && googleApiClient.isConnected() && !geofenceIds.isEmpty()) {
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofenceIds);
        }
    }

    /**
     * Does nothing unless the client is connected, in which case the stored ids stay as they were.
     */
    public synchronized void removePassGeofences(Pass pass) {
        if(googleApiClient != null && googleApiClient.isConnected()) {
            List<String> geofenceIds = new ArrayList<>();
            for (PassLocation location : pass.getLocations()) {
                String geofenceId = buildGeofenceId(pass.getPassTypeIdentifier(), location.getLatitude() + "," + location.getLongitude(), pass.getSerialNumber());
                geofenceIds.add(geofenceId);
            }
            // Through removeGeofences, so the stored ids go too and the pass can add them again
            removeGeofences(geofenceIds);
        }
    }

    /**
     * Edits only the stored id list and the cached favorites and accounts; it makes no call to the
     * location service. An id matches when it was built with the "geoFence" type and one of the
     * account's template ids or its account id.
     */
    public void removeAccountGeofences(PMAccount account) {
        List<String> currentLoadedGeofences = new ArrayList<>();
        currentLoadedGeofences.addAll(PrefHelper.getStringList("geoFence", new ArrayList()));
        for(Iterator<String> it = currentLoadedGeofences.iterator (); it.hasNext (); )
        {
            String geofence = it.next();
            for (PMSearchPassTemplate template : account.getTemplates()) {
                if(geofence.matches("geoFence" + ";" + template.getPassTemplateId() + ";" + ".*,.*")) {
                    // remove
                    it.remove();
                }
            }
            if(geofence.matches("geoFence" + ";" + account.getAccountId() + ";" + ".*,.*")) {
                // remove
                it.remove();
            }
        }
        PrefHelper.putStringList("geoFence", currentLoadedGeofences);

        // One less than the stored count, and none when no accounts are loaded yet. This assumes
        // the account is present exactly once: with 3 accounts, favorites shrinks to 2.
        int size = Math.max(0, accounts.size()-1);
        String[] newFavorites = new String[size];

        // Works on a copy, so the stored list, which FavoriteAccountsListener sets as a fixed-size
        // Arrays.asList view, is never removed from.
        List<PMAccount> accountsCopy = new ArrayList<>();
        accountsCopy.addAll(accounts);
        int index = 0;
        // Example: accounts A, B, C with B removed gives size 2; A goes to index 0, B leaves the
        // copy, C goes to index 1, so favorites and accounts both become A and C.
        for(Iterator<PMAccount> it = accountsCopy.iterator (); it.hasNext () && 0 < size; )
        {
            PMAccount accountForCopy = it.next ();
            if (accountForCopy.getAccountId().equals(account.getAccountId())) {
                it.remove();
            } else if (index < size) {
                newFavorites[index++] = accountForCopy.getAccountId();
            }
        }
        // With size 0 the loop never runs, so the copy is emptied here instead.
        if(size == 0) accountsCopy.clear();
        setAccounts(accountsCopy);

        // Favorites listeners are notified with the shortened array.
        setFavorites(newFavorites);
    }

    // Shortens the type, or else the identifier, so the id fits in 100 characters.
    private String buildGeofenceId(String type, String latLong, String identifier) {
        // Example: type "geoFence", latLong "1.5,2.5" (7 chars) and a 10-char identifier total 17
        // < 98, so the type may keep 81 chars and stays whole: "geoFence;<id>;1.5,2.5". A 20-char
        // latLong with a 90-char identifier totals 110, so the type becomes empty and the
        // identifier keeps its last 78 chars: 0 + 1 + 78 + 1 + 20 = 100.
        String modifiedType = "";
        String modifiedIdentifier = identifier;
        if(latLong.length() + identifier.length() >= 98) {
            modifiedIdentifier = identifier.substring(Math.max(0, identifier.length() - (98 - latLong.length())), identifier.length());
        } else {
            modifiedType = type.substring(Math.max(0, type.length() - (98 - latLong.length() - identifier.length())), type.length());
        }

        return modifiedType + ";" + modifiedIdentifier + ";" + latLong;
    }

    /**
     * Does nothing while the client is disconnected; the queue is kept for the next call.
     */
    final synchronized void updateGeofences() {
        if(googleApiClient != null && googleApiClient.isConnected()) {
            // Request code 0 with FLAG_UPDATE_CURRENT gives every batch the same PendingIntent to
            // GeofenceIntentService.
            PendingIntent geofencePendingIntent = PendingIntent.getService(this, 0, new Intent(this, GeofenceIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
            List<String> currentLoadedGeofences = PrefHelper.getStringList("geoFence", new ArrayList());
            // Ids already in the stored list are dropped from the queue. New ids are stored before
            // the add result is known; a failed add drops them again, so a later registration
            // sends those geofences once more.
            for(Iterator<Geofence> it = geofences.iterator (); it.hasNext () && geofences.size() > 0; )
            {
                Geofence geofence = it.next ();
                if(currentLoadedGeofences.contains(geofence.getRequestId())) {
                    it.remove();
                } else {
                    currentLoadedGeofences.add(geofence.getRequestId());
                }
            }
            PrefHelper.putStringList("geoFence", currentLoadedGeofences);
            // The initial triggers ask for enter, exit and dwell events at once when the device is
            // already in that state as the geofences are added.
            if(geofences.size() > 0) {
                // Ids are copied before the queue is cleared, so a failed result can still remove
                // them from the stored list.
                final List<String> sentGeofenceIds = new ArrayList<>();
                for (Geofence geofence : geofences) sentGeofenceIds.add(geofence.getRequestId());
                GeofencingRequest geofencingRequest = new GeofencingRequest.Builder().addGeofences(geofences).setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT | GeofencingRequest.INITIAL_TRIGGER_DWELL).build();
                LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencingRequest, geofencePendingIntent).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        iM3Logger.debug("Geofences registered: " + status);
                        if (!status.isSuccess()) removeGeofences(sentGeofenceIds);
                    }
                });
                // Cleared when the request is issued, not when its result arrives.
                geofences.clear();
            }
        }
    }

    /**
     * For a non-null array it saves the first loyalty-type pass as JSON in LOYALTY builds,
     * rebuilds the per-account beacon name keys and calls startBeaconService; every listener then
     * hears the new state.
     */
    public void setConsumerPasses(final PMConsumerPass[] consumerPasses) {
        this.consumerPasses = consumerPasses;
        if (consumerPasses != null && BuildConfig.appType == AppType.LOYALTY) {
            for (PMConsumerPass pass : consumerPasses) {
                if (pass.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("loyalty_pass", new Gson().toJson(pass)).apply();
                    break;
                }
            }
        }
        if (consumerPasses != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            // All old keys are removed so accounts without a pass in the new array lose their
            // beacon entry; a later put for the same key wins within the editor, so accounts still
            // present keep an entry with the new name.
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith("profile_pass_beacon_name"))
                    editor.remove(key);
            }
            for (PMConsumerPass pass : consumerPasses) {
                // One key per account, so when several passes share an account the last pass's
                // account name is stored.
                editor.putString("profile_pass_beacon_name" + pass.getAccountId(), pass.getAccountName());
            }
            editor.apply();
            startBeaconService();
        }
        for (OnConsumerPassesLoadedListener listener : consumerPassesListeners) {
            // A null array tells listeners that passes are unavailable, which is how logOut
            // clears them.
            if (consumerPasses != null) listener.onConsumerPassesLoaded(consumerPasses);
            else listener.onConsumerPassesUnavailable();
        }
    }

    /**
     * Replaces the pass with the same pass id or appends it, then goes through setConsumerPasses
     * so prefs, beacons and listeners update. With 3 passes and a new id the array is copied to
     * length 4 with the pass last; a match is written into the cached array itself.
     */
    public void updateConsumerPass(PMConsumerPass pass) {
        PMConsumerPass[] consumerPasses = this.consumerPasses;
        boolean passUpdated = false;
        if(consumerPasses != null) {
            for (int i=0;i<consumerPasses.length;i++) {
                if (consumerPasses[i].getPassId().equals(pass.getPassId())) {
                    consumerPasses[i] = pass;
                    passUpdated = true;
                    break;
                }
            }
            if(!passUpdated) {
                consumerPasses = Arrays.copyOf(consumerPasses, consumerPasses.length+1);
                consumerPasses[consumerPasses.length-1] = pass;
            }
        } else {
            // No passes loaded yet, so the pass becomes a one-element array.
            consumerPasses = new PMConsumerPass[1];
            consumerPasses[consumerPasses.length-1] = pass;
        }
        setConsumerPasses(consumerPasses);
    }

    public PMConsumerPass[] getConsumerPasses() {
        return consumerPasses;
    }

    /**
     * null makes each listener's onFavoritesUnavailable run.
     */
    public void setFavorites(final String[] favorites) {
        this.favorites = favorites;
        for (OnFavoritesLoadedListener listener : favoritesListeners) {
            if (favorites != null) listener.onFavoritesLoaded(favorites);
            else listener.onFavoritesUnavailable();
        }
    }

    public String[] getFavorites() {
        return favorites;
    }

    /**
     * Keeps the list passed in. FavoriteAccountsListener passes a fixed-size Arrays.asList view.
     */
    public void setAccounts(final List<PMAccount> accounts) {
        this.accounts = accounts;
    }

    public List<PMAccount> getAccounts() {
        return accounts;
    }

    public void setMessages(PMConsumerMessage[] messages) {
        this.messages = messages;
        for (OnMessagesLoadedListener listener : messagesListeners) {
            if (messages != null) listener.onMessagesLoaded(messages);
            else listener.onMessagesUnavailable();
        }
    }

    public PMConsumerMessage[] getMessages() {
        return messages;
    }

    /**
     * Starts push unregistration in a background task, clears the stored consumer id, loyalty pass
     * and refer links, sends null to every listener group, then logs out of the Facebook SDK and
     * the pass market API.
     */
    public void logOut() {
        unregisterGcm();
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("consumer_id").remove("loyalty_pass").remove("refer_links").apply();
        setConsumerPasses(null);
        setFavorites(null);
        setMessages(null);
        LoginManager.getInstance().logOut();
        PassMarketConsumerAPI.logOut();
    }

    /**
     * Called back at once when connected; otherwise queued and called once from onConnected, then
     * dropped.
     */
    public void addLocationClientListener(OnLocationClientAvailableListener listener) {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            listener.onLocationClientAvailable(googleApiClient);
        } else {
            locationClientListeners.add(listener);
        }
    }

    /**
     * Each add method calls the new listener straight away with the current value or the
     * unavailable callback, so it does not wait for the next load.
     */
    public void addConsumerPassesListener(OnConsumerPassesLoadedListener listener) {
        consumerPassesListeners.add(listener);
        if (getConsumerPasses() != null) {
            listener.onConsumerPassesLoaded(getConsumerPasses());
        } else {
            listener.onConsumerPassesUnavailable();
        }
    }

    public void removeConsumerPassesListener(OnConsumerPassesLoadedListener listener) {
        consumerPassesListeners.remove(listener);
    }

    public void addFavoritesListener(OnFavoritesLoadedListener listener) {
        favoritesListeners.add(listener);
        if (getFavorites() != null) {
            listener.onFavoritesLoaded(getFavorites());
        } else {
            listener.onFavoritesUnavailable();
        }
    }

    public void removeFavoritesListener(OnFavoritesLoadedListener listener) {
        favoritesListeners.remove(listener);
    }

    public void addMessagesListener(OnMessagesLoadedListener listener) {
        messagesListeners.add(listener);
        if (getMessages() != null) {
            listener.onMessagesLoaded(getMessages());
        } else {
            listener.onMessagesUnavailable();
        }
    }

    public void removeMessagesListener(OnMessagesLoadedListener listener) {
        messagesListeners.remove(listener);
    }

    public interface OnLocationClientAvailableListener {
        void onLocationClientAvailable(GoogleApiClient locationClient);
    }

    /**
     * Exactly one method is called per notification: loaded for a non-null array, unavailable for
     * null.
     */
    public interface OnConsumerPassesLoadedListener {
        void onConsumerPassesUnavailable();
        void onConsumerPassesLoaded(PMConsumerPass[] consumerPasses);
    }

    public interface OnFavoritesLoadedListener {
        void onFavoritesUnavailable();
        void onFavoritesLoaded(String[] favorites);
    }

    public interface OnMessagesLoadedListener {
        void onMessagesUnavailable();
        void onMessagesLoaded(PMConsumerMessage[] messages);
    }

    private static class GoogleApiConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        final MainApp app;

        GoogleApiConnectionCallbacks(MainApp app) {
            this.app = app;
        }

        /**
         * Cancels a local notification, sends queued geofences only if startBeaconService has run,
         * then hands the client to waiting listeners and clears them so each is called once.
         */
        @Override
        public void onConnected(Bundle bundle) {
            iM3Logger.debug("GMS connected");
            NotificationHelper.cancelLocalNotification(app);
            if (app.started) app.updateGeofences();
            for (MainApp.OnLocationClientAvailableListener listener : app.locationClientListeners) {
                listener.onLocationClientAvailable(app.googleApiClient);
            }
            app.locationClientListeners.clear();
        }

        /**
         * Suspension is only logged; queued work waits for the next onConnected.
         */
        @Override
        public void onConnectionSuspended(int cause) {
            iM3Logger.debug("GMS connection suspended");
        }
    }

    /**
     * A true result means registration finished; false makes onPostExecute schedule a retry.
     */
    private static class GcmRegistrationTask extends AsyncTask<Void, Void, Boolean> {

        final MainApp app;

        GcmRegistrationTask(MainApp app) {
            this.app = app;
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            // A valid id for this version skips the network call, so a retry only repeats the
            // server registration.
            String registrationId = app.getGcmRegistrationId();
            if (registrationId == null) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(app);
                try {
                    registrationId = gcm.register(app.getString(R.string.gcm_sender_id));
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            iM3Logger.debug("New GCM registration ID: " + registrationId);
            // Stored together with the current version code, which is what getGcmRegistrationId
            // checks on later launches.
            if (registrationId != null) {
                PreferenceManager.getDefaultSharedPreferences(app).edit()
                        .putString("gcm_reg_id",
                                registrationId).putInt("gcm_registration_id_app_version",
                                iM3VersionHelper.getVersionCode(app)).apply();
                // Without authentication the id is kept locally and the task reports success
                // without contacting the server.
                if (PassMarketConsumerAPI.isAuthenticated()) {
                    String agencyID = PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION
                            ? app.getString(R.string.agency_id_production)
                            : app.getString(R.string.agency_id_stage);
                    WebServiceRequest request = new WebServiceRequest();
                    String webserviceURL = PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION
                            ? "https://devices.cardhub.example/api/androidmobileapp/"
                            : "https://stagedevices.cardhub.example/api/androidmobileapp/";
                    request.setUrl(webserviceURL);
                    request.setAuthorizationToken(
                            PassMarketConsumerAPI.getAuthorizationToken());
                    request.setDeviceId(PassMarketConsumerAPI.getDeviceId().toString());
                    request.setPackageName(app.getPackageName());
                    request.setAgencyId(agencyID);
                    request.setRegistrationId(registrationId);
                    request.setDeviceType(2);
                    WebServiceResponse response = WebServices.registerDevice(
                            request);
                    // Only 200 and 201 count as success; a null response or any other status
                    // returns false and leads to a retry.
                    if (response == null || (response.getStatusCode() != HttpURLConnection.HTTP_OK && response.getStatusCode() != HttpURLConnection.HTTP_CREATED)) {
                        iM3Logger.error("Failed to register device for push");
                        return false;
                    }
                    return true;
                }
                return true;
            }
            // No id was obtained, for instance when the register call threw IOException.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                iM3Logger.debug("GCM registered");
            } else {
                app.scheduleGcmRetry();
            }
        }
    }

    private static class GcmRetryRunnable implements Runnable {

        final MainApp app;

        GcmRetryRunnable(MainApp app) {
            this.app = app;
        }

        @Override
        public void run() {
            // Doubling happens before the attempt, so if this attempt fails the next wait is twice
            // the one that just ended.
            app.retryDelayMs *= 2;
            app.registerGcm();
        }
    }

    /**
     * Server failures are only logged; the result is always true, so onPostExecute always logs
     * success and nothing is retried.
     */
    private static class GcmUnregistrationTask extends AsyncTask<Void, Void, Boolean> {

        final MainApp app;

        GcmUnregistrationTask(MainApp app) {
            this.app = app;
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            WebServiceRequest request = new WebServiceRequest();
            String webserviceURL = PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION
                    ? "https://devices.cardhub.example/api/androidmobileapp/"
                    : "https://stagedevices.cardhub.example/api/androidmobileapp/";
            String agencyID = PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION
                    ? app.getString(R.string.agency_id_production)
                    : app.getString(R.string.agency_id_stage);
            request.setUrl(webserviceURL);
            request.setAuthorizationToken(
                    PassMarketConsumerAPI.getAuthorizationToken());
            request.setDeviceId(PassMarketConsumerAPI.getDeviceId().toString());
            request.setPackageName(app.getPackageName());
            request.setAgencyId(agencyID);
            WebServiceResponse response = WebServices.unregisterDevice(
                    request);
            if (response == null || response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                iM3Logger.error("Failed to unregister device for push");
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                iM3Logger.debug("GCM unregistered");
            }
        }
    }

    private static class FavoriteAccountsListener extends SilentConnectionListener<PMAccount[]> {

        final MainApp app;

        FavoriteAccountsListener(MainApp app) {
            this.app = app;
        }

        @Override
        public void onCompleted(PMAccount[] accounts) {
            onFavoriteAccountsLoaded(accounts);
        }

        /**
         * Order matters: geofences are computed against the previous accounts list, then favorites
         * listeners get the ids, and only then does the array replace accounts. With previous
         * accounts A and a load of A and B, only B gets geofences and favorites become A and B.
         */
        public void onFavoriteAccountsLoaded(PMAccount[] accounts) {
            String[] accountIds = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++)
                accountIds[i] = accounts[i].getAccountId();
            app.updateAccountGeofences(accounts);
            app.setFavorites(accountIds);
            app.setAccounts(Arrays.asList(accounts));
        }
    }

}
