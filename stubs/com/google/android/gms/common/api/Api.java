// Stands in for Google Play services (common): the Play services app on the device is not here.
package com.google.android.gms.common.api;

/**
 * Names one Play services API that a {@link GoogleApiClient} is built for.
 */
public final class Api {
}
