// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * Intents for the usual outside actions: view, share, email, dial, directions, website.
 */
public final class iM3IntentHelper {

    private iM3IntentHelper() {
    }

    /** Opens the URL in whatever app handles it. */
    public static Intent createViewIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** A chooser for sharing the text, with the subject for apps that take one. */
    public static Intent createShareIntent(String text, String subject, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        return Intent.createChooser(intent, chooserTitle);
    }

    /** An email to the address with the subject and body filled in. */
    public static Intent createEmailIntent(String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    /** Opens the dialer with the number (no call is placed). */
    public static Intent getPhoneIntent(String phone) {
        return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
    }

    /** Driving directions to the point in the maps app or site. */
    public static Intent getDirectionsIntent(double latitude, double longitude) {
        return createViewIntent("https://maps.google.com/maps?daddr=" + latitude + "," + longitude);
    }

    /** Opens the website; an address without a scheme gets http://. */
    public static Intent getWebsiteIntent(String url) {
        return createViewIntent(url.matches("(?i)^[a-z][a-z0-9+.-]*://.*") ? url : "http://" + url);
    }
}
