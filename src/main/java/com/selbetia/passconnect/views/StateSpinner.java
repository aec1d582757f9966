/*
 * Provides a form spinner listing the states of one country, taken from
 * LocaleData.STATES_BY_COUNTRY, with a null placeholder at position 0. Construction leaves only
 * that placeholder. setCountryAndState rebuilds the list for a given country, selects a state
 * matching by name, and enables the spinner only when the country has states. The chosen country
 * is kept in a field for later reading, and the nested Adapter draws placeholder and state rows.
 */
package com.selbetia.passconnect.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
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
public class StateSpinner extends iM3SimpleFormSpinner {
    /**
     * Holds the last country passed to setCountryAndState; it is null until that method is first
     * called.
     */
    private Locale country;

    public StateSpinner(Context context) {
        super(context);
        populateAdapter(context);
    }

    public StateSpinner(Context context, int mode) {
        super(context, mode);
        populateAdapter(context);
    }

    public StateSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        populateAdapter(context);
    }

    public StateSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        populateAdapter(context);
    }

    public StateSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        populateAdapter(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StateSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode) {
        super(context, attrs, defStyleAttr, defStyleRes, mode);
        populateAdapter(context);
    }

    /**
     * Starts with just the placeholder, so the spinner shows its state label before any country is
     * set.
     */
    private void populateAdapter(Context context) {
        Adapter adapter = new StateSpinner.Adapter(context);
        adapter.add(null);
        super.setAdapter(adapter);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        throw new UnsupportedOperationException("I've got my own adapter.");
    }

    public Locale getCountry() {
        return country;
    }

    /**
     * Rebuilds the items on every call, so no state from a previous country remains. A country
     * with no entry in the map disables the spinner and leaves the placeholder selected.
     */
    public void setCountryAndState(@Nullable Locale country, @Nullable String state) {
        Adapter adapter = (Adapter) getAdapter();
        adapter.clear();
        adapter.add(null);

        int stateIndex = 0;
        String[] states = LocaleData.STATES_BY_COUNTRY.get(country);

        if(states != null) {
            setEnabled(true);
            // Matching ignores case and the loop keeps scanning, so the last match wins, and a
            // null or unmatched state leaves index 0. Example: states {"Alberta", "Ontario"} with
            // state "ontario" gives stateIndex 2.
            for(int i = 0; i < states.length; i++) {
                adapter.add(states[i]);

                // offset by one for the leading placeholder entry
                if(states[i].equalsIgnoreCase(state)) {
                    stateIndex = i + 1;
                }
            }
        } else {
            setEnabled(false);
        }

        // Selects only after all items are added, so the index is valid for the new list.
        setSelection(stateIndex);
        this.country = country;
    }

    public static class Adapter extends ArrayAdapter<String> {
        public Adapter(Context context) {
            super(context, R.layout.profile_edit_spinner_item);
        }

        /**
         * The null row shows the state label in the lightest color as a hint, and other rows show
         * the state name in dark text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;

            if(convertView == null) {
                tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.profile_edit_spinner_item, parent, false);
            } else {
                tv = (TextView) convertView;
            }

            String state = getItem(position);

            if(state == null) {
                tv.setText(R.string.edit_profile_label_state);
                tv.setTextColor(getContext().getResources().getColor(R.color.text_lightest));
            } else {
                tv.setText(state);
                tv.setTextColor(getContext().getResources().getColor(R.color.text_dark));
            }

            return tv;
        }

        /**
         * Dropdown rows use the platform layout and show the empty-choice string for the null row.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView tv;

            if(convertView == null) {
                tv = (TextView) LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            } else {
                tv = (TextView) convertView;
            }

            String state = getItem(position);

            if(state == null) {
                tv.setText(getContext().getString(R.string.edit_profile_empty_spinner));
            } else {
                tv.setText(state);
            }

            return tv;
        }
    }
}
