package com.selbetia.passconnect.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.utils.NotificationHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Broadcast receiver that handles pass relevant date alarms.
 * <p>
 * Upon receiving these alarms, a notification will be displayed notifying the user that the pass is relevant.
 * </p>
 */
public class RelevantDateBroadcastReceiver extends BroadcastReceiver {
    /**
     * Built from the package name, this is "com.selbetia.passconnect.receivers.ACTION", the same
     * string as UpdatePassRetryBroadcastReceiver.actionName.
     */
    public static final String actionName = RelevantDateBroadcastReceiver.class.getPackage().getName() + ".ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        String passTypeId = intent.getStringExtra("pass_type_identifier");
        String serialNumber = intent.getStringExtra("pass_serialnumber");
        Pass pass = Pass.find(context, serialNumber, passTypeId);
        // Nothing is shown for an unknown pass or one without a relevant date.
        if (pass == null || !pass.hasRelevantDate()) {
            return;
        }

        // SHORT time instance in the default locale formats only the time of day, not the date.
        DateFormat formatter = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        String relevantDate = formatter.format(pass.getRelevantDate());
        // Notification ID 1 is used for relevant dates; beacon notifications in BeaconService use
        // 3.
        NotificationHelper.showPassNotification(context, 1, pass, null,
                relevantDate, pass.getDescription(), relevantDate);
    }
}
