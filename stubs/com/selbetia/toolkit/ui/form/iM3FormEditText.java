// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.ui.form;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A text field of an iM3Form: its text is validated and a failing rule's message is shown with
 * setError.
 */
public class iM3FormEditText extends EditText {

    public iM3FormEditText(Context context) {
        super(context);
    }

    public iM3FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public iM3FormEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
