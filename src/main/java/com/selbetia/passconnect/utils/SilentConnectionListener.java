package com.selbetia.passconnect.utils;

import com.selbetia.passconnect.api.PMConnection;
import com.selbetia.passconnect.api.PMConnectionListener;
import com.selbetia.passconnect.api.PMError;

/**
 * For calls made behind the user's back: start, cancel and failure pass unnoticed; subclasses
 * only handle the result.
 */
public abstract class SilentConnectionListener<Model> implements PMConnectionListener<Model> {

    @Override
    public void onStarted(PMConnection<Model> connection) {
    }

    @Override
    public void onCanceled() {
    }

    @Override
    public void onFailed(PMError error) {
    }
}
