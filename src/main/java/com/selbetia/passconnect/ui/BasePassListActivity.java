/*
 * Shows the signed-in consumer's passes of one type in a list, either grouped into labelled
 * sections in wallet builds or as one flat list otherwise. A user who is not signed in is sent to
 * LoginActivity with this activity's component name, and this activity finishes. Passes the
 * application already holds are drawn at once. A listener, registered only between onResume and
 * onPause, rebuilds the list whenever the application reports newly loaded passes. Both paths go
 * through showPasses, which filters by the subclass's getPassType().
 */
package com.selbetia.passconnect.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.library.BuildConfig;
import com.tsc.passconnect.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract list of the signed-in consumer's passes of one pass type. Subclasses choose that type
 * through getPassType() and supply the list footer.
 */
public abstract class BasePassListActivity extends BaseActivity {

    private MainApp.OnConsumerPassesLoadedListener passesLoadedListener;

    private ConsumerPassArrayAdapter passAdapter;
    private SeparatedListAdapter     separatedAdapter;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here skips all view and listener setup, so passesLoadedListener stays null
        // when the user is not signed in.
        if (!PassMarketConsumerAPI.isAuthenticated()) {
            startActivity(new Intent(this, LoginActivity.class)
                                  .putExtra("activity_component_name", new ComponentName(this, getClass())));
            finish();
            return;
        }

        setContentView(R.layout.base_pass_list_activity);

        final ListView list = (ListView) findViewById(R.id.list);
        // The footer row is added with no data object and marked non-selectable, so taps on it are
        // not handled as list item clicks.
        list.addFooterView(this.createFooterView(list), null, false);

        this.passAdapter = new ConsumerPassArrayAdapter(this);
        list.setAdapter(this.passAdapter);

        // Only wallet builds create separatedAdapter. It wraps passAdapter, and showPasses uses
        // whether it is null to pick the sectioned or flat path.
        if (BuildConfig.appType == AppType.WALLET) {
            this.separatedAdapter = new SeparatedListAdapter<>(this, this.passAdapter);
            list.setAdapter(separatedAdapter);
        } else {
            list.setAdapter(this.passAdapter);
        }

        // A null result means no passes are loaded yet; the list stays empty until the listener
        // delivers some.
        final PMConsumerPass[] cachedPasses = this.mainApp.getConsumerPasses();
        if (cachedPasses != null) {
            this.showPasses(cachedPasses);
        }

        this.passesLoadedListener = new MainApp.OnConsumerPassesLoadedListener() {
            @Override
            public void onConsumerPassesLoaded(final PMConsumerPass[] passes) {
                BasePassListActivity.this.showPasses(passes);
            }

            @Override
            public void onConsumerPassesUnavailable() {

            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Covers a sign-out that happens while the activity is stopped: on its return it closes
        // instead of showing stale passes.
        if (!PassMarketConsumerAPI.isAuthenticated()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.mainApp.addConsumerPassesListener(this.passesLoadedListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        this.mainApp.removeConsumerPassesListener(this.passesLoadedListener);
    }

    /**
     * Rebuilds the list from the full array, keeping only passes whose template type equals
     * getPassType(). Change notification is off while rebuilding, so the list redraws once at
     * the end.
     */
    private void showPasses(PMConsumerPass[] passes) {
        final PMTypes.PassType type = getPassType();
        if (this.separatedAdapter != null) {
            this.separatedAdapter.setNotifyEnabled(false);
            this.separatedAdapter.clearSections();

            // Group the passes of this type into sections by agency or account
            final List<PMConsumerPass> remainingPasses = new LinkedList<>(Arrays.asList(passes));
            // Example: with same-type passes [A1, B1, A2], where A1 and A2 share a group, A1 is
            // taken and A2 is pulled from the rest to give section {A1, A2}; B1 then forms its own
            // section. Sections keep the order in which each group first appears.
            while (remainingPasses.size() > 0) {
                final PMConsumerPass firstPass = remainingPasses.get(0);
                remainingPasses.remove(0);
                // Passes of other types are only dropped once they reach the front, because the
                // inner loop skips them without removing them.
                if (firstPass.getPassTemplateType() != type) {
                    continue;
                }

                final List<PMConsumerPass> sectionPasses = new ArrayList<>();
                sectionPasses.add(firstPass);
                Iterator<PMConsumerPass> iter = remainingPasses.iterator();
                while (iter.hasNext()) {
                    final PMConsumerPass p = iter.next();
                    if (p.getPassTemplateType() != type) {
                        continue;
                    }

                    // Each pass is compared with the section's first pass only, so that first pass
                    // alone defines the group.
                    if (isSameGroup(firstPass, p)) {
                        sectionPasses.add(p);
                        iter.remove();
                    }
                }

                // The header shows the agency name for agency-grouped sections and the account
                // name otherwise; the brand image also comes from the first pass.
                final String sectionLabel
                        = isAgencyPass(firstPass) ? firstPass.getAgencyName() : firstPass.getAccountName();
                final Drawable drawable = getResources().getDrawable(R.drawable.account_default);
                final SeparatedListAdapter.Header header
                        = new SeparatedListAdapter.Header(sectionLabel, drawable, firstPass.getBrandImageUrl());
                this.separatedAdapter.addSection(header, sectionPasses.toArray());
            }

            // This is the single refresh, since notification stayed off while the sections were
            // rebuilt.
            this.separatedAdapter.notifyDataSetChanged();
        } else {
            this.passAdapter.setNotifyOnChange(false);
            this.passAdapter.clear();
            for (final PMConsumerPass pass : passes) {
                if (pass.getPassTemplateType() != type) {
                    continue;
                }

                passAdapter.add(pass);
            }
            this.passAdapter.notifyDataSetChanged();
        }
    }

    private boolean isSameGroup(PMConsumerPass p1, PMConsumerPass p2) {
        boolean same;

        // Agency passes group only with other agency passes that have an equal non-null agency id;
        // other passes group by an equal non-null account id. A pass whose id is null always gets
        // a section of its own.
        if (isAgencyPass(p1)) {
            same = isAgencyPass(p2)
                           && p1.getAgencyId() != null && p2.getAgencyId() != null
                           && p1.getAgencyId().equals(p2.getAgencyId());
        } else {
            same = !isAgencyPass(p2)
                           && p1.getAccountId() != null && p2.getAccountId() != null
                           && p1.getAccountId().equals(p2.getAccountId());
        }

        return same;
    }

    // A pass whose template is its own parent template is grouped by agency
    private boolean isAgencyPass(PMConsumerPass p) {
        return p.getPassTemplateId() != null && p.getParentPassTemplateId() != null
                       && p.getPassTemplateId().equals(p.getParentPassTemplateId());
    }

    /**
     * Pass template type that showPasses keeps; passes of every other type are left out.
     */
    protected abstract PMTypes.PassType getPassType();

    /**
     * Called once in onCreate with the ListView as parent; the view it returns becomes the
     * non-selectable footer.
     */
    protected abstract View createFooterView(ListView parent);
}
