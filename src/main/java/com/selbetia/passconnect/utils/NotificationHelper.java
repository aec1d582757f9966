/*
 * Posts and cancels the app's notifications through NotificationManagerCompat, each kind with its
 * own tag and id scheme so that a later post replaces, and a cancel removes, the right one. Pass
 * notifications are tagged by pass, message notifications use tag "loyalty" with the message id,
 * check-in ones are tagged by account name with id 4, geofence ones use tag "geoFence", and the
 * local notification uses id 5 with no tag. Every kind except the local one gets a wearable
 * extender whose background is a 1x1 bitmap in the brand colour. Message notifications also carry
 * mark-read and delete actions that broadcast to NotificationActionBroadcastReceiver.
 */
package com.selbetia.passconnect.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.receivers.NotificationActionBroadcastReceiver;
import com.selbetia.passconnect.ui.MessagesActivity;
import com.selbetia.passconnect.ui.WalletListActivity;
import com.tsc.passconnect.R;

public class NotificationHelper {
    /**
     * Tapping opens WalletListActivity with the pass's type identifier and serial number as
     * extras; the notification is posted under the tag from buildPassTag and the given id.
     */
    public static void showPassNotification(Context context, int id, Pass pass, Bitmap logo,
                                            String title, String content, String contentLong) {

        String tag = buildPassTag(id, pass, contentLong);

        Intent passIntent = new Intent(context, WalletListActivity.class);
        // A unique action makes each Intent differ, so getActivity with request code 0 creates a
        // new one-shot pending intent carrying these extras instead of matching an earlier one.
        passIntent.setAction(Long.toString(System.currentTimeMillis()));
        passIntent.putExtra("pass_type_identifier", pass.getPassTypeIdentifier());
        passIntent.putExtra("pass_serialnumber", pass.getSerialNumber());

        // title goes to the ticker, content to the title line, and contentLong to both the text
        // and the expanded big-text style.
        NotificationCompat.Builder builder = new NotificationCompat
            .Builder(context).setSmallIcon(R.drawable.ic_notify)
            .setTicker(title)
            .setContentTitle(content)
            .setContentText(contentLong)
            .setAutoCancel(true)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(contentLong))
            .setContentIntent(PendingIntent.getActivity(context, 0, passIntent, PendingIntent.FLAG_ONE_SHOT));

        NotificationCompat.WearableExtender wearableExtender = createWearableExtender(context);

        if (id == 2 && pass.getBackgroundImage() != null) {
            // For id 2 with a background image, a second wearable page shows only that image,
            // unclipped, with a screen timeout hint of 30 * 1000 = 30000 ms, which is 30 seconds.
            wearableExtender.addPage(new NotificationCompat.Builder(context)
                .extend(new NotificationCompat.WearableExtender().setBackground(
                    pass.getBackgroundImage().getBitmap(400, 400, 14))
                    .setHintShowBackgroundOnly(true)
                    .setHintAvoidBackgroundClipping(true)
                    .setHintScreenTimeout(30 * 1000))
                .build());

        }

        builder.extend(wearableExtender);

        // A null logo leaves the default large icon.
        if (logo != null) {
            builder.setLargeIcon(logo);
        }

