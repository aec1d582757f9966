/*
 * Lets the user pick an account category by drilling down through a category tree, one activity
 * instance per level. The top level fetches categories from the server for an agency id that
 * depends on whether the API targets production or stage. A deeper level receives its parent in
 * "parent_category" and lists that parent first, labelled as "all" of it, followed by its
 * subcategories. Choosing a leaf, or the parent row, returns the category under "category" with
 * RESULT_OK. Each level is opened with startActivityForResult and passes an OK result up before
 * finishing, so the whole chain closes back to the first caller.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.api.PMError;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMAccountCategory;
import com.selbetia.passconnect.utils.DisplayHelper;
import com.selbetia.passconnect.utils.ProgressDialogConnectionListener;
import com.tsc.passconnect.R;

public class CategoryActivity extends BaseActivity {

    private ListView              listView;
    CategoryArrayAdapter adapter;
    /**
     * Null at the top level. When set, it changes the title, the list contents, how rows are drawn
     * and how clicks are handled.
     */
    PMAccountCategory parentCategory;

    @SuppressWarnings("ConstantConditions")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.listView = new ListView(this);
        this.listView.setBackgroundColor(getResources().getColor(android.R.color.white));
        setContentView(this.listView);

        this.adapter = new CategoryArrayAdapter(this, android.R.layout.simple_list_item_1);
        this.listView.setAdapter(this.adapter);

        if (getIntent().hasExtra("parent_category")) {
            this.parentCategory = getIntent().getParcelableExtra("parent_category");
        }

        if (this.parentCategory == null) {
            setTitle(R.string.title_categories);
        } else {
            setTitle(this.parentCategory.getName());
        }

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final PMAccountCategory category = adapter.getItem(position);
                // A row opens a deeper level only when it is not the parent's own row (matched by
                // id) and has at least one subcategory; any other row is returned as the choice.
                if ((parentCategory == null || parentCategory.getId() != category.getId()) && category.getSubcategories() != null && category.getSubcategories().length > 0) {
                    final Intent intent = new Intent(CategoryActivity.this, CategoryActivity.class);
                    intent.putExtra("parent_category", category);
                    // onActivityResult does not check this request code and only acts on the
                    // result code.
                    startActivityForResult(intent, 1);
                } else {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.putExtra("category", category);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        // A parent that has subcategories is listed from local data with no request. The top
        // level, or a parent with no subcategories, falls through to a server fetch.
        if (this.parentCategory != null && this.parentCategory.getSubcategories().length > 0) {
            this.showCategories(this.parentCategory.getSubcategories());
        } else {
            final String agencyId = PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION
                                            ? getString(R.string.agency_id_production)
                                            : getString(R.string.agency_id_stage);

            final ProgressDialogConnectionListener<PMAccountCategory[]> listener
                    = new ProgressDialogConnectionListener<PMAccountCategory[]>(this) {
                // Success hides the progress dialog before filling the adapter, through
                // onCategoriesLoaded.
                @Override public void onCompleted(final PMAccountCategory[] categories) {
                    this.onCategoriesLoaded(categories);
                }

                public void onCategoriesLoaded(final PMAccountCategory[] categories) {
                    this.hideProgress();
                    CategoryActivity.this.showCategories(categories);
                }

                @Override public void onFailed(final PMError error) {
                    this.hideProgress();
                    // A retry reuses this same listener, so its success or a further failure goes
                    // through these callbacks again and can show the dialog once more.
                    final ProgressDialogConnectionListener<PMAccountCategory[]> retryListener = this;
                    new AlertDialog.Builder(CategoryActivity.this).setTitle(R.string.common_error_connection_title)
                            .setMessage(R.string.common_error_connection_message_retry)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override public void onClick(final DialogInterface dialog, final int which) {
                                    PassMarketConsumerAPI.getAccountCategories(agencyId, retryListener).start();
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override public void onClick(final DialogInterface dialog, final int which) {
                            // Declining closes the level without calling setResult, so the caller
                            // receives RESULT_CANCELED.
                            CategoryActivity.this.finish();
                        }
                    }).show();
                }
            };

            PassMarketConsumerAPI.getAccountCategories(agencyId, listener).start();
        }
    }

    private void showCategories(PMAccountCategory[] categories) {
        // The parent is added at position 0 when present; getView recognises that row by id and
        // shows it with the "all" label.
        this.adapter.clear();

        if (this.parentCategory != null) {
            this.adapter.add(this.parentCategory);
        }

        for (final PMAccountCategory cat : categories) {
            adapter.add(cat);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are passed up. A child level closed with back or up leaves this level
        // open so the user can choose again.
        if (resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The up button closes only this level and sets no result.
        case android.R.id.home:
            this.finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    class CategoryArrayAdapter extends ArrayAdapter<PMAccountCategory> {

        public CategoryArrayAdapter(final Context context, final int resource) {
            super(context, resource);
        }

        @Override public View getView(final int position, View convertView, final ViewGroup parent) {
            // Only newly created rows get the padding; recycled rows keep it. For example, 8 dp at
            // density 2.0 gives 16 px between icon and text.
            if (convertView == null) {
                convertView = super.getView(position, convertView, parent);

                float paddingDp = 8;
                float density = getContext().getResources().getDisplayMetrics().density;
                int paddingInPixels = (int)(paddingDp * density);
                ((TextView)convertView).setCompoundDrawablePadding(paddingInPixels);
            }

            final TextView textView = (TextView) convertView;
            final PMAccountCategory category = this.getItem(position);
            textView.setText(category.getName());

            // Deeper levels clear any icon. The row whose id matches the parent reads as the
            // categories_all string built from its name.
            if (parentCategory != null) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                if (parentCategory.getId() == category.getId()) {
                    textView.setText(getString(R.string.categories_all, category.getName()));
                }
            } else {
                // Top-level rows show, on the left, the icon DisplayHelper maps to the category
                // id.
                textView.setCompoundDrawablesWithIntrinsicBounds(DisplayHelper.getCategoryDrawable(category.getId()), 0, 0, 0);
            }

            return convertView;
        }
    }
}
