/*
 * Gives Gson adapters for dates and for PMTypes enums, and returns null for every other type so
 * Gson falls back to its own adapters. Both adapters are wrapped in nullSafe, so JSON null reads
 * as null and a null field writes as JSON null.
 */
package com.selbetia.passconnect.api;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.selbetia.passconnect.api.constants.PMTypes;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes the API's own value forms: PMTypes enums as their integer ids, dates as
 * ISO-8601 text in UTC (read with any offset, or none meaning UTC).
 */
public class PMTypeAdapterFactory implements TypeAdapterFactory {

    /**
     * Group 1 is the date and time to the second, group 2 the optional fraction digits, and group
     * 3 the optional zone: "Z", or an offset such as "+02:00" or "+0200".
     */
    private static final Pattern ISO_8601 = Pattern.compile(
            "(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)(?:\\.(\\d+))?(Z|[+-]\\d\\d:?\\d\\d)?");

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();
        if (raw == Date.class) {
            return (TypeAdapter<T>) new DateAdapter().nullSafe();
        }
        // Only enums that carry PMTypes ids get the id adapter; getEnumConstants supplies the
        // constants searched when reading.
        if (raw.isEnum() && PMTypes.Identified.class.isAssignableFrom(raw)) {
            return (TypeAdapter<T>) new IdAdapter(raw.getEnumConstants()).nullSafe();
        }
        return null;
    }

    /** A PMTypes enum as its id; an id not listed reads as null. */
    private static final class IdAdapter extends TypeAdapter<Object> {
        private final Object[] mConstants;

        IdAdapter(Object[] constants) {
            mConstants = constants;
        }

        @Override
        public void write(JsonWriter out, Object value) throws IOException {
            out.value(((PMTypes.Identified) value).getId());
        }

        @Override
        public Object read(JsonReader in) throws IOException {
            // A non-numeric value makes nextInt throw, while an unknown id, such as 7 for
            // PassType's five constants, reads as null.
            int id = in.nextInt();
            for (Object constant : mConstants) {
                if (((PMTypes.Identified) constant).getId() == id) {
                    return constant;
                }
            }
            return null;
        }
    }

    /** A date as ISO-8601 text. */
    private static final class DateAdapter extends TypeAdapter<Date> {

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            // A new formatter on each call, since SimpleDateFormat is not thread-safe; the output
            // always carries milliseconds and the Z suffix, in UTC.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            out.value(format.format(value));
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            String text = in.nextString();
            Matcher m = ISO_8601.matcher(text);
            if (!m.matches()) {
                throw new JsonSyntaxException("Not an ISO-8601 date: " + text);
            }
            String zone = m.group(3);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            // No zone, or "Z", means UTC; an offset becomes a custom id such as "GMT+02:00", which
            // TimeZone accepts with or without the colon.
            format.setTimeZone(TimeZone.getTimeZone(zone == null || zone.equals("Z") ? "UTC" : "GMT" + zone));
            try {
                // Only group 1 goes through the formatter; the fraction is added afterwards and
                // truncated rather than rounded, so ".9999" adds 999.
                long time = format.parse(m.group(1)).getTime();
                if (m.group(2) != null) {
                    // Fractional seconds to milliseconds: ".5" is 500, ".1234" is 123.
                    time += Long.parseLong((m.group(2) + "00").substring(0, 3));
                }
                return new Date(time);
            } catch (ParseException e) {
                // Rethrown so a parse failure reaches the caller as the same Gson syntax error as
                // a string that does not match the pattern.
                throw new JsonSyntaxException(e);
            }
        }
    }
}
