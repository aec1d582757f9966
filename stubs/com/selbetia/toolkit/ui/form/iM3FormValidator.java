// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.ui.form;

/**
 * One rule a form field's value must meet, and the message shown on the field when it doesn't.
 */
public abstract class iM3FormValidator {
    private final String mErrorMessage;

    public iM3FormValidator() {
        this(null);
    }

    public iM3FormValidator(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    /** True when the field's value meets the rule. */
    public abstract boolean isValid(String value);

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
