// Stands in for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon): there is no
// Bluetooth beacon hardware here.
package com.radiusnetworks.ibeacon;

/**
 * A component that binds to the beacon manager and is told when it is ready.
 */
public interface IBeaconConsumer {
    void onIBeaconServiceConnect();
}
