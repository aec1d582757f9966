/*
 * Handles incoming push intents on the IntentService worker thread. For a "gcm" message in the
 * wallet build, a pass ID updates the stored pass. When no pass was updated, the message text is
 * shown as a notification instead. If the user is signed in, it then starts independent refreshes
 * of passes and messages into MainApp. It always ends by completing the wakeful intent so the
 * receiver's wake lock is released.
 */
package com.selbetia.passconnect.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumerMessage;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.receivers.GcmBroadcastReceiver;
import com.selbetia.passconnect.utils.NotificationHelper;
import com.selbetia.passconnect.utils.SilentConnectionListener;
import com.selbetia.toolkit.utils.iM3Logger;
import com.tsc.passconnect.R;

/**
 * Receive remote (GCM) notifications through a registered broadcast receiver and process them appropriately.
 *
 */
public class GcmIntentService extends IntentService {
    /**
     * IntentService uses this name for its worker thread.
     */
    public GcmIntentService() {
        super(GcmIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with no extras skips all handling but still reaches the wake lock release at
        // the end.
        if (intent != null && intent.getExtras() != null && !intent.getExtras().isEmpty()) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            // Only this message type is handled; other types returned by getMessageType fall
            // through with no action.
            if ("gcm".equals(messageType)) {
                String passId = intent.getStringExtra("passId");
                String messageId = intent.getStringExtra("messageId");
                // The server setting picks which agency ID string resource is used for both
                // refresh calls below.
                String agencyId = PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION ? getString(R.string.agency_id_production) : getString(R.string.agency_id_stage);

                // This stays null unless the wallet branch finds the pass, and the null is what
                // triggers the message notification below.
                Pass pass = null;

                // In the wallet app, a push with a pass ID updates that pass.
                if (BuildConfig.appType == AppType.WALLET && !TextUtils.isEmpty(passId)) {
                    pass = Pass.findByPassId(this, passId);
                    if (pass != null) {
                        // Update the pass with up to 5 retries.
                        pass.update(true, 5);
                    } else {
                        iM3Logger.warn("Pass not found: " + passId);
                    }
                }

                // No pass was updated: show the message notification instead.
                if (pass == null) {
                    String message = intent.getStringExtra("message");
                    // Both the text and the ID must be present; messageId is parsed as decimal, so
                    // "42" becomes notification ID 42.
                    if (!TextUtils.isEmpty(message) && messageId != null) {
                        NotificationHelper.showMessageNotification(this, Integer.valueOf(messageId, 10), message);
                    }
                }

                // Both calls start without waiting on each other, so they may finish in either
                // order; each one only replaces its own list in MainApp.
                if (PassMarketConsumerAPI.isAuthenticated()) {
                    PassMarketConsumerAPI.getPasses(agencyId, new SilentConnectionListener<PMConsumerPass[]>() {
                        @Override
                        public void onCompleted(PMConsumerPass[] data) {
                            handlePasses(data);
                        }

                        public void handlePasses(PMConsumerPass[] passes) {
                            // Replaces the app's stored consumer passes with the fetched array.
                            MainApp.getInstance().setConsumerPasses(passes);
                        }
                    }).start();

                    // Refresh the stored messages.
                    PassMarketConsumerAPI.getMessages(agencyId, new SilentConnectionListener<PMConsumerMessage[]>() {
                        @Override
                        public void onCompleted(PMConsumerMessage[] data) {
                            handleMessages(data);
                        }

                        public void handleMessages(PMConsumerMessage[] messages) {
                            MainApp.getInstance().setMessages(messages);
                        }
                    }).start();
                }
            }
        }

        // Release the wake lock held by the broadcast receiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
