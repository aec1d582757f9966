package com.selbetia.passconnect.utils;

import com.selbetia.passconnect.api.PMConnection;
import com.selbetia.passconnect.api.PMConnectionListener;
import com.selbetia.passconnect.api.PMError;

/**
 * For calls whose outcome doesn't matter: onFinished runs once the call ends, whether it
 * completed, failed or was canceled.
 */
public abstract class IgnoreResultConnectionListener<Model> implements PMConnectionListener<Model> {

    /** The call has ended, one way or another. */
    protected abstract void onFinished();

    @Override
    public void onStarted(PMConnection<Model> connection) {
    }

    @Override
    public void onCompleted(Model value) {
        onFinished();
    }

    @Override
    public void onCanceled() {
        onFinished();
    }

    @Override
    public void onFailed(PMError error) {
        onFinished();
    }
}
