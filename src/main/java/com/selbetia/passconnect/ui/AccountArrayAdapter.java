/*
 * Adapts a list of accounts to list rows using the view holder pattern. getView inflates a row
 * only when no recycled row is given, keeps its holder in the view tag, and rebinds that holder to
 * the item at the position. The holder builds on the shared account binding and adds a favorite
 * marker, a two-line address subtitle and a formatted phone number, all recomputed on every bind.
 */
package com.selbetia.passconnect.ui;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.toolkit.utils.iM3StringFormatter;
import com.tsc.passconnect.R;

import java.util.Locale;

public class AccountArrayAdapter extends ArrayAdapter<PMAccount>
{
    public AccountArrayAdapter(Context context)
    {
        // The layout resource is passed to the superclass, but getView below inflates the rows
        // itself.
        super(context, R.layout.account_list_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        // Only a new row gets a holder, so a recycled convertView must already carry its holder in
        // the tag.
        if(convertView == null) {
            // First view creation
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.account_list_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // Recycled view, get viewholder and update with new data
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.bind(getItem(position));

        return convertView;
    }

    private class ViewHolder extends AccountViewHolder
    {
        public ViewHolder(View itemView)
        {
            super(itemView);
        }

        @Override
        public void bind(PMAccount account)
        {
            // The inherited binding runs before the favorite, address and phone updates below.
            super.bind(account);

            // Both branches set visibility, because a recycled row otherwise keeps whatever state
            // its previous account left.
            if(isFavorite()) {
                favoriteIndicator.setVisibility(View.VISIBLE);
            } else {
                favoriteIndicator.setVisibility(View.GONE);
            }

            subtitleView.setText(buildAddress());

            String phoneNumber = this.account.getPhone();
            if(!TextUtils.isEmpty(phoneNumber)) {
                // Formatted with the device locale's country as the default region; shown as
                // given when it cannot be formatted.
                String formatted = PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().getCountry());
                phoneView.setText(formatted != null ? formatted : phoneNumber);
                phoneView.setVisibility(View.VISIBLE);
            } else {
                // Hiding the view is needed for the same reason: a recycled row could still show a
                // previous account's number.
                phoneView.setVisibility(View.GONE);
            }
        }

        /**
         * Scans the favorites array linearly and returns true on the first entry equal to the
         * account ID. A null array or no match returns false.
         */
        private boolean isFavorite()
        {
            boolean result = false;

            String[] favorites = MainApp.getInstance().getFavorites();
            if(favorites != null) {
                for(String favorite : favorites) {
                    if(account.getAccountId().equals(favorite)) {
                        return true;
                    }
                }
            }

            return result;
        }

        /**
         * Joins the first address line and the city, state and postal code line, placing a newline
         * only when both are present. For example, "12 Main St" plus a non-empty second line gives
         * two lines, an empty first line gives only the second, and two empty parts give an empty
         * string.
         */
        private String buildAddress()
        {
            StringBuilder builder = new StringBuilder();

            if (!TextUtils.isEmpty(account.getAddressLine1())) {
                builder.append(account.getAddressLine1());
            }

            final String secondLine = iM3StringFormatter.formatCityStatePostalCode(account.getCity(), account.getState(), account.getPostalCode());

            if (!TextUtils.isEmpty(secondLine)) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(secondLine);
            }

            return builder.toString();
        }
    }
}