        NotificationManagerCompat.from(context).notify(tag, id, builder.build());
    }

    /**
     * Builds the tag with null content; for ids other than 0 the content is not part of the tag,
     * so it matches the tag used when showing.
     */
    public static void cancelPassNotification(Context context, int id, Pass pass) {

        String tag = buildPassTag(id, pass, null);

        NotificationManagerCompat.from(context).cancel(tag, id);
    }

    /**
     * For id 0 the tag joins type identifier, key and content, e.g. "T-K-Hello", so different
     * texts for one pass post separate notifications; other ids give "type-serial", so a new post
     * for the same pass and id replaces the old one.
     */
    private static String buildPassTag(int id, Pass pass, String content) {

        String tag;

        if (id == 0) {
            tag = pass.getPassTypeIdentifier() + "-" + pass.getKey() + "-" + content;
        } else {
            tag = pass.getPassTypeIdentifier() + "-" + pass.getSerialNumber();
        }

        return tag;
    }

    /**
     * Request code id with FLAG_UPDATE_CURRENT keeps one pending intent per message id and
     * refreshes its extras; FLAG_ACTIVITY_SINGLE_TOP reuses a MessagesActivity already on top.
     */
    public static void showMessageNotification(Context context, int id, String message) {
        Intent intent = new Intent(context, MessagesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("message_id", id);
        PendingIntent pendingIntent =
            PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        Bitmap largerIcon =
            BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher, options);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat
            .Builder(context).setSmallIcon(R.drawable.ic_notify)
            .setLargeIcon(largerIcon)
            .setTicker(message)
            .setContentTitle(context.getString(R.string.app_name_full))
            .setContentText(message)
            .setAutoCancel(true)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(pendingIntent)
            .extend(createWearableExtender(context));

        // The mark-read and delete actions go to the same receiver and differ by action string;
        // both carry the message id.
        Intent readIntent = new Intent(context, NotificationActionBroadcastReceiver.class);
        readIntent.setAction("com.tsc.passconnect.MESSAGE_MARK_READ");
        readIntent.putExtra("message_id", id);
        PendingIntent pendingReadIntent =
            PendingIntent.getBroadcast(context, id, readIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.addAction(R.drawable.ic_redeem, context.getString(R.string.action_mark_read),
            pendingReadIntent);

        Intent deleteIntent = new Intent(context, NotificationActionBroadcastReceiver.class);
        deleteIntent.setAction("com.tsc.passconnect.MESSAGE_DELETE");
        deleteIntent.putExtra("message_id", id);
        // The delete action uses request code id * 100, e.g. id 3 gives 300 beside the read
        // action's 3.
        PendingIntent pendingDeleteIntent =
            PendingIntent.getBroadcast(context, id * 100, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.addAction(R.drawable.ic_delete, context.getString(R.string.action_delete),
            pendingDeleteIntent);

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Tag "loyalty" with the message id pairs with cancelMessageNotification.
        manager.notify("loyalty", id, notificationBuilder.build());
    }

    public static void cancelMessageNotification(Context context, int id) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.cancel("loyalty", id);
    }

    public static void showCheckInNotification(Context context, String accountName, String passTypeName) {

        // The tag is the account name and the id is fixed at 4, so each account has at most one
        // check-in notification and a new one replaces it.
        String tag = accountName;
        int notificationId = 4;

        String title = context.getString(R.string.check_in_notification_title);
        String longText = context.getString(R.string.check_in_notification_message, passTypeName);

        // The content intent wraps an empty Intent with request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat
            .Builder(context).setSmallIcon(R.drawable.ic_notify)
            .setTicker(longText)
            .setContentTitle(title)
            .setContentText(longText)
            .setAutoCancel(true)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(longText))
            .setContentIntent(pendingIntent)
            .extend(createWearableExtender(context));


        NotificationManagerCompat.from(context).notify(tag, notificationId, builder.build());
    }

    public static void showLocalNotification(Context context, String title, String longText, PendingIntent pendingIntent) {

        // Nothing is posted without a pending intent.
        if (pendingIntent != null) {

            // setLocalOnly keeps this notification off bridged devices such as wearables, and it
            // gets no wearable extender.
            NotificationCompat.Builder builder = new NotificationCompat
                .Builder(context).setSmallIcon(R.drawable.ic_notify)
                .setTicker(longText)
                .setContentTitle(title)
                .setContentText(longText)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(longText))
                .setContentIntent(pendingIntent)
                .setLocalOnly(true);

            // Fixed id 5 with no tag; cancelLocalNotification cancels the same pair.
            NotificationManagerCompat.from(context).notify(5, builder.build());
        }
    }

    public static void cancelLocalNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(5);
    }

    private static NotificationCompat.WearableExtender createWearableExtender(Context context) {

        // A 1x1 RGB_565 bitmap filled with the brand colour gives wearables a plain coloured
        // background.
        Bitmap bg = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        bg.eraseColor(context.getResources().getColor(R.color.brand));

        return new NotificationCompat.WearableExtender().setBackground(bg);
    }

    /**
     * The id is also the request code, so with FLAG_UPDATE_CURRENT each geofence id keeps its own
     * pending intent with refreshed extras.
     */
    public static void showGeofenceNotification(Context context, int id, String title, String contentLong, Intent intent) {

        PendingIntent pendingIntent =
            PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        Bitmap largerIcon =
            BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher, options);

        NotificationCompat.Builder builder = new NotificationCompat
            .Builder(context).setSmallIcon(R.drawable.ic_notify)
            .setLargeIcon(largerIcon)
            .setTicker(contentLong)
            .setContentTitle(title)
            .setContentText(contentLong)
            .setAutoCancel(true)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(contentLong))
            .setContentIntent(pendingIntent)
            .extend(createWearableExtender(context));

        // Tag "geoFence" keeps these ids apart from other kinds of notification that use the same
        // number.
        NotificationManagerCompat.from(context).notify("geoFence", id, builder.build());
    }
}
