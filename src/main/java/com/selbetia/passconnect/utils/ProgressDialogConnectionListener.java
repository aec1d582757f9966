/*
 * Shows one shared progress dialog per activity while any of its requests run, for listeners that
 * extend this class and implement onCompleted. A static map from activity to Info holds the dialog
 * and the set of listeners using it. showProgress adds this listener and shows the dialog;
 * hideProgress removes it and, once the set is empty, dismisses the dialog and drops the map
 * entry. Failures hide progress first and then go to the error handler.
 */
package com.selbetia.passconnect.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import com.selbetia.passconnect.api.PMConnection;
import com.selbetia.passconnect.api.PMConnectionListener;
import com.selbetia.passconnect.api.PMError;
import com.selbetia.passconnect.ui.PMProgressDialog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class ProgressDialogConnectionListener<Model> implements
    PMConnectionListener<Model> {
    /**
     * Static, so it is shared by all listeners; an entry is removed once its last listener hides
     * progress.
     */
    private static HashMap<Activity, Info> dialogInfoByActivity = new HashMap<>();

    private final boolean showDialog;
    private final Activity activity;
    private final ErrorHandler errorHandler;

    /**
     * Defaults: the dialog is shown and errors go to ErrorHandler.General for this activity.
     */
    public ProgressDialogConnectionListener(Activity activity) {
        this(activity, true, new ErrorHandler.General(activity));
    }

    public ProgressDialogConnectionListener(Activity activity, boolean showDialog) {
        this(activity, showDialog, new ErrorHandler.General(activity));
    }

    public ProgressDialogConnectionListener(Activity activity, ErrorHandler errorHandler) {
        this(activity, true, errorHandler);
    }

    public ProgressDialogConnectionListener(Activity activity, boolean showDialog, ErrorHandler errorHandler) {
        this.showDialog = showDialog;
        this.activity = activity;
        this.errorHandler = errorHandler;
    }

    protected void showProgress() {
        Info info = dialogInfoByActivity.get(activity);

        // The first listener for an activity creates that activity's dialog.
        if (info == null) {
            info = new Info(activity);
            dialogInfoByActivity.put(activity, info);
        }

        // Keep track of listeners
        info.getListeners().add(this);

        // Show it
        if (!info.getDialog().isShowing()) {
            info.getDialog().show();
        }
    }

    /**
     * For a listener that never showed progress the removal does nothing, and the dialog closes
     * only if the set is then empty.
     */
    protected void hideProgress() {
        Info info = dialogInfoByActivity.get(activity);

        if (info != null) {
            // No need to keep track of this listener
            info.getListeners().remove(this);

            // If there are no other listeners, hide the dialog
            if (info.getListeners().isEmpty()) {
                if (info.getDialog().isShowing()) {
                    info.getDialog().dismiss();
                }
                dialogInfoByActivity.remove(activity);
            }
        }
    }

    @Override
    public void onStarted(PMConnection<Model> connection) {
        // With showDialog false the listener never joins the set, so it never keeps the dialog
        // open.
        if (showDialog) {
            showProgress();
        }
    }

    @Override
    public void onCanceled() {
        hideProgress();
    }

    @Override
    public void onFailed(PMError error) {
        hideProgress();
        // With a null handler the error goes nowhere after progress is hidden.
        if (errorHandler != null) {
            errorHandler.handleError(error);
        }
    }

    protected Activity getActivity() {
        return activity;
    }

    private static class Info {
        private ProgressDialog dialog;
        /**
         * A set, so a listener that calls showProgress twice counts once and one hideProgress
         * releases it.
         */
        private Set<ProgressDialogConnectionListener> listeners = new HashSet<>();

        public Info(Activity activity) {
            dialog = new PMProgressDialog(activity);
        }

        public Set<ProgressDialogConnectionListener> getListeners() {
            return listeners;
        }

        public ProgressDialog getDialog() {
            return dialog;
        }
    }
}
