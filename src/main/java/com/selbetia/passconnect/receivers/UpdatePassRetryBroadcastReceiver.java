/*
 * Re-runs a pass update that was scheduled for a retry. It looks up the pass by type and serial
 * from the intent extras, then calls update with the retry budget lowered by one.
 */
package com.selbetia.passconnect.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selbetia.passconnect.domainobjects.Pass;

/**
 * Broadcast receiver that retries a pass update with one retry less.
 */
public class UpdatePassRetryBroadcastReceiver extends BroadcastReceiver {
    /**
     * This is the package name followed by ".ACTION".
     */
    public static final String actionName = UpdatePassRetryBroadcastReceiver.class.getPackage().getName() + ".ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        String passTypeId = intent.getStringExtra("pass_type_identifier");
        String serialNumber = intent.getStringExtra("pass_serialnumber");
        // If the extra is missing, this is 0.
        int retryCount = intent.getIntExtra("retry_count", 0);
        Pass pass = Pass.find(context, serialNumber, passTypeId);
        if (pass != null) {
            // The count is lowered before the call, so a retry sent with 5 runs update with 4.
            retryCount--;
            pass.update(true, retryCount);
        }
    }
}
