// Stands in for Google Play services (common): the Play services app on the device is not here.
package com.google.android.gms.common.api;

/**
 * The outcome of a Play services call.
 */
public final class Status {

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    /** Whether the call succeeded (status codes of 0 and below). */
    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + "}";
    }
}
