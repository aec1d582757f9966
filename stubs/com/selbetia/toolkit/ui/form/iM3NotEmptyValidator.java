// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.ui.form;

/**
 * The value holds something besides blanks.
 */
public class iM3NotEmptyValidator extends iM3FormValidator {

    public iM3NotEmptyValidator(String errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean isValid(String value) {
        return value != null && value.trim().length() > 0;
    }
}
