package com.selbetia.passconnect.api;

/**
 * Hears the progress of one API call. onStarted comes at once from start(); exactly one of
 * onCompleted, onFailed and onCanceled follows, on the main thread.
 */
public interface PMConnectionListener<Model> {

    void onStarted(PMConnection<Model> connection);

    /** The call succeeded; the value is the converted response (null for calls without one). */
    void onCompleted(Model value);

    void onCanceled();

    /** The call got no answer or an answer outside 2xx. */
    void onFailed(PMError error);
}
