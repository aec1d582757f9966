// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog around an iM3MonthYearPicker; OK hands the picked year and month to the listener.
 */
public class iM3MonthYearPickerDialog extends AlertDialog {

    /** Hears the month and year picked. */
    public interface OnDateSetListener {
        /** monthOfYear is zero-based, as Calendar counts months. */
        void onDateSet(iM3MonthYearPicker view, int year, int monthOfYear);
    }

    public iM3MonthYearPickerDialog(Context context, final OnDateSetListener listener, int year, int monthOfYear) {
        super(context);
        final iM3MonthYearPicker picker = new iM3MonthYearPicker(context, year, monthOfYear);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onDateSet(picker, picker.getYear(), picker.getMonth());
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }
}
