package com.selbetia.passconnect.ui;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tsc.passconnect.R;

/**
 * Subclasses read the bound account through the protected field.
 */
public abstract class AccountViewHolder extends RecyclerView.ViewHolder {
    public final ImageView logoView;
    public final TextView nameView;
    public final TextView subtitleView;
    public final TextView phoneView;
    public final TextView favoriteIndicator;

    protected PMAccount account;

    public AccountViewHolder(View itemView) {
        super(itemView);

        logoView = (ImageView) itemView.findViewById(R.id.logo);
        nameView = (TextView) itemView.findViewById(R.id.account_name);
        subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
        phoneView = (TextView) itemView.findViewById(R.id.phone);
        favoriteIndicator = (TextView) itemView.findViewById(R.id.favorite_indicator);

    }

    /**
     * The default logo is set first because holders are reused, so an earlier account's logo does
     * not stay when this one has no image URL; a load still running for it is cancelled.
     */
    public void bind(PMAccount account) {
        this.account = account;

        // Set default image
        ImageLoader.getInstance().cancelDisplayTask(logoView);
        logoView.setImageResource(R.drawable.account_default);

        // Show logo
        if (!TextUtils.isEmpty(this.account.getBrandImageUrl())) {
            ImageLoader.getInstance().displayImage(this.account.getBrandImageUrl(), logoView);
        }

        nameView.setText(this.account.getAccountName());
        subtitleView.setText(this.account.getAddressLine1());
    }
}
