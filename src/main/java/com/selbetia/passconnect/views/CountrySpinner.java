/*
 * Provides a form spinner whose choices are fixed to the countries keyed in
 * LocaleData.STATES_BY_COUNTRY, with a null placeholder row first. Each constructor chains to its
 * iM3SimpleFormSpinner counterpart, then builds and installs the nested Adapter, so the list is
 * filled as soon as the view exists. The Adapter draws the selected row and the dropdown rows with
 * different layouts, and shows hint text for the null row.
 */
package com.selbetia.passconnect.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.selbetia.passconnect.constants.LocaleData;
import com.selbetia.toolkit.ui.form.iM3SimpleFormSpinner;
import com.tsc.passconnect.R;

import java.util.Locale;

@SuppressWarnings("unused")
public class CountrySpinner extends iM3SimpleFormSpinner {
    /**
     * Each constructor installs the country list right after the superclass constructor, so a new
     * constructor must call populateAdapter too or it will not get the list.
     */
    public CountrySpinner(Context context) {
        super(context);
        populateAdapter(context);
    }

    public CountrySpinner(Context context, int mode) {
        super(context, mode);
        populateAdapter(context);
    }

    public CountrySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        populateAdapter(context);
    }

    public CountrySpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        populateAdapter(context);
    }

    public CountrySpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        populateAdapter(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CountrySpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode) {
        super(context, attrs, defStyleAttr, defStyleRes, mode);
        populateAdapter(context);
    }

    private void populateAdapter(Context context) {
        Adapter adapter = new CountrySpinner.Adapter(context);
        // leading empty entry acts as the "no country selected" placeholder
        adapter.add(null);

        // Countries are added in the key iteration order of STATES_BY_COUNTRY, so that map decides
        // the list order. Position 0 stays the placeholder, and the k-th key (counting from 0)
        // lands at position k+1.
        for(Locale country : LocaleData.STATES_BY_COUNTRY.keySet()) {
            adapter.add(country);
        }

        // Calls the superclass method directly because this class's own setAdapter override always
        // throws.
        super.setAdapter(adapter);
    }

    /**
     * Rejects any outside adapter, so the items stay Locale values with a null first entry, which
     * the rendering code relies on.
     */
    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        throw new UnsupportedOperationException("I've got my own adapter.");
    }

    public static class Adapter extends ArrayAdapter<Locale> {
        public Adapter(Context context) {
            super(context, R.layout.profile_edit_spinner_item);
        }

        /**
         * Renders the collapsed, selected row. The null placeholder shows the country label in the
         * lightest text color, and a real country shows its display name in the dark color.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;

            // Reuses a recycled view when one is offered, and casts it to a TextView as inflated
            // below.
            if(convertView == null) {
                tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.profile_edit_spinner_item, parent, false);
            } else {
                tv = (TextView) convertView;
            }

            Locale country = getItem(position);

            if(country == null) {
                tv.setText(R.string.edit_profile_label_country);
                tv.setTextColor(getContext().getResources().getColor(R.color.text_lightest));
            } else {
                // getDisplayCountry uses the device's default locale, so Locale.GERMANY shows as
                // Germany on an English device.
                tv.setText(country.getDisplayCountry());
                tv.setTextColor(getContext().getResources().getColor(R.color.text_dark));
            }

            return tv;
        }

        /**
         * Dropdown rows use the platform's simple dropdown layout. The null row gets the
         * empty-choice string instead of the label, and no text color is set here.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView tv;

            if(convertView == null) {
                tv = (TextView) LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            } else {
                tv = (TextView) convertView;
            }

            Locale country = getItem(position);

            if(country == null) {
                tv.setText(getContext().getString(R.string.edit_profile_empty_spinner));
            } else {
                tv.setText(country.getDisplayCountry());
            }

            return tv;
        }
    }
}
