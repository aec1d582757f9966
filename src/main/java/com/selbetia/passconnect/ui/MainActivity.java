/*
 * Forwards its own launch intent, with only the target component changed, to WalletListActivity,
 * so action, data and extras carry over, then closes.
 */
package com.selbetia.passconnect.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // reroute the intent to the wallet list
        Intent intent = getIntent();
        intent.setComponent(new ComponentName(this, WalletListActivity.class));
        startActivity(intent);
        finish();
    }
}
