/*
 * Shows a pass template's details: the strip image, the expiration date, and a list of back-side
 * terms, plus buttons that depend on the template's pass type. The template arrives as the
 * "template" extra and is shown at once from that copy. It is then replaced by the full record
 * fetched from the server, which fills in the expiration line and the terms. For coupons and
 * rewards, the use-now button creates a pass. An unauthenticated user is sent to LoginActivity
 * first, and creation resumes in onActivityResult; the created pass opens in RedeemPassActivity.
 * Coupons also get an add-pass button.
 */
package com.selbetia.passconnect.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPassFieldTemplate;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;
import com.selbetia.passconnect.utils.DisplayHelper;
import com.selbetia.passconnect.utils.IntentHelper;
import com.selbetia.passconnect.utils.ProgressDialogConnectionListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tsc.passconnect.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class TemplateDetailsActivity extends BaseActivity {

    /**
     * Formats expiration dates in the default locale's short date style.
     */
    static final DateFormat DATE_FORMAT = SimpleDateFormat.getDateInstance(DateFormat.SHORT);

    /**
     * Starts as the copy from the extra and is overwritten by the server response, so later
     * actions such as createPass use the fetched record.
     */
    PMSearchPassTemplate template;
    TermsArrayAdapter termsAdapter;
    TextView expiresView;

    private ImageView stripImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.template_details_activity);
        stripImage = (ImageView) findViewById(R.id.img_strip);

        loadTemplate(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Clears the previous template's strip before the new one loads.
        stripImage.setImageResource(R.drawable.strip_default);
        loadTemplate(intent);
    }

    private void loadTemplate(Intent intent) {
        PMSearchPassTemplate newTemplate = intent.getParcelableExtra("template");

        // A new intent without the extra keeps the current template; if none was ever given, there
        // is nothing to show.
        if (newTemplate != null) {
            template = newTemplate;
        }

        if (template == null) {
            finish(); // nothing to display
        } else {
            // The title inserts the display name of the pass type into a format string.
            setTitle(getString(R.string.title_template_info, DisplayHelper.getPassTypeName(template.getPassTemplateType())));

            ImageLoader.getInstance().displayImage(template.getCurrentStripImageUrl(), stripImage);
            // Kept in a field because the details callback writes to it after the server responds.
            expiresView = (TextView) findViewById(R.id.text_expires);

            // A fresh adapter on each load, so terms of an earlier template do not remain in the
            // list.
            termsAdapter = new TermsArrayAdapter(this);
            ((ListView) findViewById(R.id.list_terms)).setAdapter(termsAdapter);

            // The use-now and add-pass buttons are only configured for coupon and reward
            // templates, and hidden for the others.
            if (template.getPassTemplateType() == PMTypes.PassType.COUPON || template.getPassTemplateType() == PMTypes.PassType.REWARD) {
                View useNowButton = findViewById(R.id.btn_use_now);
                useNowButton.setVisibility(View.VISIBLE);
                useNowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logged-in users create the pass right away; otherwise request code 1
                        // ties the login result back to onActivityResult.
                        if (PassMarketConsumerAPI.isAuthenticated()) {
                            createPass();
                        } else {
                            // need authentication first
                            startActivityForResult(new Intent(TemplateDetailsActivity.this, LoginActivity.class), 1);
                        }
                    }
                });

                Button addPassButton = (Button) findViewById(R.id.btn_add_pass);
                // Only coupons can be added directly; rewards keep the use-now button alone.
                if (template.getPassTemplateType() == PMTypes.PassType.COUPON) {
                    addPassButton.setVisibility(View.VISIBLE);
                    addPassButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IntentHelper.addPass(TemplateDetailsActivity.this, template);
                        }
                    });
                } else {
                    addPassButton.setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.btn_use_now).setVisibility(View.GONE);
                findViewById(R.id.btn_add_pass).setVisibility(View.GONE);
            }

            // Populate details for template
            ProgressDialogConnectionListener listener = new ProgressDialogConnectionListener(this) {
                @Override
                public void onCompleted(Object responseObject) {
                    onTemplateLoaded((PMSearchPassTemplate) responseObject);
                }

                void onTemplateLoaded(PMSearchPassTemplate response) {
                    hideProgress();
                    template = response;

                    // The expiration line shows only when the fetched template has a date.
                    if (template.getExpirationDateTime() != null) {
                        expiresView.setText(getString(R.string.template_details_expires, DATE_FORMAT.format(template.getExpirationDateTime())));
                        expiresView.setVisibility(View.VISIBLE);
                    } else {
                        expiresView.setVisibility(View.GONE);
                    }

                    // Terms are the BACK field templates that have a default value; all other
                    // fields are skipped.
                    termsAdapter.clear();
                    PMConsumerPassFieldTemplate[] fields = template.getFieldTemplates();
                    for (PMConsumerPassFieldTemplate field : fields) {
                        if (field.getPassFieldTemplateType() == PMTypes.PassFieldTemplateType.BACK && field.getDefaultValue() != null) {
                            termsAdapter.add(field);
                        }
                    }
                }

            };

            // Fetches the full template by its id; the callback hides the progress display once
            // the response arrives.
            PassMarketConsumerAPI.getPassTemplateDetails(template.getPassTemplateId(), listener).start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the login launched by the use-now button; a successful login continues
        // straight to pass creation, and other results do nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            createPass();
        }
    }

    /**
     * Creates a pass for the current template's id. On success it calls registerGcm and opens
     * RedeemPassActivity with the new pass as the "pass" extra.
     */
    final void createPass() {
        ProgressDialogConnectionListener listener = new ProgressDialogConnectionListener(this) {
            @Override
            public void onCompleted(Object responseObject) {
                onPassCreated((PMConsumerPass) responseObject);
            }

            void onPassCreated(PMConsumerPass pass) {
                hideProgress();
                mainApp.registerGcm();
                Intent intent = new Intent(TemplateDetailsActivity.this, RedeemPassActivity.class);
                intent.putExtra("pass", pass);
                startActivity(intent);
            }

        };

        PassMarketConsumerAPI.createPass(template.getPassTemplateId(), listener).start();
    }



}
