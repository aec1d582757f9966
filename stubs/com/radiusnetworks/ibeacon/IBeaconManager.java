// Stands in for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon): there is no
// Bluetooth beacon hardware here. Monitored regions are kept in this process, and
// beaconSeen/beaconLost deliver a beacon sighting to the registered MonitorNotifier.
package com.radiusnetworks.ibeacon;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Binds consumers and monitors beacon regions for them.
 */
public class IBeaconManager {

    private static IBeaconManager sInstance;

    private final Context mContext;
    private final Set<IBeaconConsumer> mConsumers = new HashSet<>();
    private final Map<String, Region> mMonitoredRegions = new LinkedHashMap<>();
    private final Set<String> mInside = new HashSet<>();
    private MonitorNotifier mMonitorNotifier;

    private IBeaconManager(Context context) {
        mContext = context;
    }

    /** The manager of the given context's application. */
    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new IBeaconManager(appContext);
        }
        return sInstance;
    }

    /** Binds the consumer, which is then told that the manager is ready. */
    public void bind(IBeaconConsumer consumer) {
        synchronized (this) {
            if (!mConsumers.add(consumer)) {
                return;
            }
        }
        consumer.onIBeaconServiceConnect();
    }

    public synchronized void unBind(IBeaconConsumer consumer) {
        mConsumers.remove(consumer);
    }

    public synchronized boolean isBound(IBeaconConsumer consumer) {
        return consumer != null && mConsumers.contains(consumer);
    }

    /** Scanning runs at the same rate in the background here, so this changes nothing. */
    public void setBackgroundMode(IBeaconConsumer consumer, boolean backgroundMode) {
    }

    public synchronized void setMonitorNotifier(MonitorNotifier notifier) {
        mMonitorNotifier = notifier;
    }

    /** Starts monitoring the region; a region with the same unique id is replaced. */
    public synchronized void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        mMonitoredRegions.put(region.getUniqueId(), region);
    }

    /** Stops monitoring the region with the region's unique id. */
    public synchronized void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        mMonitoredRegions.remove(region.getUniqueId());
        mInside.remove(region.getUniqueId());
    }

    /** The regions monitored now. */
    public synchronized List<Region> getMonitoredRegions() {
        return new ArrayList<>(mMonitoredRegions.values());
    }

    /**
     * A beacon with these identifiers comes into range: each monitored region it belongs to that
     * the device was not yet inside is entered (didEnterRegion, then didDetermineStateForRegion
     * INSIDE). Returns how many regions were entered.
     */
    public int beaconSeen(String proximityUuid, Integer major, Integer minor) {
        return deliver(proximityUuid, major, minor, true);
    }

    /**
     * A beacon with these identifiers goes out of range: each monitored region it belongs to that
     * the device was inside is left (didExitRegion, then didDetermineStateForRegion OUTSIDE).
     * Returns how many regions were left.
     */
    public int beaconLost(String proximityUuid, Integer major, Integer minor) {
        return deliver(proximityUuid, major, minor, false);
    }

    private int deliver(String proximityUuid, Integer major, Integer minor, boolean inside) {
        List<Region> changed = new ArrayList<>();
        MonitorNotifier notifier;
        synchronized (this) {
            notifier = mMonitorNotifier;
            if (notifier == null) {
                return 0;
            }
            for (Region region : mMonitoredRegions.values()) {
                if (region.matches(proximityUuid, major, minor)
                        && (inside ? mInside.add(region.getUniqueId()) : mInside.remove(region.getUniqueId()))) {
                    changed.add(region);
                }
            }
        }
        for (Region region : changed) {
            if (inside) {
                notifier.didEnterRegion(region);
            } else {
                notifier.didExitRegion(region);
            }
            notifier.didDetermineStateForRegion(inside ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
        }
        return changed.size();
    }
}
