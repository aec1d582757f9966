/*
 * Loyalty flavour of BasePassListActivity: it sets the loyalty title, narrows the list to LOYALTY
 * passes and supplies a footer with loyalty text and an image above it.
 */
package com.selbetia.passconnect.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.api.constants.PMTypes;
import com.tsc.passconnect.R;

public class LoyaltyListActivity extends BasePassListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_loyalty);
    }

    @Override
    protected PMTypes.PassType getPassType() {
        // The only pass type this list shows.
        return PMTypes.PassType.LOYALTY;
    }

    @Override
    protected View createFooterView(ListView listView) {
        // The list view is passed as parent so layout params resolve, but attachToRoot is false;
        // the base class decides where the view goes.
        TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.common_list_footer, listView, false);
        textView.setText(R.string.loyalty_list_footer);
        // Only the top slot gets a drawable, so the image sits above the footer text.
        textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.footer_loyalty, 0, 0);
        return textView;
    }

}
