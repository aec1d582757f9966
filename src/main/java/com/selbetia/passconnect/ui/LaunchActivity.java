/*
 * Routes app start either to the tutorial or to the configured landing screen, then closes itself.
 * The tutorial is shown only if the tutorial_shown preference is not set and the tutorial image
 * array has entries. Otherwise the landing page comes from BuildConfig.landingPage, or from the
 * app type when that is null.
 */
package com.selbetia.passconnect.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.selbetia.passconnect.library.BuildConfig;
import com.tsc.passconnect.R;

public class LaunchActivity extends BaseActivity {

    public enum LandingPage {
        LOYALTY, WALLET, SEARCH
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // When the flag is unset but the image array is empty, there is no tutorial to show, so
        // the landing page opens instead.
        if (!preferences.getBoolean("tutorial_shown", false)) {
            final TypedArray screens = getResources().obtainTypedArray(R.array.tutorial_screen_images);
            boolean showTutorial = screens.length() > 0;
            screens.recycle();
            if (showTutorial) {
                startActivity(new Intent(this, TutorialActivity.class));
                // Finished so the launcher is not left behind on the back stack; the return skips
                // opening the landing page.
                finish();
                return;
            }
        }
        openLandingPage();
    }

    private void openLandingPage() {
        LandingPage landingPage = BuildConfig.landingPage;
        // With no explicit landing page configured, the app type picks one.
        if (BuildConfig.landingPage == null) {
            switch (BuildConfig.appType) {
                case WALLET: {
                    landingPage = LandingPage.WALLET;
                    break;
                }
                case LOYALTY: {
                    landingPage = LandingPage.LOYALTY;
                    break;
                }
                // Any other app type falls back to search.
                default: {
                    landingPage = LandingPage.SEARCH;
                    break;
                }
            }
        }

        switch (landingPage) {
            case LOYALTY: {
                startActivity(new Intent(this, LoyaltyActivity.class));
                break;
            }
            case WALLET: {
                Intent intent = new Intent(this, WalletListActivity.class);
                // Lets the wallet screen tell that it was opened from app start.
                intent.putExtra("from_launcher", true);
                startActivity(intent);
                break;
            }
            default: {
                startActivity(new Intent(this, SearchActivity.class));
            }
        }
        // Closes the launcher in every case, so back from the landing page does not return here.
        finish();
    }
}
