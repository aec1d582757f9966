/*
 * Shows the about screen. A WebView loads the first HTML asset found under the about folder; when
 * there is none, or when listing the folder fails, it loads an HTML page built from string
 * resources. A feedback button opens an email intent whose subject carries the app name, the
 * Android release, the app version and, when stored, the consumer ID. A text view shows the app
 * and Android versions.
 */
package com.selbetia.passconnect.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.selbetia.toolkit.utils.iM3IntentHelper;
import com.selbetia.toolkit.utils.iM3Logger;
import com.selbetia.toolkit.utils.iM3VersionHelper;
import com.tsc.passconnect.R;

import java.io.IOException;
import java.util.Locale;

public class AboutActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_activity);

        setTitle(R.string.title_about);

        WebView webView = (WebView) findViewById(R.id.webview);
        String aboutFile = null;
        try {
            // The first asset name ending in html wins, so the listing order decides among
            // several. An IOException is logged and leaves aboutFile null, which selects the
            // resource fallback.
            for (String asset : getAssets().list("about")) {
                if (asset.endsWith("html")) {
                    aboutFile = asset;
                    break;
                }
            }
        } catch (IOException e) {
            iM3Logger.logException(e);
        }

        if (aboutFile != null) {
            webView.loadUrl("file:///android_asset/about/" + aboutFile);
        } else {
            // The about_text resource is formatted with the full app name, the based-in text and
            // the markets text as its arguments.
            String about = getString(R.string.about_text, getString(R.string.app_name_full), getString(R.string.about_based_in), getString(R.string.about_markets));

            //Add HTML-specific tags
            about = "<html>" +
                    "<body>" +
                    about +
                    "</body>" +
                    "</html>";

            // The encoding argument is null here.
            webView.loadData(about, "text/html", null);
        }

        findViewById(R.id.btn_send_feedback).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String toEmail = getString(R.string.feedback_email_address);
                String emailSubject = getString(R.string.feedback_email_subject);

                String emailBody = getString(R.string.feedback_email_body);

                // The app name is substituted only when the subject contains a %s placeholder, so
                // a subject without one is used as it stands.
                if (emailSubject.contains("%s")) {
                    emailSubject = String.format(Locale.getDefault(), emailSubject, getString(R.string.app_name_full));
                }

                // The closing parenthesis is added only after the optional consumer ID. For
                // example, subject "Feedback", release "13", version "2.1" and consumer "abc" give
                // "Feedback (Android, v13, v2.1, abc)".
                emailSubject = emailSubject + " (Android, v" + Build.VERSION.RELEASE + ", v" + iM3VersionHelper.getVersionName(AboutActivity.this);

                final String consumerId = PreferenceManager.getDefaultSharedPreferences(AboutActivity.this).getString("consumer_id", null);
                // A missing or empty consumer_id preference leaves the ID out, giving "Feedback
                // (Android, v13, v2.1)".
                if (!TextUtils.isEmpty(consumerId)) {
                    emailSubject = emailSubject + ", " + consumerId;
                }

                emailSubject = emailSubject + ")";

                Intent intent = iM3IntentHelper.createEmailIntent(toEmail, emailSubject, emailBody);

                startActivity(intent);
            }
        });

        TextView versionTextView = (TextView) findViewById(R.id.text_version);
        // For version "2.1" on release "13", this shows "v2.1 (Android v13)".
        versionTextView.setText(new StringBuilder("v").append(iM3VersionHelper.getVersionName(this))
                .append(" (Android v")
                .append(Build.VERSION.RELEASE)
                .append(")"));
    }
}
