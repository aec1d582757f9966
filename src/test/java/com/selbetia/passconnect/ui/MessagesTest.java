/*
 * Drives the messages screen, its action mode, the survey screen and the notification actions
 * against the test server of ServerTest, and checks both the screen and what the server holds
 * afterwards. Each test starts from a restarted server and a new sign-in, because marking read,
 * deleting and answering a survey change the seeded messages. The helper message re-reads one
 * message from the server by id, and choices finds the open list dialog that tapping a message
 * raises. Tests poll with waitFor because the activity loads and sends its changes in the
 * background.
 */
package com.selbetia.passconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;

import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.ServerTest;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumerMessage;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.receivers.NotificationActionBroadcastReceiver;
import com.selbetia.passconnect.utils.NotificationHelper;
import com.tsc.passconnect.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 27-30: the messages list, action mode, the survey and the notification's actions. */
public class MessagesTest extends ServerTest {

    /** A fresh seed for each test: these jobs change the demo consumer's messages. */
    @Before
    public void freshServer() throws Exception {
        // The restart puts the seed back. Signing in comes after it so the calls below run against
        // the freshly seeded server.
        stopServer();
        startServer();
        signIn();
    }

    /**
     * Blocks in call on the same API the app uses and scans the agency's messages for the id. It
     * gives null when no message has that id, for example after a delete.
     */
    private static PMConsumerMessage message(int id) throws InterruptedException {
        for (PMConsumerMessage m : (PMConsumerMessage[]) call(l -> PassMarketConsumerAPI.getMessages("agency-1", l))) {
            if (m.getConsumerMessageId() == id) {
                return m;
            }
        }
        return null;
    }

    /** The shown dialog that offers a list of choices. */
    private static AlertDialog choices() {
        // getShownDialogs still holds dialogs that were shown earlier. The isShowing check skips
        // the ones already closed, and the list-view check skips alerts that offer no choices.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null) {
                return (AlertDialog) dialog;
            }
        }
        // Null means no choice dialog is open yet, which the waitFor callers poll on.
        return null;
    }

    @Test
    public void listNewestFirstOpenReadsAndOffersCreatedPassAndLink() throws Exception {
        MessagesActivity activity = launch(MessagesActivity.class, null);
        ListView list = activity.findViewById(R.id.list);
        // The seed holds messages 1 to 3. Newest first puts id 3 at position 0 and id 1 at
        // position 2.
        waitFor(() -> activity.adapter.getCount() == 3);
        assertEquals(3, activity.adapter.getItem(0).getConsumerMessageId());
        assertEquals(1, activity.adapter.getItem(2).getConsumerMessageId());
        // Tapping position 1 opens message 2. The screen marks it read and shows its choices, so
        // the wait needs both the dialog and the read date in the adapter.
        shadowOf(list).performItemClick(1);
        waitFor(() -> choices() != null && activity.adapter.getItem(1).getReadDateTime() != null);
        AlertDialog dialog = choices();
        // Item 0 starts the screen for the pass the message created. Item 1 opens the message's
        // link as an ACTION_VIEW intent.
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(0);
        PMConsumerPass pass = nextStarted().getParcelableExtra("pass");
        assertEquals("tpl-coupon-1", pass.getPassTemplateId());
        shadowOf(dialog).clickOnItem(1);
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://bit.ly/bt-pastry", link.getDataString());
    }

    @Test
    public void actionModeMarksReadAndDeletesTheChecked() throws Exception {
        MessagesActivity activity = launch(MessagesActivity.class, null);
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> activity.adapter.getCount() == 3);
        // In action mode, row clicks check rows instead of opening them. Positions 0 and 2 (ids 3
        // and 1) are marked read, and the action ends the mode, so actionMode is null.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        activity.actionModeCallback.onActionItemClicked(activity.actionMode, new RoboMenuItem(R.id.action_mark_read));
        assertNull(activity.actionMode);
        waitFor(() -> activity.adapter.getItem(0).getReadDateTime() != null);
        // The second round checks positions 1 and 2 (ids 2 and 1) and deletes them, so only id 3
        // is left.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(2);
        activity.actionModeCallback.onActionItemClicked(activity.actionMode, new RoboMenuItem(R.id.action_delete));
        waitFor(() -> activity.adapter.getCount() == 1);
        assertEquals(3, activity.adapter.getItem(0).getConsumerMessageId());
    }

    @Test
    public void deleteWithNoneCheckedDoesNothing() throws Exception {
        MessagesActivity activity = launch(MessagesActivity.class, null);
        waitFor(() -> activity.adapter.getCount() == 3);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        // With nothing checked, delete only closes action mode: no progress dialog appears and the
        // server still holds all three messages.
        activity.actionModeCallback.onActionItemClicked(activity.actionMode, new RoboMenuItem(R.id.action_delete));
        assertNull(activity.actionMode);
        assertNull(activity.progressDialog);
        assertEquals(3, ((PMConsumerMessage[]) call(l -> PassMarketConsumerAPI.getMessages("agency-1", l))).length);
    }

    @Test
    public void surveyMessageOpensSurveyWhichSendsScoreAndCloses() throws Exception {
        MessagesActivity activity = launch(MessagesActivity.class, null);
        waitFor(() -> activity.adapter.getCount() == 3);
        // Message 3 at position 0 carries a survey, and its first choice starts
        // PerformNpsActivity. That intent is handed to launch so the survey gets the same extras.
        shadowOf((ListView) activity.findViewById(R.id.list)).performItemClick(0);
        waitFor(() -> choices() != null);
        shadowOf(choices()).clickOnItem(0);
        PerformNpsActivity survey = launch(PerformNpsActivity.class, nextStarted());
        ((SeekBar) survey.findViewById(R.id.seek_score)).setProgress(9);
        survey.findViewById(R.id.btn_send).performClick();
        // Sending a score of 9 finishes the survey. Afterwards the server no longer asks message 3
        // for a survey.
        waitFor(survey::isFinishing);
        assertFalse(message(3).getPerformNps());
    }

    @Test
    public void notificationActionsMarkReadAndDeleteButNeedTheMessageId() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Posts notifications for messages 2 and 3 directly, without going through the messages
        // screen.
        NotificationHelper.showMessageNotification(app, 2, "A free pastry");
        NotificationHelper.showMessageNotification(app, 3, "How was your visit?");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Without a message id the action is ignored: nothing is sent, cancelled or reloaded
        app.sendBroadcast(new Intent("com.tsc.passconnect.MESSAGE_DELETE").setClass(app, NotificationActionBroadcastReceiver.class));
        // Nothing should happen here, so there is no condition to wait for. The loop idles the
        // main looper for about one second (50 × 20 ms) instead.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNull(MainApp.getInstance().getMessages());
        assertEquals(2, notifications.size());

        // Notifications are tagged "loyalty" with the message id. actions[0] marks the message
        // read and makes MainApp reload its messages, which stops them being null.
        notifications.getNotification("loyalty", 2).actions[0].actionIntent.send();
        waitFor(() -> MainApp.getInstance().getMessages() != null);
        assertNotNull(message(2).getReadDateTime());
        // actions[1] deletes message 3, leaving 2 messages. Both notifications are gone by the
        // end, since each handled action also cancels its notification.
        notifications.getNotification("loyalty", 3).actions[1].actionIntent.send();
        waitFor(() -> MainApp.getInstance().getMessages().length == 2);
        assertEquals(0, notifications.size());
    }
}
