package com.selbetia.passconnect.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;

import com.selbetia.passconnect.ui.PMProgressDialog;

/**
 * A link that, when clicked, shows a progress dialog while PassMarketURLSpan$1 resolves it (a
 * bit.ly short link through its redirect) and then opens it: ticketing links in the wallet,
 * others in the browser.
 */
public class PassMarketURLSpan extends URLSpan {

    /** Host of the short links that are resolved before opening */
    private static final String SHORT_LINK_HOST = "bit.ly";

    /** Shown while the link resolves; the task cancels and clears it */
    ProgressDialog dialog;

    public PassMarketURLSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        boolean resolveShortLinks = SHORT_LINK_HOST.equalsIgnoreCase(Uri.parse(getURL()).getHost());
        dialog = PMProgressDialog.show((Activity) widget.getContext());
        new PassMarketURLSpan$1(this, resolveShortLinks, widget).execute();
    }
}
