package com.selbetia.passconnect.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import com.tsc.passconnect.R;

/** The app's indeterminate, non-cancelable "please wait" dialog */
public class PMProgressDialog extends ProgressDialog {

    public PMProgressDialog(Activity activity) {
        super(activity);
        setIndeterminate(true);
        setCancelable(false);
        setMessage(activity.getString(R.string.progress_please_wait));
    }

    /** Creates the dialog for the activity and shows it */
    public static PMProgressDialog show(Activity activity) {
        PMProgressDialog dialog = new PMProgressDialog(activity);
        dialog.show();
        return dialog;
    }
}
