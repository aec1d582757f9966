/*
 * Shows the signed-in user's favorite accounts in a RecyclerView, backed by a FavoritesAdapter
 * that adds a footer row. loadFavorites fetches the accounts for the agency id of the current
 * server and refills the adapter. It then passes the same accounts to mainApp for geofences, the
 * favorite ids and the account list. The list is rebuilt on creation and on each new intent. An
 * account is dropped when its details screen reports that it is no longer a favorite, and onResume
 * sends signed-out users to login.
 */
package com.selbetia.passconnect.ui;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.utils.ErrorHandler;
import com.selbetia.passconnect.utils.ProgressDialogConnectionListener;
import com.tsc.passconnect.R;

import java.util.Arrays;

/**
 * Lists the user's favorite accounts, with a footer row after the last account. The list is
 * reloaded by loadFavorites() both on creation and on every new intent.
 */
public class FavoritesActivity extends BaseActivity {

    /**
     * Only dismissed here, in onDestroy, and only if it is still showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Shared by onCreate, loadFavorites and onActivityResult; it must exist before loadFavorites
     * runs, which is why onCreate sets it first.
     */
    FavoritesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.favorites_activity);
        setTitle(R.string.title_favorites);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(R.drawable.list_divider));
        adapter = new FavoritesAdapter(this);
        recyclerView.setAdapter(adapter);

        loadFavorites();
    }

    /**
     * A new intent for this activity rebuilds the whole list from the server rather than keeping
     * the old rows.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadFavorites();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 201 is the request code FavoriteViewHolder uses to open AccountDetailsActivity. A
        // missing is_favorite extra reads as false, so the account is then removed from the list.
        if (requestCode == 201 && resultCode == 301) {
            PMAccount account = data.getParcelableExtra("account");
            if (!data.getBooleanExtra("is_favorite", false)) {
                adapter.removeAccount(account);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The component name tells LoginActivity which screen opened it; finish() closes this
        // screen, so the favorites are reloaded when it is next created.
        if(!PassMarketConsumerAPI.isAuthenticated()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("activity_component_name",new ComponentName(this,FavoritesActivity.class));
            startActivity(intent);
            finish();
        }
    }

    private void loadFavorites() {
        if (PassMarketConsumerAPI.isAuthenticated()) {
            // The agency id resource is picked by server: the production id on PRODUCTION and the
            // stage id on any other server.
            PassMarketConsumerAPI.getFavoriteAccounts(
                    (PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION) ? getString(R.string.agency_id_production) : getString(R.string.agency_id_stage),
                    new ProgressDialogConnectionListener<PMAccount[]>(this, new ErrorHandler.Authorization(this)) {
                        @Override
                        public void onCompleted(PMAccount[] accounts) {
                            hideProgress();

                            // Built at the same indexes as the accounts, so accountIds[i] is the
                            // id of accounts[i].
                            String[] accountIds = new String[accounts.length];
                            // Clearing first makes a reload replace the rows instead of appending
                            // to them. addAccount does not notify, so one notifyDataSetChanged
                            // covers the whole batch.
                            adapter.clear();
                            for (int i = 0; i < accounts.length; i++) {
                                adapter.addAccount(accounts[i]);
                                accountIds[i] = accounts[i].getAccountId();
                            }
                            adapter.notifyDataSetChanged();

                            // mainApp gets the same array three ways: for geofences, as favorite
                            // ids and as a list.
                            mainApp.updateAccountGeofences(accounts);
                            mainApp.setFavorites(accountIds);
                            mainApp.setAccounts(Arrays.asList(accounts));
                        }
                    }
            ).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing a dialog that is still showing avoids leaving it attached to a destroyed
        // window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

}
