/* Stand-in for Google Play services (no Play services here): the client connects only to the paired watch that a setting names (Watch), none by default. */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/** A result that is known at once. */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public R await(long time, TimeUnit unit) {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
