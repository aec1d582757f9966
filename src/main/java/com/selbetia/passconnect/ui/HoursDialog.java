/*
 * Shows a dialog listing opening hours, one row per day, with the current weekday highlighted.
 * newInstance stores the hours in the fragment arguments, setArguments reads them back into a
 * field, and onCreateView hands the days to an inner ArrayAdapter. The adapter names each day from
 * a string array and joins that day's open-close ranges, formatted as UTC short times.
 */
package com.selbetia.passconnect.ui;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.api.domainobjects.PMHoursOfOperation;
import com.selbetia.passconnect.api.domainobjects.PMHoursOfOperationDay;
import com.selbetia.passconnect.api.domainobjects.PMHoursOfOperationTime;
import com.tsc.passconnect.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class HoursDialog extends DialogFragment {

    private HoursAdapter adapter;
    private PMHoursOfOperation hours;
    private ListView listView;

    /**
     * Creates the dialog this way so the hours travel in the arguments bundle rather than a
     * constructor.
     */
    static HoursDialog newInstance(PMHoursOfOperation hours) {
        HoursDialog dialog = new HoursDialog();

        Bundle args = new Bundle();
        args.putParcelable("hours", hours);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Reads the hours whenever arguments are set, so onCreateView can use the field without
        // touching the bundle.
        hours = args.getParcelable("hours");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hours_dialog, container);

        getDialog().setTitle(R.string.title_hours);

        adapter = new HoursAdapter(getActivity());

        listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);

        // Days are shown in the order getDays() returns them.
        adapter.addAll(hours.getDays());

        return view;
    }

    private class HoursAdapter extends ArrayAdapter<PMHoursOfOperationDay> {
        private final int dayOfWeek;
        private final DateFormat timeFormat;

        public HoursAdapter(Context context) {
            super(context, 0);
            // Today is captured once, so the highlight does not move if the dialog stays open past
            // midnight.
            dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

            // Works on a copy so the UTC calendar set below stays with this adapter. Formatting in
            // UTC shows the stored open and close times without shifting them to the device's time
            // zone.
            timeFormat = (DateFormat) DateFormat.getTimeInstance(DateFormat.SHORT).clone();
            timeFormat.setCalendar(new GregorianCalendar(TimeZone.getTimeZone("UTC")));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Rows are recycled, so the holder is created only for new views and reused through
            // the view tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.hours_list_item, parent, false);

                holder = new ViewHolder(
                        (TextView) convertView.findViewById(R.id.text_day),
                        (TextView) convertView.findViewById(R.id.text_hours));

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PMHoursOfOperationDay day = getItem(position);

            holder.dayView.setText(dayName(day.getDay()));
            holder.hoursView.setText(formatHours(day.getTimes()));

            // Stripes rows: even positions use list_bg and odd positions use list_bg_alt.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(getResources().getColor(R.color.list_bg));
            } else {
                convertView.setBackgroundColor(getResources().getColor(R.color.list_bg_alt));
            }

            int color;
            // The day index is 0-based from Sunday, while DAY_OF_WEEK is 1-based from Sunday. On a
            // Monday, dayOfWeek is 2, so the day with index 1 is drawn in the brand color.
            if (day.getDay() + 1 == dayOfWeek) {
                color = getResources().getColor(R.color.brand);
            } else {
                color = Color.DKGRAY;
            }

            holder.hoursView.setTextColor(color);
            holder.dayView.setTextColor(color);

            return convertView;
        }

        private String dayName(int dayIndex) {
            String[] days = getResources().getStringArray(R.array.hours_days);
            // An index past the end of the hours_days array gives an empty name instead of an
            // exception.
            return dayIndex < days.length ? days[dayIndex] : "";
        }

        private String formatHours(PMHoursOfOperationTime[] times) {
            String val = "";

            // Puts one range per line, e.g. two ranges give "9:00 AM - 12:00 PM\n1:00 PM - 5:00
            // PM". An empty array gives "".
            for (PMHoursOfOperationTime time : times) {
                if (!val.isEmpty()) {
                    val += "\n";
                }
                val += timeFormat.format(time.getOpen()) + " - " + timeFormat.format(time.getClose());
            }

            return val;
        }

        private class ViewHolder {
            final TextView dayView;
            final TextView hoursView;

            public ViewHolder(TextView dayView, TextView hoursView) {
                this.dayView = dayView;
                this.hoursView = hoursView;
            }
        }
    }
}
