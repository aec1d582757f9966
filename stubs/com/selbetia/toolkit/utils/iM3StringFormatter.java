// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.utils;

import android.text.TextUtils;

/**
 * Formats of the texts the screens show.
 */
public final class iM3StringFormatter {

    private iM3StringFormatter() {
    }

    /**
     * "City, ST 12345", leaving out the empty parts; "" when all are empty.
     */
    public static String formatCityStatePostalCode(String city, String state, String postalCode) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(city)) {
            builder.append(city);
        }
        if (!TextUtils.isEmpty(state)) {
            builder.append(builder.length() > 0 ? ", " : "").append(state);
        }
        if (!TextUtils.isEmpty(postalCode)) {
            builder.append(builder.length() > 0 ? " " : "").append(postalCode);
        }
        return builder.toString();
    }
}
