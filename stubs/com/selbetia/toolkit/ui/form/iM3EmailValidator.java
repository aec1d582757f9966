// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.ui.form;

import android.util.Patterns;

/**
 * The value is an email address (blanks around it ignored).
 */
public class iM3EmailValidator extends iM3FormValidator {

    public iM3EmailValidator(String errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean isValid(String value) {
        return Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }
}
