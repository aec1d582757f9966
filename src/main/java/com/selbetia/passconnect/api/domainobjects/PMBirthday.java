/*
 * Holds a birthday as separate year, month and day ints, parsed from and formatted to
 * year/month/day text and carried through a Parcel. Values are not range-checked, so a month of 13
 * is stored as given.
 */
package com.selbetia.passconnect.api.domainobjects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * This domain object is used for birthdays. It represents the date components along with
 * a toString() method which returns the date formatted as year/month/day.
 */
public final class PMBirthday implements Parcelable
{



    // PRIVATE MEMBER VARIABLES *****************************************************************
    //
    private int mDay;
    private int mMonth;
    private int mYear;

    // CONSTRUCTORS *****************************************************************************
    //
    public PMBirthday() { }
    /**
     * Splits on slashes and needs exactly three parts. "1990/7/4" gives year 1990, month 7, day 4,
     * while "1990/7" throws IllegalArgumentException and a non-numeric part makes parseInt throw
     * NumberFormatException.
     */
    public PMBirthday(String birthdayString)
    {
        // Trailing empty parts are dropped by split, so "1990/7/" has two parts and is rejected.
        String[] birthdayComponents = birthdayString.split("/");
        if (birthdayComponents.length != 3)
            throw new IllegalArgumentException("Invalid date format.");

        mYear = Integer.parseInt(birthdayComponents[0]);
        mMonth = Integer.parseInt(birthdayComponents[1]);
        mDay = Integer.parseInt(birthdayComponents[2]);
    }
    /**
     * Takes the year first, matching the order of the string form.
     */
    public PMBirthday(int year, int month, int day)
    {
        mDay = day;
        mMonth = month;
        mYear = year;
    }
    /**
     * Reads day, month, year, the same order writeToParcel writes them.
     */
    public PMBirthday(Parcel in)
    {
        mDay = in.readInt();
        mMonth = in.readInt();
        mYear = in.readInt();
    }



    // PARCELABLE *******************************************************************************
    //
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mDay);
        dest.writeInt(mMonth);
        dest.writeInt(mYear);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    // CREATOR **********************************************************************************
    //
    public static final Creator<PMBirthday> CREATOR = new Creator<PMBirthday>()
    {
        @Override
        public PMBirthday createFromParcel(Parcel in)
        {
            return new PMBirthday(in);
        }
        @Override
        public PMBirthday[] newArray(int size)
        {
            return new PMBirthday[size];
        }
    };


    // GETTERS / SETTERS ************************************************************************
    //
    public int getDay()
    {
        return mDay;
    }
    /**
     * Setters return this so fields can be changed in one chain.
     */
    public PMBirthday setDay(int value)
    {
        mDay = value;
        return this;
    }

    public int getMonth()
    {
        return mMonth;
    }
    public PMBirthday setMonth(int value)
    {
        mMonth = value;
        return this;
    }

    public int getYear()
    {
        return mYear;
    }
    public PMBirthday setYear(int value)
    {
        mYear = value;
        return this;
    }


    // INHERITED OVERRIDES **********************************************************************
    //
    @Override
    public String toString()
    {
        // Locale.US keeps the digits ASCII. No padding is added, so "1990/07/04" parses and then
        // formats back as "1990/7/4".
        return String.format(Locale.US, "%d/%d/%d", mYear, mMonth, mDay);
    }
}
