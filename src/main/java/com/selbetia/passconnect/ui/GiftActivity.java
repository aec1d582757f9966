/*
 * Shows a gift card pass from the "pass" intent extra: its strip image, the balance from its
 * HEADER field, a full-width square QR code and its external identifier. If the extra is missing,
 * the activity finishes. After the first draw it fetches the user's passes in the background and
 * stores them in mainApp. A listener that is attached only between onResume and onPause redraws
 * whenever a delivered list contains a pass with the same id. The screen brightness is raised to
 * maximum, and the screen finishes on start when the user is not authenticated.
 */
package com.selbetia.passconnect.ui;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPassField;
import com.selbetia.passconnect.utils.BarcodeHelper;
import com.selbetia.passconnect.utils.DisplayHelper;
import com.selbetia.passconnect.utils.IntentHelper;
import com.selbetia.passconnect.utils.SilentConnectionListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tsc.passconnect.R;

import java.util.Locale;

public class GiftActivity extends BaseActivity {

	/**
	 * Stays null until showPass first runs, because onCreate reads the extra into a local of the
	 * same name. showPass uses it to compare image URLs, and the add-pass button reads it.
	 */
	PMConsumerPass pass;
	/**
	 * Registered in onResume and removed in onPause, so updates arrive only while the screen is in
	 * the foreground.
	 */
	private MainApp.OnConsumerPassesLoadedListener passesListener;
	private ImageView stripImage, barcodeImage;
	private TextView punchesText;
	private TextView externalIdLabel, externalIdText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PMConsumerPass pass = getIntent().getParcelableExtra("pass");
		if (pass == null) {
			finish();
		} else {
			setContentView(R.layout.loyalty_gift_activity);

			// Find the UI elements
			stripImage = (ImageView) findViewById(R.id.img_strip);
			barcodeImage = (ImageView) findViewById(R.id.img_barcode);
			punchesText = (TextView) findViewById(R.id.text_punches);
			externalIdLabel = (TextView) findViewById(R.id.text_external_id_label);
			externalIdText = (TextView) findViewById(R.id.text_external_id);

			// Get the scaling density for sizing the external id text
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			// Convert the external id text size from pixels and scale it to 75%
			externalIdText.setTextSize(externalIdText.getTextSize() / displayMetrics.density * 0.75f);

			showPass(pass);

			passesListener = new MainApp.OnConsumerPassesLoadedListener() {
				@Override
				public void onConsumerPassesLoaded(PMConsumerPass[] passes) {
					// Look for the matching pass in the list of loaded passes
					for (PMConsumerPass pass : passes) {
						// Compared by pass id, because the loaded passes are separate objects from
						// the one shown.
						if (pass.getPassId().equals(GiftActivity.this.pass.getPassId())) {
							// Update the UI
							showPass(pass);
							break;
						}
					}
				}

				@Override
				public void onConsumerPassesUnavailable() {
				}
			};

			findViewById(R.id.btn_add_pass).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The field is set only inside showPass, hence the null check.
					if (GiftActivity.this.pass != null) {
						IntentHelper.addPass(GiftActivity.this, GiftActivity.this.pass);
					}
				}
			});

			PassMarketConsumerAPI.getPasses(
				PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION ? getString(R.string.agency_id_production) : getString(R.string.agency_id_stage),
				new SilentConnectionListener<PMConsumerPass[]>() {
					@Override
					public void onCompleted(PMConsumerPass[] passes) {
						// The result goes only into mainApp; this screen updates through
						// passesListener, not here.
						BaseActivity.mainApp.setConsumerPasses(passes);
					}
				}
			).start();

			// Maximize screen brightness
			WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
			// 1.0 is the maximum window brightness, which overrides the system setting for this
			// window only.
			layoutParams.screenBrightness = 1.0f;
			getWindow().setAttributes(layoutParams);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Checked on every start, so a session that ends while the screen is in the background
		// closes it when it returns.
		if (!PassMarketConsumerAPI.isAuthenticated()) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mainApp.addConsumerPassesListener(passesListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mainApp.removeConsumerPassesListener(passesListener);
	}

	private void showPass(PMConsumerPass pass) {
		setTitle(pass.getDescription());
		
		// Only download new image if the url has changed
		if (this.pass == null || !pass.getCurrentStripImageUrl().equals(this.pass.getCurrentStripImageUrl())) {
			ImageLoader.getInstance().displayImage(pass.getCurrentStripImageUrl(), stripImage);
		}

		// Only the first HEADER field sets the balance. If there is none, punchesText keeps its
		// previous text.
		for (PMConsumerPassField field : pass.getFields()) {
			if (field.getPassFieldTemplateType() == PMTypes.PassFieldTemplateType.HEADER) {
				punchesText.setText(getString(R.string.gift_card_balance, field.getValue()));
				break;
			}
		}

		// The screen width is used for both sides, so the QR bitmap is square and as wide as the
		// display.
		int width = getResources().getDisplayMetrics().widthPixels; // square barcode bitmap
		barcodeImage.setImageBitmap(BarcodeHelper.createBarcodeBitmap(BarcodeFormat.QR_CODE, pass.getExternalIdentifier(),
				"iso-8859-1", width, width, 0));
		externalIdLabel.setText(getString(R.string.redeem_your_pass_code_is, DisplayHelper.getPassTypeName(pass.getPassTemplateType()).toLowerCase(Locale.getDefault())));
		externalIdText.setText(pass.getExternalIdentifier());

		// Stored last so that the URL comparison above sees the previous pass, not this one.
		this.pass = pass;
	}

}
