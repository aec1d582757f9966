/*
 * Rewards variant of the shared pass list: it supplies REWARD as the type to list, sets the title,
 * and builds a footer text view with the rewards picture above the text.
 */
package com.selbetia.passconnect.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.api.constants.PMTypes;
import com.tsc.passconnect.R;

public class RewardListActivity extends BasePassListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the title of the activity
        setTitle(R.string.title_rewards);
    }

    @Override
    protected PMTypes.PassType getPassType() {
        return PMTypes.PassType.REWARD;
    }

    @Override
    protected View createFooterView(ListView listView) {
        // Inflated without being attached, because the list adds the returned footer itself.
        TextView footerView = (TextView) LayoutInflater.from(this).inflate(R.layout.common_list_footer, listView, false);
        footerView.setText(R.string.reward_list_footer);
        footerView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.footer_rewards, 0, 0);
        return footerView;
    }
}
