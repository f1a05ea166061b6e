/*
 * Base class for background Wear exchanges. execute() with a GoogleApiClient runs communicate()
 * off the main thread, and its boolean result reaches onComplete() on the main thread, where
 * subclasses react.
 */
package com.welvatro.demo.lib.wear;

import android.os.AsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class AsyncComm extends AsyncTask<GoogleApiClient, Void, Boolean> {
    private String LOG_ID;

    public AsyncComm() {
        LOG_ID = AsyncComm.class.getSimpleName();
    }

    @Override
    protected Boolean doInBackground(GoogleApiClient... params) {
        // The log id is rebuilt on the worker thread, so getLogId() returns "AsyncComm" until
        // doInBackground starts. Only params[0] is used, and an empty argument list throws.
        LOG_ID = this.getClass().getSimpleName() + " " + Thread.currentThread().getName();
        return communicate(params[0]);
    }

    protected abstract boolean communicate(GoogleApiClient googleApiClient);

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // A null result counts as failure.
        onComplete(result != null && result);
    }

    protected void onComplete(boolean success) {
    }

    protected String getLogId() {
        return LOG_ID;
    }
}
