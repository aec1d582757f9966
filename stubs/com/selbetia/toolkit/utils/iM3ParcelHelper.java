// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.utils;

import android.os.Parcel;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Writes and reads the values Parcel has no call for: booleans, and nullable Integer,
 * BigDecimal and Date (a presence byte, then the value).
 */
public final class iM3ParcelHelper {

    private iM3ParcelHelper() {
    }

    public static void write(Parcel dest, boolean value) {
        dest.writeByte((byte) (value ? 1 : 0));
    }

    /** Reads a boolean. */
    public static boolean readBoolean(Parcel in) {
        return in.readByte() != 0;
    }

    public static void write(Parcel dest, Integer value) {
        dest.writeByte((byte) (value != null ? 1 : 0));
        if (value != null) dest.writeInt(value);
    }

    /** Reads a nullable Integer. */
    public static Integer readInteger(Parcel in) {
        return in.readByte() != 0 ? in.readInt() : null;
    }

    public static void write(Parcel dest, BigDecimal value) {
        dest.writeString(value != null ? value.toString() : null);
    }

    /** Reads a nullable BigDecimal. */
    public static BigDecimal readBigDecimal(Parcel in) {
        String value = in.readString();
        return value != null ? new BigDecimal(value) : null;
    }

    public static void write(Parcel dest, Date value) {
        dest.writeByte((byte) (value != null ? 1 : 0));
        if (value != null) dest.writeLong(value.getTime());
    }

    /** Reads a nullable Date. */
    public static Date readDate(Parcel in) {
        return in.readByte() != 0 ? new Date(in.readLong()) : null;
    }
}
