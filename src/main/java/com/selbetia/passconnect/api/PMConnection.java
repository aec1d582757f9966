package com.selbetia.passconnect.api;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.selbetia.toolkit.network.iM3HttpResponse;

/**
 * One API call. start() tells the listener at once that the call started, makes the call on a
 * background thread and delivers the outcome on the main thread: onCompleted with the converted
 * response for a 2xx answer, onFailed for no answer or any other status (a 302 included), and
 * onCanceled after cancel(). A result from preWebCall is delivered without a call.
 */
public abstract class PMConnection<Model> {
    private final PMConnectionListener<Model> mListener;
    /** Numbers the runs; only the latest run, while not canceled, may deliver its outcome. */
    private int mRun;
    private boolean mRunning;

    public PMConnection(PMConnectionListener<Model> listener) {
        mListener = listener;
    }

    /**
     * A result known without calling the server (a cached one, or a local answer to a request
     * that can't be made), or null to make the call. Runs on the thread that starts the call.
     */
    protected Model preWebCall() {
        return null;
    }

    /** Makes the HTTP call. Runs on a background thread. */
    protected abstract iM3HttpResponse doWebCall();

    /** Turns a successful response into the listener's value. Runs on the background thread. */
    protected abstract Model convertHttpResponse(iM3HttpResponse response);

    /** Starts the call; the listener hears onStarted before this returns. */
    public void start() {
        mListener.onStarted(this);
        run();
    }

    /** Makes the call again, dropping the outcome of a run still under way. */
    public void retry() {
        run();
    }

    /**
     * Stops waiting for the call; the listener hears onCanceled instead of the outcome. Does
     * nothing once the outcome was delivered.
     */
    public void cancel() {
        synchronized (this) {
            if (!mRunning) {
                return;
            }
            mRunning = false;
            mRun++;
        }
        Runnable canceled = new Runnable() {
            @Override
            public void run() {
                mListener.onCanceled();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            canceled.run();
        } else {
            new Handler(Looper.getMainLooper()).post(canceled);
        }
    }

    private void run() {
        final int run;
        synchronized (this) {
            run = ++mRun;
            mRunning = true;
        }
        Model known = preWebCall();
        if (known != null) {
            deliver(run, known, null);
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                iM3HttpResponse response = doWebCall();
                iM3HttpResponse.iM3HttpStatus status = response.getStatusCode();
                if (status == null || status.getCode() / 100 != 2) {
                    deliver(run, null, new PMError(response));
                } else {
                    deliver(run, convertHttpResponse(response), null);
                }
            }
        });
    }

    /** Posts the outcome of a run to the main thread, where it is dropped if no longer wanted. */
    private void deliver(final int run, final Model value, final PMError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (PMConnection.this) {
                    if (run != mRun || !mRunning) {
                        return;
                    }
                    mRunning = false;
                }
                if (error != null) {
                    mListener.onFailed(error);
                } else {
                    mListener.onCompleted(value);
                }
            }
        });
    }
}
