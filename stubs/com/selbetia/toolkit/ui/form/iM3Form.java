// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.ui.form;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A set of fields (text fields and iM3SimpleFormSpinners), each with its rules in order.
 */
public class iM3Form {
    private final List<View> mFields = new ArrayList<>();
    private final List<List<iM3FormValidator>> mValidators = new ArrayList<>();

    /**
     * Adds a field with the rules its value must meet, checked in the given order.
     */
    public iM3Form addField(View field, iM3FormValidator... validators) {
        mFields.add(field);
        mValidators.add(Arrays.asList(validators));
        return this;
    }

    /**
     * Checks every field: the first rule a field fails puts its message on the field, a field
     * that passes has its message cleared.
     *
     * @return true when every field passed.
     */
    public boolean validate() {
        boolean valid = true;
        for (int i = 0; i < mFields.size(); i++) {
            View field = mFields.get(i);
            String value = field instanceof iM3SimpleFormSpinner
                    ? ((iM3SimpleFormSpinner) field).getValue() : ((TextView) field).getText().toString();
            String error = null;
            for (iM3FormValidator validator : mValidators.get(i)) {
                if (!validator.isValid(value)) {
                    error = validator.getErrorMessage();
                    valid = false;
                    break;
                }
            }
            if (field instanceof iM3SimpleFormSpinner) {
                ((iM3SimpleFormSpinner) field).setError(error);
            } else {
                ((TextView) field).setError(error);
            }
        }
        return valid;
    }
}
