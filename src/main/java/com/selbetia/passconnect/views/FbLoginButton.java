/*
 * Extends the Facebook LoginButton so that, right after each constructor runs, it applies its own
 * icon-to-text spacing and padding read from dimension resources.
 */
package com.selbetia.passconnect.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.facebook.login.widget.LoginButton;
import com.tsc.passconnect.R;

public class FbLoginButton extends LoginButton {

    public FbLoginButton(Context context) {
        super(context);
        applyCustomPadding();
    }

    public FbLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomPadding();
    }

    public FbLoginButton(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        applyCustomPadding();
    }

    /**
     * Reads the dimensions through the Activity that getActivity returns, so it relies on the
     * button sitting in an Activity context. Padding is set as left, top, right, bottom, with
     * right fixed at zero.
     */
    private void applyCustomPadding() {
        Activity activity = getActivity();
        this.setCompoundDrawablePadding(activity.getResources()
                                                .getDimensionPixelSize(R.dimen.fb_margin_override_text_padding));

        this.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_left_right),
                        activity.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top),
                        0,
                        activity.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom));
    }
}
