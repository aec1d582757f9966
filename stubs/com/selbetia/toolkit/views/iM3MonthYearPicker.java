// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;

/**
 * Picks a month (zero-based, as Calendar counts them) and a year, 1900 to 2100 as the
 * platform's date picker offers.
 */
public class iM3MonthYearPicker extends LinearLayout {
    private final NumberPicker mMonth;
    private final NumberPicker mYear;

    public iM3MonthYearPicker(Context context, int year, int monthOfYear) {
        super(context);
        setOrientation(HORIZONTAL);
        mMonth = new NumberPicker(context);
        mMonth.setMinValue(0);
        mMonth.setMaxValue(11);
        // The symbols hold a 13th, empty month for lunar calendars.
        mMonth.setDisplayedValues(Arrays.copyOf(DateFormatSymbols.getInstance().getShortMonths(), 12));
        mMonth.setValue(monthOfYear);
        mYear = new NumberPicker(context);
        mYear.setMinValue(1900);
        mYear.setMaxValue(2100);
        mYear.setValue(year);
        addView(mMonth, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mYear, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public int getYear() {
        return mYear.getValue();
    }

    /** The month, 0 for January. */
    public int getMonth() {
        return mMonth.getValue();
    }
}
