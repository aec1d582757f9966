package com.selbetia.passconnect.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.style.URLSpan;
import android.view.View;

import com.selbetia.passconnect.ui.PMProgressDialog;
import com.selbetia.passconnect.ui.WalletListActivity;
import com.selbetia.passconnect.utils.NetHelper;
import com.selbetia.toolkit.utils.iM3IntentHelper;
import com.selbetia.toolkit.utils.iM3Logger;

import java.util.Locale;

import org.apache.http.Header;

/**
 * A link that, when clicked, shows a progress dialog while ResolveAndOpenTask resolves it (a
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
        new ResolveAndOpenTask(this, resolveShortLinks, widget).execute();
    }

    /**
     * Resolves the span's URL off the main thread, then opens it either in the wallet screen or
     * through a generic view intent.
     */
    private static class ResolveAndOpenTask extends AsyncTask<Void, Void, String> {

        final PassMarketURLSpan span;
        final boolean resolveShortLinks;
        final View view;

        ResolveAndOpenTask(PassMarketURLSpan span, boolean resolveShortLinks, View view) {
            this.span = span;
            this.resolveShortLinks = resolveShortLinks;
            this.view = view;
        }

        @Override
        protected String doInBackground(Void... params) {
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
                Intent intent = new Intent(view.getContext(), WalletListActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.putExtra("triggered_by_scan", true);
                view.getContext().startActivity(intent);
            } else {
                Intent intent = iM3IntentHelper.createViewIntent(url);
                view.getContext().startActivity(intent);
            }
        }
    }
}
