package com.selbetia.passconnect.ui;

import android.app.Fragment;
import android.os.Bundle;

import com.selbetia.passconnect.api.PMConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Headless fragment kept across configuration changes. It holds the activity's running
 * connections so their listeners reach the current activity through getActivity(), and cancels
 * them when it is destroyed for good.
 */
public class WorkerFragment extends Fragment {

    private final List<PMConnection<?>> mConnections = new ArrayList<>();
    private PMConnection<?> mConnection;

    public static WorkerFragment newInstance() {
        return new WorkerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /** Keeps a connection until the fragment goes */
    public void addConnection(PMConnection<?> connection) {
        mConnections.add(connection);
    }

    /** The single connection a screen marks as in flight, or null */
    public PMConnection<?> getConnection() {
        return mConnection;
    }

    public void setConnection(PMConnection<?> connection) {
        mConnection = connection;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (PMConnection<?> connection : mConnections) {
            connection.cancel();
        }
        mConnections.clear();
        if (mConnection != null) {
            mConnection.cancel();
            mConnection = null;
        }
    }
}
