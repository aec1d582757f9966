package com.selbetia.passconnect.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;
import com.selbetia.passconnect.ui.WalletListActivity;

/**
 * Intents that add passes to the wallet: the wallet screen downloads the pass file at a URL on
 * the PassMarket site and stores it.
 */
public class IntentHelper {

    /**
     * The URL of the pass file of a consumer's pass.
     */
    public static String getPassUri(String passId) {
        return PassMarketConsumerAPI.getServer().getSiteUrl() + "/pass/" + Uri.encode(passId) + ".pkpass";
    }

    /**
     * Adds the consumer's pass to the wallet.
     */
    public static void addPass(Context context, PMConsumerPass pass) {
        openPassDownloadUrl(context, getPassUri(pass.getPassId()));
    }

    /**
     * Adds a pass of this template to the wallet; the site makes it for the signed-in consumer.
     */
    public static void addPass(Context context, PMSearchPassTemplate template) {
        openPassDownloadUrl(context, PassMarketConsumerAPI.getServer().getSiteUrl() + "/template/"
                + Uri.encode(template.getPassTemplateId()) + ".pkpass");
    }

    /**
     * Opens the wallet screen to download the pass at the URL, on top of a wallet screen already
     * in the task when there is one.
     */
    public static void openPassDownloadUrl(Context context, String url) {
        Intent intent = new Intent(context, WalletListActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
