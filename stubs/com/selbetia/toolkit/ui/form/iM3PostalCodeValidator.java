// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.ui.form;

import java.util.Locale;

/**
 * The value is a postal code of the locale's country: US "12345" or "12345-6789", Canada
 * "A1A 1A1" (space optional, any case), as typed. Other countries take any value.
 */
public class iM3PostalCodeValidator extends iM3FormValidator {
    private Locale mLocale;

    public iM3PostalCodeValidator(String errorMessage, Locale locale) {
        super(errorMessage);
        mLocale = locale;
    }

    /** The country whose postal codes are checked from now on. */
    public void setLocale(Locale locale) {
        mLocale = locale;
    }

    @Override
    public boolean isValid(String value) {
        String code = value;
        String country = mLocale != null ? mLocale.getCountry() : "";
        if (country.equals("US")) {
            return code.matches("\\d{5}(-\\d{4})?");
        }
        if (country.equals("CA")) {
            return code.matches("[A-Za-z]\\d[A-Za-z] ?\\d[A-Za-z]\\d");
        }
        return true;
    }
}
