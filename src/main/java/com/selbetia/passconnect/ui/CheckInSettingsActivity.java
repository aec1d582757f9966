/*
 * Settings screen for automatic check-in at stores, backed by the default SharedPreferences.
 * Stores come from keys that start with "profile_pass_beacon_name"; the key's suffix is the store
 * id and its value is the label. A master switch kept in "automatic_check_in_enabled" and
 * per-store switches kept in "automatic_check_in_store_enabled" plus the store id both default to
 * true. Toggling either switch saves it and registers or removes beacons through BeaconService.
 * The store list is shown only while the master switch is on.
 */
package com.selbetia.passconnect.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.services.BeaconService;
import com.tsc.passconnect.R;

import java.util.Map;

public class CheckInSettingsActivity extends BaseActivity {

    private SwitchCompat switchEnableAutoCheckIn;

    private SharedPreferences preferences;
    StoreArrayAdapter storeAdapter;
    ListView listView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.check_in_settings_activity);

        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key counts as enabled, so check-in is on until the user turns it off.
        final boolean enabled = this.preferences.getBoolean("automatic_check_in_enabled", true);

        this.storeAdapter = new StoreArrayAdapter(this);

        final Map<String, ?> allPreferences = this.preferences.getAll();
        for (final String key : allPreferences.keySet()) {
            if (key.startsWith("profile_pass_beacon_name")) {
                // Removing the prefix leaves the store id, e.g. "profile_pass_beacon_name42" gives
                // "42"; the stored string becomes the label.
                final String storeId = key.replace("profile_pass_beacon_name", "");
                this.storeAdapter.add(new Store(storeId, this.preferences.getString(key, "")));
            }
        }

        this.listView = (ListView) findViewById(R.id.list);
        // With the master switch off, the list gets no adapter and no stores are shown.
        if (enabled) {
            this.listView.setAdapter(this.storeAdapter);
        }

        this.switchEnableAutoCheckIn = (SwitchCompat) findViewById(R.id.switch_enable_auto_check_in);
        this.switchEnableAutoCheckIn.setChecked(enabled);
        this.switchEnableAutoCheckIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                CheckInSettingsActivity.this.preferences.edit()
                        .putBoolean("automatic_check_in_enabled", isChecked)
                        .apply();
                // Turning the master on registers only stores whose own switch is on. Turning it
                // off removes every store's beacon but keeps the per-store flags, so those choices
                // come back when it is turned on again.
                for (int i = 0; i < CheckInSettingsActivity.this.storeAdapter.getCount(); i++) {
                    final Store store = CheckInSettingsActivity.this.storeAdapter.getItem(i);
                    if (isChecked) {
                        final boolean enabled = CheckInSettingsActivity.this.preferences.getBoolean("automatic_check_in_store_enabled" + store.storeId, true);
                        if (enabled) {
                            BeaconService.registerBeacon(CheckInSettingsActivity.this, store.storeId, store.label);
                        }
                    } else {
                        BeaconService.removeBeacon(CheckInSettingsActivity.this, store.storeId);
                    }
                }

                if (isChecked) {
                    // Setting the adapter again rebuilds the rows from the saved per-store flags.
                    CheckInSettingsActivity.this.listView.setAdapter(CheckInSettingsActivity.this.storeAdapter);
                } else {
                    CheckInSettingsActivity.this.listView.setAdapter(null);
                }
            }
        });
    }

    class StoreArrayAdapter extends ArrayAdapter<Store> {

        public StoreArrayAdapter(final Context context) {
            super(context, 0);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final Store item = this.getItem(position);

            final ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.check_in_settings_list_item, parent, false);
                holder = new ViewHolder((TextView) convertView.findViewById(R.id.text_label),
                        (SwitchCompat) convertView.findViewById(R.id.switch_enable_auto_check_in));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.labelView.setText(item.label);

            // Missing per-store keys count as enabled, matching the default used by the master
            // switch.
            final boolean enabled = CheckInSettingsActivity.this.preferences.getBoolean("automatic_check_in_store_enabled" + item.storeId, true);
            // Detach the listener of a recycled row so restoring the state isn't saved for another store
            holder.switchView.setOnCheckedChangeListener(null);
            holder.switchView.setChecked(enabled);

            // A new listener is attached on each bind and captures this row's current store, so a
            // recycled row saves and toggles the right store.
            holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    CheckInSettingsActivity.this.preferences.edit()
                            .putBoolean("automatic_check_in_store_enabled" + item.storeId, isChecked)
                            .apply();
                    // A per-store change takes effect at once; these rows exist only while the
                    // master switch is on.
                    if (isChecked) {
                        BeaconService.registerBeacon(StoreArrayAdapter.this.getContext(), item.storeId, item.label);
                    } else {
                        BeaconService.removeBeacon(StoreArrayAdapter.this.getContext(), item.storeId);
                    }
                }
            });

            return convertView;
        }

        private class ViewHolder {
            public final TextView labelView;
            public final SwitchCompat switchView;

            public ViewHolder(final TextView labelView, final SwitchCompat switchView) {
                this.labelView = labelView;
                this.switchView = switchView;
            }
        }
    }

    /**
     * One store found in preferences: the id taken from the key suffix and the label taken from
     * the stored value.
     */
    class Store {
        public final String storeId;
        public final String label;

        public Store(final String storeId, final String label) {
            this.storeId = storeId;
            this.label = label;
        }
    }
}
