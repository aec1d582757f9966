package com.selbetia.passconnect.constants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The countries the address forms offer, in spinner order, each with its states or provinces
 * (postal abbreviations). The keys are the Locale.US and Locale.CANADA instances themselves.
 */
public final class LocaleData {

    public static final Map<Locale, String[]> STATES_BY_COUNTRY;

    static {
        Map<Locale, String[]> states = new LinkedHashMap<>();
        states.put(Locale.US, new String[] {
                "AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC", "FL", "GA", "HI", "ID", "IL", "IN",
                "IA", "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH",
                "NJ", "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT",
                "VT", "VA", "WA", "WV", "WI", "WY"});
        states.put(Locale.CANADA, new String[] {
                "AB", "BC", "MB", "NB", "NL", "NS", "NT", "NU", "ON", "PE", "QC", "SK", "YT"});
        STATES_BY_COUNTRY = Collections.unmodifiableMap(states);
    }

    private LocaleData() {
    }
}
