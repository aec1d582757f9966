/*
 * Adds a 20-second watchdog to a progress-dialog listener: if no outcome arrives in time, progress
 * is hidden and a timeout dialog offers to retry the same connection. onStarted saves the
 * connection and starts the timer. Retrying shows progress again, calls retry() on the connection
 * and restarts the timer. Any outcome cancels the timer, sets it to null and dismisses a pending
 * timeout dialog.
 */
package com.selbetia.passconnect.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.selbetia.passconnect.api.PMConnection;
import com.selbetia.passconnect.api.PMError;
import com.tsc.passconnect.R;

import java.util.Timer;
import java.util.TimerTask;

public class RetryConnectionListener<Model> extends ProgressDialogConnectionListener<Model> {
    /**
     * Null whenever no watchdog is armed; the UI runnable checks this.
     */
    private Timer retryTimer = null;
    PMConnection<Model> connection = null;
    private AlertDialog timeoutDialog = null;

    public RetryConnectionListener(Activity activity, ErrorHandler errorHandler) {
        super(activity, errorHandler);
    }

    final void startRetryTimer() {
        // The timer of an earlier try has fired by now; cancelling it ends its thread.
        if (retryTimer != null) retryTimer.cancel();
        retryTimer = new Timer();
        // Fires once after 20000 ms, which is 20 seconds; the task runs on the timer's own thread,
        // so the dialog work is posted to the activity's UI thread.
        retryTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // An outcome that arrived after the timer fired has cancelled the retry.
                            if (retryTimer == null) return;
                            RetryConnectionListener.this.hideProgress();
                            RetryConnectionListener.this.showTimeoutDialog();
                        }
                    });
                }
            }
        }, 20000L);
    }

    /**
     * Both fields are nulled, so a second call does nothing.
     */
    private void cancelRetry() {
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
        if (timeoutDialog != null) {
            timeoutDialog.dismiss();
            timeoutDialog = null;
        }
    }

    /**
     * The cancel button only closes the dialog, leaving the connection as it is and progress
     * hidden.
     */
    final void showTimeoutDialog() {
        timeoutDialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.user_interface_timeout_title)
            .setMessage(R.string.user_interface_timeout_message)
            .setPositiveButton(R.string.user_interface_timeout_positive_button, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Showing progress again re-adds this listener to the shared set, which
                    // hideProgress left when the timer fired.
                    showProgress();
                    if (connection != null) {
                        connection.retry();
                        startRetryTimer();
                    }
                }
            })
            .setNegativeButton(R.string.action_cancel, null)
            .show();
    }

    @Override
    public void onStarted(PMConnection<Model> connection) {
        super.onStarted(connection);
        // Kept so the timeout dialog can retry it.
        this.connection = connection;
        startRetryTimer();
    }

    @Override
    public void onCanceled() {
        super.onCanceled();
        cancelRetry();
    }

    @Override
    public void onFailed(PMError error) {
        super.onFailed(error);
        cancelRetry();
    }

    @Override
    public void onCompleted(Model value) {
        // The parent leaves onCompleted abstract, so this supplies the hiding; subclasses that
        // override it need to call super or hide progress and cancel the retry themselves.
        hideProgress();
        cancelRetry();
    }
}
