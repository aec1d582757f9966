/*
 * Adapts a list of PMAccount objects to rows, always followed by one extra footer row, so the item
 * count is one more than the account count. Each account row shows the account through
 * AccountViewHolder plus a vertical strip of its coupon templates. Tapping the account opens its
 * details for result 201, which FavoritesActivity handles. Tapping a coupon strip or "use now"
 * creates a pass, or asks for login when signed out, and "learn more" opens the template details.
 * addAccount and clear do not notify the RecyclerView, so their caller must.
 */
package com.selbetia.passconnect.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;
import com.selbetia.passconnect.utils.ProgressDialogConnectionListener;
import com.selbetia.toolkit.utils.iM3ScreenHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tsc.passconnect.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FavoritesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Used to inflate rows and to start every screen the rows open.
	 */
	Activity activity;
	/**
	 * Holds only accounts; the footer is not stored here and is added by getItemCount.
	 */
	private List<PMAccount> accounts = new ArrayList<>();

	public FavoritesAdapter(Activity activity) {
		this.activity = activity;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder;
		// View type 1 is the footer chosen by getItemViewType; any other value inflates an account
		// row.
		if (viewType == 1) {
			TextView view = (TextView) LayoutInflater.from(activity).inflate(R.layout.common_list_footer, parent, false);
			viewHolder = new FooterViewHolder(view);
		} else {
			View view = LayoutInflater.from(activity).inflate(R.layout.favorite_list_item, parent, false);
			viewHolder = new FavoriteViewHolder(view);
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The footer has nothing to bind, and every other position is below accounts.size(), so
		// accounts.get cannot go out of range.
		if (holder instanceof FavoriteViewHolder) {
			((FavoriteViewHolder) holder).bind(accounts.get(position));
		}
	}

	/**
	 * Does not notify; callers call notifyDataSetChanged after adding.
	 */
	public void addAccount(@NonNull PMAccount account) {
		accounts.add(account);
	}

	public void removeAccount(@NonNull PMAccount account) {
		for (int i = 0; i < accounts.size(); i++) {
			// Matches by account id rather than by object, since the account from the details
			// screen is a separate parcelled copy.
			if (account.getAccountId().equals(accounts.get(i).getAccountId())) {
				accounts.remove(i);
				notifyItemRemoved(i);
			}
		}
	}

	/**
	 * Does not notify; callers call notifyDataSetChanged after refilling.
	 */
	public void clear() {
		accounts.clear();
	}

	@Override
	public int getItemCount() {
		// The +1 is the footer. With 3 accounts this returns 4, and position 3 is the footer.
		return accounts.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Only the last position is the footer. With no accounts the count is 1, so position 0 is
		// the footer.
		return position == getItemCount() - 1 ? 1 : 0;
	}

	private void createPass(PMSearchPassTemplate template) {
		// When signed out, the template goes to LoginActivity with request code 202, so the result
		// can identify the template to use.
		if (PassMarketConsumerAPI.isAuthenticated()) {
			PassMarketConsumerAPI.createPass(
				template.getPassTemplateId(),
				new ProgressDialogConnectionListener<PMConsumerPass>(activity) {
					@Override
					public void onCompleted(PMConsumerPass pass) {
						hideProgress();
						// GCM registration runs only after a pass is created, and before the
						// redeem screen opens.
						MainApp.getInstance().registerGcm();

						Intent intent = new Intent(activity, RedeemPassActivity.class);
						intent.putExtra("pass", pass);
						activity.startActivity(intent);
					}
				}
			).start();
		} else {
			Intent intent = new Intent(activity, LoginActivity.class);
			intent.putExtra("template", template);
			activity.startActivityForResult(intent, 202);
		}
	}

	private void showTemplateDetails(PMSearchPassTemplate template) {
		Intent intent = new Intent(activity, TemplateDetailsActivity.class);
		intent.putExtra("template", template);
		activity.startActivity(intent);
	}

	private class FooterViewHolder extends RecyclerView.ViewHolder {

		/**
		 * The footer layout's root must be a TextView. The text and top icon are set once here
		 * because no footer binding happens in onBindViewHolder.
		 */
		public FooterViewHolder(TextView itemView) {
			super(itemView);
			itemView.setText(R.string.favorites_footer);
			itemView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.footer_favorites, 0, 0);
		}
	}

	protected class FavoriteViewHolder extends AccountViewHolder implements View.OnClickListener {

		private View shadowView;
		private LinearLayout couponContainer;

		public FavoriteViewHolder(View itemView) {
			super(itemView);
			// Only the account_info area opens the details; coupon strips get their own listeners
			// in addCouponViews.
			itemView.findViewById(R.id.account_info).setOnClickListener(this);
		}

		@Override
		public void bind(PMAccount account) {
			super.bind(account);

			shadowView = itemView.findViewById(R.id.account_info_shadow);
			couponContainer = (LinearLayout) itemView.findViewById(R.id.coupon_container);
			// Holders are recycled, so the container is emptied before coupons are added.
			// Otherwise the coupons of an earlier account would stay in the row.
			couponContainer.removeAllViews();

			List<PMSearchPassTemplate> coupons = getCouponTemplates();
			// The shadow and the container are shown or hidden together, so an account without
			// coupons shows no empty strip area.
			if (!coupons.isEmpty()) {
				shadowView.setVisibility(View.VISIBLE);
				couponContainer.setVisibility(View.VISIBLE);
				addCouponViews(coupons);
			} else {
				shadowView.setVisibility(View.GONE);
				couponContainer.setVisibility(View.GONE);
			}
		}

		/**
		 * Keeps only COUPON templates, in the account's order. A null template list gives an empty
		 * list rather than an error.
		 */
		private List<PMSearchPassTemplate> getCouponTemplates() {
			List<PMSearchPassTemplate> coupons = new ArrayList<>();
			if (account.getTemplates() != null) {
				for (PMSearchPassTemplate template : account.getTemplates()) {
					if (template.getPassTemplateType() == PMTypes.PassType.COUPON) {
						coupons.add(template);
					}
				}
			}
			return coupons;
		}

		private void addCouponViews(@NonNull List<PMSearchPassTemplate> coupons) {
			Iterator<PMSearchPassTemplate> iterator = coupons.iterator();
			while (iterator.hasNext()) {
				final PMSearchPassTemplate template = iterator.next();
				View view = LayoutInflater.from(activity).inflate(R.layout.account_details_template_list_item, couponContainer, false);

				ImageView stripView = (ImageView) view.findViewById(R.id.img_strip);
				// The default strip is set first, so a recycled view never shows an old image
				// while the URL loads, or when there is no URL.
				stripView.setImageResource(R.drawable.strip_default);
				if (!TextUtils.isEmpty(template.getCurrentStripImageUrl())) {
					ImageLoader.getInstance().displayImage(template.getCurrentStripImageUrl(), stripView);
				}
				// One listener serves both the strip image and the "use now" button, so both
				// create the pass.
				View.OnClickListener stripListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						createPass(template);
					}
				};
				stripView.setOnClickListener(stripListener);

				view.findViewById(R.id.btn_use_now).setOnClickListener(stripListener);
				view.findViewById(R.id.btn_learn_more).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showTemplateDetails(template);
					}
				});

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
				// Every coupon except the last gets a 10dp bottom margin. With 3 coupons, the
				// first two get the margin and the last sits flush.
				if (iterator.hasNext()) {
					params.bottomMargin = iM3ScreenHelper.dpToPx(activity, 10);
				}

				couponContainer.addView(view, params);
			}
		}

		@Override
		public void onClick(View v) {
			// Request code 201 with is_favorite true is what FavoritesActivity.onActivityResult
			// checks when deciding to remove the account.
			if (v.getId() == R.id.account_info) {
				Intent intent = new Intent(activity, AccountDetailsActivity.class);
				intent.putExtra("account", account);
				intent.putExtra("is_favorite", true);
				activity.startActivityForResult(intent, 201);
			}
		}

	}

}
