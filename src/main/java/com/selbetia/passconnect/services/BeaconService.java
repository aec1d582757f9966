package com.selbetia.passconnect.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.domainobjects.PassBeacon;
import com.selbetia.passconnect.utils.IgnoreResultConnectionListener;
import com.selbetia.passconnect.utils.NotificationHelper;
import com.selbetia.toolkit.utils.iM3Logger;
import com.selbetia.toolkit.utils.iM3VersionHelper;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Android service that monitors registered BLE beacons for check-in and pass-specific beacons for notifications.
 *
 */
@SuppressLint("Registered")
public class BeaconService extends Service implements IBeaconConsumer {
    /**
     * Set in onCreate; null until the service has been created.
     */
    private static BeaconService instance;
    /** All known regions that are configured to be monitored. */
    private static Map<String, Region> regions = new HashMap<String, Region>();
    /** Beacon UUIDs registered for check-in, with their associated values. */
    static Map<String, String> beaconTargets = new HashMap<String, String>();
    /** The registered pass-specific beacons (pass type ID + serial + UUID.major.minor). */
    static Map<String, Pass> beaconPasses = new HashMap<String, Pass>();

    /**
     * Create and set the singleton instance pointer.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Binds to the iBeacon manager when BLE is supported and Bluetooth is enabled, and stops scanning when Bluetooth
     * is turned off.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky only where BLE monitoring is possible, so the system restarts it; otherwise
        // NOT_STICKY.
        int startMode = START_STICKY;
        // JELLY_BEAN_MR2 is API 18, the first level with BLE support.
        if (iM3VersionHelper.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2) &&
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) { // BLE beacon monitoring
            IBeaconManager iBeaconManager = IBeaconManager.getInstanceForApplication(this);
            // The -1 default and any state other than ON or OFF match neither branch and are
            // ignored.
            if (intent != null && intent.hasExtra(BluetoothAdapter.EXTRA_STATE)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON) {
                    iBeaconManager.bind(this);
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    // Unbinds and stops the service. The regions stay in the maps, so a later bind
                    // starts them again in onIBeaconServiceConnect.
                    stopScanning();
                }
            } else {
                // Without a state extra, bind only if Bluetooth is already enabled.
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    iBeaconManager.bind(this);
                }
            }
        } else {
            startMode = START_NOT_STICKY;
        }

        return startMode;
    }

    /**
     * Stop listening to all regions.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopScanning();
    }

    /**
     * Sets up monitoring once the iBeacon service is connected.
     * <ol>
     * <li>Entering a registered check-in beacon checks in if 2 hours or more have elapsed since the last check-in.</li>
     * <li>Entering or leaving a pass-specific beacon shows or cancels the pass notification.</li>
     * </ol>
     */
    @Override
    public void onIBeaconServiceConnect() {
        final IBeaconManager iBeaconManager = IBeaconManager.getInstanceForApplication(this);
        iBeaconManager.setBackgroundMode(this, true);
        iBeaconManager.setMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                iM3Logger.debug("See beacon: " + region);

                // Check-in regions use their UUID as unique ID (see registerBeacon), so this
                // lookup and the proximity-UUID preference key refer to the same beacon.
                if (beaconTargets.containsKey(region.getUniqueId())) {
                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BeaconService.this);
                    String lastCheckInTimestampKey = "last_check_in_timestamp" + region.getProximityUuid();
                    // A missing timestamp reads as 0, so the first sighting of a UUID always
                    // checks in.
                    long lastCheckInTimestamp = preferences.getLong(lastCheckInTimestampKey, 0);
                    long now = new Date().getTime();

                    // Check-in every two hours.
                    if (now - lastCheckInTimestamp >= 7200000L) {
                        // 7200000 ms is 2 × 3600 × 1000. The value saved in onFinished is `now`
                        // from entry, so the two-hour window counts from the sighting.
                        PassMarketConsumerAPI.checkIn(region.getProximityUuid(), new IgnoreResultConnectionListener<Void>() {
                            @Override
                            protected void onFinished() {
                                String lastCheckInTimestampKey = "last_check_in_timestamp" + region.getProximityUuid();
                                preferences.edit()
                                           .putLong(lastCheckInTimestampKey, now)
                                           .apply();
                            }
                        }).start();
                    }
                }
            }

            @Override
            public void didExitRegion(Region region) {
                iM3Logger.debug("No longer see beacon: " + region);
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
                // Only pass-specific regions are handled here; check-in regions are keyed by UUID
                // in beaconTargets.
                if (beaconPasses.containsKey(region.getUniqueId())) { // Pass-specific region
                    Pass pass = beaconPasses.get(region.getUniqueId());
                    // A pass can have several beacons; each beacon matching this region is
                    // handled.
                    for (PassBeacon beacon : pass.getBeacons()) {
                        //noinspection ConstantConditions
                        if (beacon.getProximityUuid().equals(region.getProximityUuid()) && // Proximity beacon UUID
                                // Major and minor may be null on either side.
                            (beacon.getMajor() == region.getMajor() || (beacon.getMajor() != null && beacon.getMajor().equals(region.getMajor()))) &&
                            (beacon.getMinor() == region.getMinor() || (beacon.getMinor() != null && beacon.getMinor().equals(region.getMinor())))) {
                            if (state == MonitorNotifier.INSIDE) { // Inside
                                String info;
                                String text;
                                if (TextUtils.isEmpty(beacon.getRelevantText())) {
                                    // No beacon text: show the pass description
                                    info = pass.getDescription();
                                    text = "";
                                } else {
                                    info = beacon.getRelevantText();
                                    text = beacon.getRelevantText();
                                }

                                // Notification ID 3 with the same pass is what
                                // cancelPassNotification uses on exit.
                                NotificationHelper.showPassNotification(BeaconService.this, 3, pass, null, info, pass.getDescription(), text);
                                continue;
                            }
                            if (state == MonitorNotifier.OUTSIDE) { // Outside
                                NotificationHelper.cancelPassNotification(BeaconService.this, 3, pass);
                            }
                        }
                    }
                }
            }
        });

        try {
            // Starts every region registered so far, check-in and pass-specific, including those
            // added before binding.
            for (Region region : regions.values()) {
                iBeaconManager.startMonitoringBeaconsInRegion(region);
            }
        } catch (RemoteException ex) {
            iM3Logger.error(ex);
        }
    }

    /**
     * Stops every known region, unbinds from the manager and stops the service; the maps keep
     * their entries.
     */
    private void stopScanning() {
        IBeaconManager iBeaconManager = IBeaconManager.getInstanceForApplication(this);
        try {
            for (Region region : regions.values()) {
                iBeaconManager.stopMonitoringBeaconsInRegion(region);
            }
        } catch (RemoteException e) {
            iM3Logger.error(e);
        }
        iBeaconManager.unBind(this);

        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Registers a check-in beacon UUID and starts monitoring its region if the service is bound.
     */
    public static void registerBeacon(Context context, String uuid, String agencyId) {
        IBeaconManager iBeaconManager = IBeaconManager.getInstanceForApplication(context);
        beaconTargets.put(uuid, agencyId);
        // Unique ID and UUID are both the beacon UUID, with null major and minor. Registering the
        // same UUID again replaces its agency ID and region.
        Region region = new Region(uuid, uuid, null, null);
        regions.put(uuid, region);
        // While not bound, the region is only stored; onIBeaconServiceConnect starts it later.
        if (iBeaconManager.isBound(BeaconService.getInstance())) {
            try {
                iBeaconManager.startMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                iM3Logger.error(e);
            }
        }
    }

    public static void removeBeacon(Context context, String uuid) {
        IBeaconManager iBeaconManager = IBeaconManager.getInstanceForApplication(context);
        beaconTargets.remove(uuid);
        // For a UUID never registered, region is null and there is nothing to stop.
        Region region = regions.remove(uuid);
        if (region != null && iBeaconManager.isBound(BeaconService.getInstance())) {
            try {
                iBeaconManager.stopMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                iM3Logger.error(e);
            }
        }
    }

    /**
     * Registers a pass-specific beacon and starts monitoring its region if the service is bound.
     *
     * @param context The context used to get the iBeacon manager.
     * @param uuid    The beacon proximity UUID.
     * @param major   The beacon major value, may be {@code null}.
     * @param minor   The beacon minor value, may be {@code null}.
     * @param pass    The pass the beacon belongs to.
     */
    public static void addPassBeacon(Context context, String uuid, Integer major, Integer minor, Pass pass) {
        IBeaconManager iBeaconManager = IBeaconManager.getInstanceForApplication(context);
        // Example: type "t", serial "s", UUID "u", major 1, minor null gives "t;s;u.1.null". The
        // same pass and beacon again replaces both map entries.
        String id = pass.getPassTypeIdentifier() + ";" + pass.getSerialNumber() + ";" + uuid + "." + major + "." + minor;
        beaconPasses.put(id, pass);
        Region region = new Region(id, uuid, major, minor);
        regions.put(id, region);
        if (iBeaconManager.isBound(BeaconService.getInstance())) {
            try {
                iBeaconManager.startMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                iM3Logger.error(e);
            }
        }
    }

    /**
     * @return The singleton instance of this service.
     */
    public static BeaconService getInstance() {
        return instance;
    }
}
