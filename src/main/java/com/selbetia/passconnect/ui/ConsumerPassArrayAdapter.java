/*
 * Turns each PMConsumerPass into a list row with a strip image, a loyalty balance, a "use now"
 * button and, for some pass types, a "learn more" button. Rows are reused through a ViewHolder
 * kept in the view's tag, so each bind resets the image, the texts, their visibility and the click
 * listeners. "Use now" opens LoyaltyActivity for loyalty passes and RedeemPassActivity for all
 * others, passing the pass as "pass". "Learn more" opens TemplateDetailsActivity with the pass as
 * "template".
 */
package com.selbetia.passconnect.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tsc.passconnect.R;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Adapter for passes
 *
 */
public class ConsumerPassArrayAdapter extends ArrayAdapter<PMConsumerPass> {

    /**
     * Constructor
     *
     * @param context The context for getting resources / layouts / etc
     */
    public ConsumerPassArrayAdapter(Context context) {
        // The layout given to super is not used for views, because getView inflates and binds its
        // own rows.
        super(context, R.layout.account_details_template_list_item);
    }

    @SuppressWarnings("ResourceType")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.account_details_template_list_item, parent, false);
            holder = new ViewHolder((ImageView) convertView.findViewById(R.id.img_strip),
                    (TextView) convertView.findViewById(R.id.text_label),
                    (TextView) convertView.findViewById(R.id.text_value),
                    convertView.findViewById(R.id.btn_use_now),
                    convertView.findViewById(R.id.btn_learn_more));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final PMConsumerPass item = getItem(position);
        // The default strip is set first so a recycled row never keeps the previous pass's image.
        // A non-empty URL is then loaded into the same view by ImageLoader.
        holder.stripView.setImageResource(R.drawable.strip_default);
        if (!TextUtils.isEmpty(item.getCurrentStripImageUrl())) {
            ImageLoader.getInstance().displayImage(item.getCurrentStripImageUrl(), holder.stripView);
        }

        // For points, the plural form is picked from the integer count; in English a count of 1
        // selects the "one" form. The value shows that same integer.
        if (item.getLoyaltyTransactionType() == PMTypes.PassTemplateLoyaltyTransactionType.POINTS) {
            holder.labelView.setText(getContext().getResources().getQuantityString(R.plurals.loyalty_points, item.getCurrentCount().intValue()));
            holder.valueView.setText(String.valueOf(item.getCurrentCount().intValue()));
            holder.labelView.setVisibility(View.VISIBLE);
            holder.valueView.setVisibility(View.VISIBLE);
        } else if (item.getLoyaltyTransactionType() == PMTypes.PassTemplateLoyaltyTransactionType.AMOUNT) {
            // For amounts, the label is blanked but kept visible, and the value is formatted as
            // currency for the default locale; for example 12.5 in a US locale shows "$12.50".
            holder.labelView.setText("");
            final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
            holder.valueView.setText(currencyFormat.format(item.getCurrentCount()));
            holder.labelView.setVisibility(View.VISIBLE);
            holder.valueView.setVisibility(View.VISIBLE);
        } else {
            // Passes with no points or amount balance hide both texts, and each later bind sets
            // visibility again.
            holder.labelView.setVisibility(View.GONE);
            holder.valueView.setVisibility(View.GONE);
        }

        // The listener is replaced on every bind and captures this position's pass, so a recycled
        // row opens the right one.
        holder.useNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent;
                if (item.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
                    intent = new Intent(v.getContext(), LoyaltyActivity.class);
                } else {
                    intent = new Intent(v.getContext(), RedeemPassActivity.class);
                }

                intent.putExtra("pass", item);
                v.getContext().startActivity(intent);
            }
        });

        // Reward and loyalty passes hide "learn more". Any other type shows it and gets a new
        // listener for its own pass.
        if (item.getPassTemplateType() == PMTypes.PassType.REWARD || item.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
            holder.learnMoreButton.setVisibility(View.GONE);
        } else {
            holder.learnMoreButton.setVisibility(View.VISIBLE);

            holder.learnMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Intent intent = new Intent(v.getContext(), TemplateDetailsActivity.class);
                    intent.putExtra("template", item);
                    v.getContext().startActivity(intent);
                }
            });
        }

        return convertView;
    }

    private class ViewHolder {

        final ImageView stripView;
        final TextView labelView;
        final TextView valueView;
        final View useNowButton;
        final View learnMoreButton;

        public ViewHolder(ImageView stripView, TextView labelView, TextView valueView, View useNowButton, View learnMoreButton) {
            this.stripView = stripView;
            this.labelView = labelView;
            this.valueView = valueView;
            this.useNowButton = useNowButton;
            this.learnMoreButton = learnMoreButton;
        }
    }
}
