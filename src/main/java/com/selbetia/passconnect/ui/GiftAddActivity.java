/*
 * Chooses how to add a gift card from the "gift_response" extra: with no response it finishes, and
 * when issuance is unavailable it goes straight to the digitize screen. Otherwise it offers buying
 * a new card or digitizing an existing one, and passes the response to either screen.
 */
package com.selbetia.passconnect.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selbetia.passconnect.api.PMGiftPassTemplateResponse;
import com.tsc.passconnect.R;

public class GiftAddActivity extends BaseActivity {

	PMGiftPassTemplateResponse giftResponse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		giftResponse = getIntent().getParcelableExtra("gift_response");
		if (giftResponse == null) {
			finish();
		} else if (!giftResponse.isIssuanceAvailable()) {
			// Opened before finish(), so the user goes on to digitizing without ever seeing this
			// screen.
			openDigitizeScreen();
			finish();
		} else {
			setContentView(R.layout.gift_add_activity);
			setTitle(R.string.title_add_gift_card);

			findViewById(R.id.btn_new_card).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(GiftAddActivity.this, GiftPurchaseDeliveryMethodActivity.class);
					intent.putExtra("gift_response", giftResponse);
					startActivity(intent);
				}
			});

			findViewById(R.id.btn_existing_card).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openDigitizeScreen();
				}
			});
		}
	}

	/**
	 * Shared by the no-issuance path and the existing-card button; it forwards the same response
	 * each time.
	 */
	final void openDigitizeScreen() {
		Intent intent = new Intent(GiftAddActivity.this, GiftDigitizeActivity.class);
		intent.putExtra("gift_response", giftResponse);
		startActivity(intent);
	}

}
