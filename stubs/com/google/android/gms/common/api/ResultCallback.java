// Stands in for Google Play services (common): the Play services app on the device is not here.
package com.google.android.gms.common.api;

/**
 * Receives the result of a Play services call on the main thread.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
