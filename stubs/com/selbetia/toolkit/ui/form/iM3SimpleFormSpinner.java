// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.ui.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * A spinner field of an iM3Form: its value is the selected item's text ("" for none), and a
 * failing rule's message is shown on the selected item's view.
 */
public class iM3SimpleFormSpinner extends Spinner {

    public iM3SimpleFormSpinner(Context context) {
        super(context);
    }

    public iM3SimpleFormSpinner(Context context, int mode) {
        super(context, mode);
    }

    public iM3SimpleFormSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public iM3SimpleFormSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public iM3SimpleFormSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public iM3SimpleFormSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode) {
        super(context, attrs, defStyleAttr, defStyleRes, mode);
    }

    /** The selected item's text, or "" when nothing (or the null placeholder) is selected. */
    String getValue() {
        Object item = getSelectedItem();
        return item != null ? item.toString() : "";
    }

    /** Shows the message (null clears it) on the selected item's view, when that is a text. */
    void setError(String message) {
        View selected = getSelectedView();
        if (selected instanceof TextView) {
            ((TextView) selected).setError(message);
        }
    }
}
