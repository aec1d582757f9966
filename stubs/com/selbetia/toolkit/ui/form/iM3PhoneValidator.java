// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.ui.form;

/**
 * The value is a North American phone number as typed or formatted, e.g. "(555) 123-4567":
 * only digits and the characters + ( ) - . and space, with 10 digits, or 11 starting with 1.
 */
public class iM3PhoneValidator extends iM3FormValidator {

    public iM3PhoneValidator(String errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean isValid(String value) {
        if (!value.matches("[0-9+().\\- ]*")) {
            return false;
        }
        String digits = value.replaceAll("\\D", "");
        return digits.length() == 10 || (digits.length() == 11 && digits.charAt(0) == '1');
    }
}
