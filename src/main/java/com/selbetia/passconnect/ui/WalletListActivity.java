package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.domainobjects.Pass;
import com.tsc.passconnect.R;

import org.apache.http.client.HttpResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The wallet: lists the passes stored on the device. A VIEW intent downloads the pass file at its
 * URL (or reads the pass file it points at), stores it and registers its relevance; the extras
 * pass_type_identifier and pass_serialnumber open the list at that pass.
 */
public class WalletListActivity extends BaseActivity {
    ListView listView;
    ArrayAdapter<Pass> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet_list_activity);
        setTitle(R.string.title_wallet);

        listView = (ListView) findViewById(R.id.list_passes);
        listView.setEmptyView(findViewById(R.id.text_empty));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new ArrayAdapter<Pass>(this, android.R.layout.simple_list_item_activated_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Pass pass = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(pass.getDisplayName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(pass.getDescription());
                return view;
            }
        };
        listView.setAdapter(adapter);

        // A recreated screen keeps its list and does not download again.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            showPasses(null, null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        showPasses(intent.getStringExtra("pass_type_identifier"), intent.getStringExtra("pass_serialnumber"));
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            new DownloadTask(intent.getData()).execute();
        }
    }

    /**
     * Lists the stored passes and checks the one with this pass type and serial number, if any.
     */
    final void showPasses(String passTypeIdentifier, String serialNumber) {
        List<Pass> passes = Pass.findAll(this);
        adapter.clear();
        adapter.addAll(passes);
        for (int i = 0; i < passes.size(); i++) {
            if (passes.get(i).getPassTypeIdentifier().equals(passTypeIdentifier) && passes.get(i).getSerialNumber().equals(serialNumber)) {
                listView.setItemChecked(i, true);
                listView.setSelection(i);
            }
        }
    }

    /**
     * Downloads (http, https) or reads (content, file) a pass file and stores it. A 401 from the
     * site sends the person through sign-in, which opens the same URL again afterwards.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Object> {
        private final Uri uri;
        private final ProgressDialog dialog = new PMProgressDialog(WalletListActivity.this);

        DownloadTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
                    Map<String, String> headers = new HashMap<>();
                    if (PassMarketConsumerAPI.isAuthenticated()) {
                        headers.put("X-Pass-UserAuthorizationToken", PassMarketConsumerAPI.getAuthorizationToken());
                    }
                    return Pass.download(WalletListActivity.this, uri.toString(), headers);
                }
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    return Pass.store(WalletListActivity.this, in);
                }
            } catch (IOException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            dialog.dismiss();
            if (result instanceof Pass) {
                Pass pass = (Pass) result;
                mainApp.registerPassRelevance(pass);
                showPasses(pass.getPassTypeIdentifier(), pass.getSerialNumber());
                showToast(R.string.wallet_pass_added);
            } else if (result instanceof HttpResponseException && ((HttpResponseException) result).getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A token the site refuses is dropped, so sign-in asks for the person again.
                if (PassMarketConsumerAPI.isAuthenticated()) {
                    mainApp.logOut();
                }
                Intent intent = new Intent(WalletListActivity.this, LoginActivity.class);
                intent.putExtra("pass_download_url", uri.toString());
                startActivity(intent);
            } else {
                new AlertDialog.Builder(WalletListActivity.this)
                        .setMessage(R.string.wallet_error_download_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }
}
