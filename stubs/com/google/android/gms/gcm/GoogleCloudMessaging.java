// Stands in for Google Cloud Messaging (Google Play services): the Play services app on the
// device and Google's push servers are not here. Registration ids are made on the device, and
// push() delivers a message the way GCM does: as the RECEIVE broadcast to the app's receiver.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Push registration and the type of a received push.
 */
public final class GoogleCloudMessaging {

    /** Action of the broadcast that carries a push. */
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final Map<String, String> sRegistrationIds = new HashMap<>();

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * Registers the app for pushes from the sender and returns its registration id, the same id
     * for the same app and sender within this process.
     */
    public String register(String senderId) throws java.io.IOException {
        synchronized (sRegistrationIds) {
            String key = mContext.getPackageName() + "/" + senderId;
            String registrationId = sRegistrationIds.get(key);
            if (registrationId == null) {
                registrationId = "gcm-" + senderId + "-" + UUID.randomUUID();
                sRegistrationIds.put(key, registrationId);
            }
            return registrationId;
        }
    }

    /** The type of a received push: its message_type extra, "gcm" for a plain message. */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : "gcm";
    }

    /**
     * Delivers a push with the given data from the sender to the app: the RECEIVE broadcast,
     * addressed to the app's package, with the data as extras and "from" set to the sender.
     */
    public static void push(Context context, String senderId, Bundle data) {
        Intent intent = new Intent(ACTION_RECEIVE)
                .addCategory(context.getPackageName())
                .setPackage(context.getPackageName())
                .putExtras(data)
                .putExtra("from", senderId);
        context.sendBroadcast(intent);
    }
}
