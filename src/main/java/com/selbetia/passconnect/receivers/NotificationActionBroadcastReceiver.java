package com.selbetia.passconnect.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.api.PMConnection;
import com.selbetia.passconnect.api.PMConnectionListener;
import com.selbetia.passconnect.api.PMError;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumerMessage;
import com.selbetia.passconnect.utils.IgnoreResultConnectionListener;
import com.selbetia.passconnect.utils.NotificationHelper;
import com.tsc.passconnect.R;

/**
 * Broadcast receiver that handles user actions on a message's Android notification.
 * <p/>
 * Supports:
 * <ul>
 * <li><code>com.tsc.passconnect.MESSAGE_MARK_READ</code></li>
 * <li><code>com.tsc.passconnect.MESSAGE_DELETE</code></li>
 * </ul>
 * <p/>
 * Requires the following <code>Intent</code> extras:
 * <ul>
 * <li><code>message_id</code></li>
 * </ul>
 *
 */
public class NotificationActionBroadcastReceiver extends BroadcastReceiver {
    public NotificationActionBroadcastReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // Nothing to do without a message ID.
        int messageId = intent.getIntExtra("message_id", -1);
        // -1 is the default for a missing extra, so a message whose ID really is -1 is treated as
        // missing.
        if (messageId == -1) {
            return;
        }

        // Regardless of type, clear the notification.
        NotificationHelper.cancelMessageNotification(context, messageId);

        // Take action.
        final PendingResult result = goAsync();
        IgnoreResultConnectionListener<Void> listener = null;
        // Both actions call refreshMessages from onFinished, so the pending result stays open
        // until the follow-up fetch ends.
        if ("com.tsc.passconnect.MESSAGE_MARK_READ".equals(intent.getAction())) {
            listener = new IgnoreResultConnectionListener<Void>() {
                @Override
                protected void onFinished() {
                    refreshMessages(context, result);
                }
            };
            PassMarketConsumerAPI.readMessage(messageId, listener).start();
        } else if ("com.tsc.passconnect.MESSAGE_DELETE".equals(intent.getAction())) {
            listener = new IgnoreResultConnectionListener<Void>() {
                @Override
                protected void onFinished() {
                    refreshMessages(context, result);
                }
            };
            PassMarketConsumerAPI.deleteMessage(messageId, listener).start();
        } else {
            // An unknown action finishes at once; its notification has already been cancelled
            // above.
            result.finish();
        }
    }

    /**
     * Refresh the messages and store them in the app. Finishes the broadcast receiver result once the call has
     * completed, failed or been canceled.
     *
     * @param context Context to use to get the string value of the agency ID.
     * @param result  The pending result of the broadcast receiver that will be finished when the call has returned.
     */
    final void refreshMessages(Context context, final PendingResult result) {
        // The agency ID follows the current server: the production string for PRODUCTION, the
        // stage string otherwise.
        PassMarketConsumerAPI.getMessages(
                PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION ?
                        context.getString(R.string.agency_id_production) :
                        context.getString(R.string.agency_id_stage),
                new PMConnectionListener<PMConsumerMessage[]>() {
                    @Override
                    public void onStarted(PMConnection<PMConsumerMessage[]> connection) {
                    }

                    // Cancel and failure finish the result and leave the stored messages
                    // unchanged.
                    @Override
                    public void onCanceled() {
                        result.finish();
                    }

                    @Override
                    public void onFailed(PMError error) {
                        result.finish();
                    }

                    @Override
                    public void onCompleted(PMConsumerMessage[] data) {
                        handleMessages(data);
                    }

                    public void handleMessages(PMConsumerMessage[] messages) {
                        // Messages are stored before finish, so they are in the app once the
                        // broadcast ends.
                        MainApp.getInstance().setMessages(messages);
                        result.finish();
                    }
                }
        ).start();
    }
}
