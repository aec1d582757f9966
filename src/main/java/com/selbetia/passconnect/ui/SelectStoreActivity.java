/*
 * Lets the user pick an account from a paged server search and returns it to the caller as the
 * "account" extra with RESULT_OK. The search request comes from the "search_request" extra or is
 * created empty. It then gets the agency id for the current server, a page size of 20 and, once
 * MainApp reports a location client, the last known coordinates before page 1 is requested.
 * Further pages load as the user nears the end of the list. The connection held by workerFragment
 * marks a request in flight, and a footer spinner shows while loading.
 */
package com.selbetia.passconnect.ui;

import android.os.Bundle;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.api.PMConnection;
import com.selbetia.passconnect.api.PMConnectionListener;
import com.selbetia.passconnect.api.PMError;
import com.selbetia.passconnect.api.PMSearchAccountResponse;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.api.domainobjects.PMSearchRequest;
import com.selbetia.passconnect.utils.ErrorHandler;
import com.tsc.passconnect.R;

public class SelectStoreActivity extends BaseActivity {

    AccountArrayAdapter accountAdapter;
    ListView listView;
    View footerView;
    PMSearchRequest searchRequest;
    /**
     * Last page that loaded successfully; it stays 0 until the first response.
     */
    int currentPage;
    /**
     * Total matches reported by the server. While it is 0, onScroll cannot load, since the adapter
     * count is never below it, so no page request precedes the first response.
     */
    int totalResultCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
        setTitle(R.string.title_select_store);

        // Shown from creation so a spinner is visible while waiting for the location client;
        // loadPage later re-adds it as not selectable.
        footerView = LayoutInflater.from(this).inflate(R.layout.common_progress_bar_list_item, listView, false);
        listView.addFooterView(footerView);

        searchRequest = getIntent().getParcelableExtra("search_request");
        if (searchRequest == null) {
            searchRequest = new PMSearchRequest();
        }

        String agencyId;
        if (PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION) {
            agencyId = getString(R.string.agency_id_production);
        } else {
            agencyId = getString(R.string.agency_id_stage);
        }

        // An empty resource string leaves any agency id already in the request untouched.
        if (!TextUtils.isEmpty(agencyId)) {
            searchRequest.setAgencyId(agencyId);
        }

        searchRequest.setPageSize(20).setPage(1);

        totalResultCount = 0;
        currentPage = 0;

        accountAdapter = new AccountArrayAdapter(this);
        listView.setAdapter(accountAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Prefetches when fewer than one screen of rows remains below the visible ones, no
                // request is in flight and more results exist. Example: with 20 rows and 8 visible
                // from row 5, 5 + 16 = 21 > 20, so page currentPage + 1 loads if totalResultCount
                // exceeds 20.
                if (firstVisibleItem + visibleItemCount * 2 > totalItemCount && workerFragment.getConnection() == null &&
                        accountAdapter.getCount() < totalResultCount) {
                    loadPage(currentPage + 1);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skips the footer row, whose position has no account in the adapter.
                if (parent.getAdapter().getItemViewType(position) != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
                    Intent intent = new Intent();
                    intent.putExtra("account", accountAdapter.getItem(position));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        // The first page waits for the location client so the request can carry coordinates; with
        // no last location, it searches without them.
        mainApp.addLocationClientListener(new MainApp.OnLocationClientAvailableListener() {
            @Override
            public void onLocationClientAvailable(GoogleApiClient client) {
                Location location = LocationServices.FusedLocationApi.getLastLocation(client);
                if (location != null) {
                    searchRequest.setLatitude(location.getLatitude()).setLongitude(location.getLongitude());
                }
                loadPage(1);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a request still running so that no results arrive after the activity is gone.
        if (workerFragment.getConnection() != null) {
            workerFragment.getConnection().cancel();
        }
    }

    private synchronized void loadPage(final int page) {
        // Ignores calls while a request is in flight, which also drops overlapping scroll
        // triggers.
        if (workerFragment.getConnection() != null) return;

        // Removing and then re-adding keeps exactly one footer at the end, now marked not
        // selectable.
        listView.removeFooterView(footerView);
        listView.addFooterView(footerView, null, false);
        searchRequest.setPage(page);

        PMConnection connection = PassMarketConsumerAPI.searchForAccounts(searchRequest, new PMConnectionListener() {
            @Override
            public void onStarted(PMConnection connection) {
            }

            @Override
            public void onCompleted(Object responseObject) {
                handleResponse((PMSearchAccountResponse) responseObject);
            }

            @Override
            public void onCanceled() {
                clearLoadingState();
            }

            @Override
            public void onFailed(PMError error) {
                clearLoadingState();

                // Offers to retry the same page number, or to cancel, which closes the activity.
                new ErrorHandler.Retry(SelectStoreActivity.this) {
                    @Override
                    protected void onRetry() {
                        loadPage(page);
                    }

                    @Override
                    protected void onCancel() {
                        finish();
                    }
                }.handleError(error);
            }

            private void handleResponse(PMSearchAccountResponse response) {
                clearLoadingState();
                // The page number advances only on success, so a failed page is requested again by
                // retry or by the next scroll.
                currentPage = page;
                totalResultCount = response.getTotalResultCount();

                // Results are appended after those already shown, keeping earlier pages in place.
                for (PMAccount account : response.getResults()) {
                    accountAdapter.add(account);
                }
            }

            private void clearLoadingState() {
                workerFragment.setConnection(null);
                listView.removeFooterView(footerView);
            }
        });

        connection.start();
        // Stored after start; its presence is the in-flight flag that onScroll, loadPage and
        // onDestroy check, and clearLoadingState resets it.
        workerFragment.setConnection(connection);
    }

}
