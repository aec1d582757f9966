package com.selbetia.passconnect.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.api.PMError;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.ui.LoginActivity;
import com.tsc.passconnect.R;

/**
 * Tells the user about a failed call. handleError passes the error to onError; the nested
 * handlers show an alert (General), send a signed-out user to sign in (Authorization) or offer to
 * try again (Retry).
 */
public abstract class ErrorHandler {

    public void handleError(PMError error) {
        onError(error);
    }

    public abstract void onError(PMError error);

    /**
     * An alert with a title and a message, by default the connection error ones. Subclasses may
     * choose them per error.
     */
    public static class General extends ErrorHandler {
        private final Activity activity;
        private final int titleId;
        private final int messageId;

        public General(Activity activity) {
            this(activity, R.string.common_error_connection_title, R.string.common_error_connection_message);
        }

        public General(Activity activity, int titleId, int messageId) {
            this.activity = activity;
            this.titleId = titleId;
            this.messageId = messageId;
        }

        @Override
        public void onError(PMError error) {
            new AlertDialog.Builder(activity)
                    .setTitle(getErrorTitle(error))
                    .setMessage(getErrorMessage(error))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }

        protected String getErrorTitle(PMError error) {
            return activity.getString(titleId);
        }

        protected String getErrorMessage(PMError error) {
            return activity.getString(messageId);
        }
    }

    /**
     * A 401 or 403 means the sign-in is gone: the user is signed out and sent to LoginActivity,
     * which comes back to this screen afterwards. Other errors show the general alert.
     */
    public static class Authorization extends General {
        private final Activity activity;

        public Authorization(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        public void onError(PMError error) {
            HttpStatusCode statusCode = HttpStatusCode.getByStatusCode(error.getHttpResponse().getStatusCode());
            if (statusCode == HttpStatusCode.UNAUTHORIZED || statusCode == HttpStatusCode.FORBIDDEN) {
                MainApp.getInstance().logOut();
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("activity_component_name", activity.getComponentName());
                activity.startActivity(intent);
                activity.finish();
            } else {
                super.onError(error);
            }
        }
    }

    /**
     * Asks whether to try again: yes calls onRetry, no calls onCancel.
     */
    public abstract static class Retry extends ErrorHandler {
        private final Activity activity;

        public Retry(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onError(PMError error) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.common_error_connection_title)
                    .setMessage(R.string.common_error_connection_message_retry)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onRetry();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancel();
                        }
                    })
                    .show();
        }

        protected abstract void onRetry();

        protected abstract void onCancel();
    }
}
