// Stands in for Google Play services (common): the Play services app on the device is not here.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * The result of a Play services call, handed to a callback on the main thread.
 */
public final class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    /** Posts the result to the callback on the main looper. */
    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(mResult);
            }
        });
    }
}
