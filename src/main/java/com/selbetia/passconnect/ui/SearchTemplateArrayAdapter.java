/*
 * Binds pass-template search results to list rows. Each row shows a strip image and up to two
 * action buttons, chosen by the template's pass type. getView reuses inflated rows through a
 * ViewHolder kept in the view tag and resets the strip before loading the remote image. For
 * loyalty templates, the button label comes from checking the consumer passes held by MainApp,
 * which decides between join-now and use-now wording. Use-now taps go back to the listener given
 * at construction, while learn-more taps open TemplateDetailsActivity with the template as the
 * "template" extra.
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

import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tsc.passconnect.R;

public class SearchTemplateArrayAdapter extends ArrayAdapter<PMSearchPassTemplate> {
    /**
     * Called on every use-now tap with the template of the tapped row.
     */
    OnUseNowClickListener onUseNowClickListener;

    public SearchTemplateArrayAdapter(Context context, OnUseNowClickListener onUseNowClickListener) {
        // getView inflates rows itself, so this resource only feeds ArrayAdapter's own defaults;
        // the adapter starts empty and is filled by the caller.
        super(context, R.layout.account_details_template_list_item);
        this.onUseNowClickListener = onUseNowClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated once and then recycled; the holder stored as the tag saves repeated
        // findViewById lookups when a row is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.account_details_template_list_item, parent, false);
            holder = new ViewHolder(
                    (ImageView) convertView.findViewById(R.id.img_strip),
                    convertView.findViewById(R.id.btn_use_now),
                    convertView.findViewById(R.id.btn_learn_more),
                    (TextView) convertView.findViewById(R.id.text_btn_use_now),
                    (ImageView) convertView.findViewById(R.id.img_btn_use_now));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final PMSearchPassTemplate item = getItem(position);

        // Reset first because a recycled row may still show the previous item's strip; the loader
        // replaces it only when a URL is present.
        holder.stripImage.setImageResource(R.drawable.strip_default);
        if (!TextUtils.isEmpty(item.getCurrentStripImageUrl())) {
            ImageLoader.getInstance().displayImage(item.getCurrentStripImageUrl(), holder.stripImage);
        }

        // Loyalty shows only use-now with a join icon, coupon and reward show both buttons with a
        // redeem icon, and any other type shows only learn-more. Every branch sets both
        // visibilities, so a recycled row does not keep the state of its last item.
        if (item.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
            holder.learnMoreButton.setVisibility(View.GONE);
            holder.useNowButton.setVisibility(View.VISIBLE);
            holder.useNowIcon.setImageResource(R.drawable.ic_join_now);
            holder.useNowText.setText(getActionLabel(item));
        } else if (item.getPassTemplateType() == PMTypes.PassType.COUPON || item.getPassTemplateType() == PMTypes.PassType.REWARD) {
            holder.useNowButton.setVisibility(View.VISIBLE);
            holder.learnMoreButton.setVisibility(View.VISIBLE);
            holder.useNowIcon.setImageResource(R.drawable.ic_redeem);
            holder.useNowText.setText(getActionLabel(item));
        } else {
            holder.learnMoreButton.setVisibility(View.VISIBLE);
            holder.useNowButton.setVisibility(View.GONE);
        }

        // Listeners are replaced on every bind so a recycled row acts on its current item, which
        // the final local captures.
        holder.useNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUseNowClickListener.onUseNowClick(item);
            }
        });

        holder.learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), TemplateDetailsActivity.class);
                // The template travels as a Parcelable extra under the key that
                // TemplateDetailsActivity reads in loadTemplate.
                intent.putExtra("template", item);
                v.getContext().startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Only a loyalty template with no matching held pass gets join-now; coupons, rewards and
     * loyalty templates already held get use-now.
     */
    private String getActionLabel(PMSearchPassTemplate item) {
        return (item.getPassTemplateType() == PMTypes.PassType.LOYALTY && !hasMatchingPass(item)) ?
                getContext().getString(R.string.account_pass_join_now_btn) : getContext().getString(R.string.account_pass_use_now_btn);
    }

    /**
     * A null passes array from MainApp counts as no match; otherwise the first matching pass ends
     * the scan with true.
     */
    private boolean hasMatchingPass(PMSearchPassTemplate item) {
        PMConsumerPass[] passes = MainApp.getInstance().getConsumerPasses();
        if (passes == null)
            return false;

        for (PMConsumerPass pass : passes) {
            if (pass.getPassTemplateId().equals(item.getPassTemplateId())) {
                return true;
            } else if (item.getParentPassTemplateId() != null) {
                if (item.getParentPassTemplateId().equals(pass.getPassTemplateId())
                        || (pass.getParentPassTemplateId() != null && item.getParentPassTemplateId().equals(pass.getParentPassTemplateId()))) {
                    return true;
                }
            }
        }

        return false;
    }

    public static interface OnUseNowClickListener {
        public void onUseNowClick(PMSearchPassTemplate searchPassTemplate);
    }

    /**
     * Caches the row's child views, looked up once when the row is inflated.
     */
    private class ViewHolder {
        final ImageView stripImage;
        final View useNowButton;
        final View learnMoreButton;
        final TextView useNowText;
        final ImageView useNowIcon;

        public ViewHolder(ImageView stripImage, View useNowButton, View learnMoreButton, TextView useNowText, ImageView useNowIcon) {
            this.stripImage = stripImage;
            this.useNowButton = useNowButton;
            this.learnMoreButton = learnMoreButton;
            this.useNowText = useNowText;
            this.useNowIcon = useNowIcon;
        }
    }

}
