// Stands in for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon): there is no
// Bluetooth beacon hardware here.
package com.radiusnetworks.ibeacon;

/**
 * Told when the device enters or leaves a monitored region.
 */
public interface MonitorNotifier {
    int INSIDE = 1;
    int OUTSIDE = 0;

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    /** state is INSIDE or OUTSIDE. */
    void didDetermineStateForRegion(int state, Region region);
}
