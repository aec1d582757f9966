package com.selbetia.passconnect.views;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.selbetia.passconnect.ui.WalletListActivity;
import com.selbetia.passconnect.utils.NetHelper;
import com.selbetia.toolkit.utils.iM3IntentHelper;
import com.selbetia.toolkit.utils.iM3Logger;

import java.util.Locale;

import org.apache.http.Header;

/**
 * Resolves the span's URL off the main thread, then opens it either in the wallet screen or
 * through a generic view intent.
 */
class PassMarketURLSpan$1 extends AsyncTask<Void, Void, String> {

    final PassMarketURLSpan span;
    final boolean resolveShortLinks;
    final View view;

    PassMarketURLSpan$1(PassMarketURLSpan span, boolean resolveShortLinks, View view) {
        super();
        this.span = span;
        this.resolveShortLinks = resolveShortLinks;
        this.view = view;
    }

    @Override
    protected String doInBackground(Void... v) {
        String url = span.getURL();

        // On any failure the original URL is kept, so the link still opens unresolved.
        if(resolveShortLinks) {
            try {
                // follow the redirect target of the short link
                Header[] headers = NetHelper.getResponse(url).getHeaders("Location");
                // Only the first Location header is used. A response without one leaves the URL
                // unchanged.
                if(headers.length > 0) {
                    url = headers[0].getValue();
                    iM3Logger.log("Resolved from bit.ly: " + url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return url;
    }

    @Override
    protected void onPostExecute(String url) {
        // Dismisses the progress dialog before navigating, and clears it so it is not cancelled
        // twice.
        if(span.dialog != null && span.dialog.isShowing()) {
            span.dialog.cancel();
            span.dialog = null;
        }

        // Links on the ticketing host go to WalletListActivity. The bare host (with or without a
        // trailing slash), profile pages and pass-link pages open externally. Locale.US keeps the
        // lowercase matching independent of the device locale.
        if(url.toLowerCase(Locale.US).contains("ticketing.example") &&
           !url.toLowerCase(Locale.US).matches(".*?ticketing.example/?$") && // unless it's ONLY the host without any path
           !url.toLowerCase(Locale.US).contains("ticketing.example/consumer/profile") &&
           !url.toLowerCase(Locale.US).contains("ticketing.example/pass/link"))
        {
            Intent i = new Intent(view.getContext(), WalletListActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            i.putExtra("triggered_by_scan", true);
            view.getContext().startActivity(i);
        } else {
            Intent i = iM3IntentHelper.createViewIntent(url);
            view.getContext().startActivity(i);
        }
    }
}
