/*
 * Describes one request to a bound service as a transaction code, a Bundle of parameters and
 * transaction flags, plus subclass hooks that name the target service and receive the outcome.
 * When a connection delivers the service's IBinder, onConnected sends the parameters, reads the
 * reply Bundle and passes it to onComplete, or passes any exception to onException.
 */
package com.welvatro.demo.lib.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.welvatro.util.Log;

public abstract class SimpleServiceCommand {

    protected final int code;
    protected final Bundle params;
    protected final int flags;

    /**
     * Defaults to an empty Bundle and flags 0, which makes transact wait for the reply.
     */
    public SimpleServiceCommand (int code) {
        this (code, new Bundle(), 0);
    }

    public SimpleServiceCommand (int code, Bundle params) {
        this (code, params, 0);
    }

    public SimpleServiceCommand (int code, Bundle params, int flags) {
        this.code = code;
        this.params = params;
        this.flags = flags;
    }

    abstract Intent getServiceIntent (Context context);
    abstract void onComplete (boolean success, Bundle retVal);
    abstract void onException (Exception e);

    final void onConnected (ComponentName component, IBinder service) {

        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        params.writeToParcel(in, 0);
        try {
            // succeeded is the value returned by the service's onTransact, for example false from
            // HealthServiceImpl's Binder when handling fails.
            boolean succeeded = service.transact(code, in, out, flags);
            // switch to reading data
            Bundle retVal = new Bundle();
            retVal.readFromParcel(out);
            onComplete(succeeded, retVal);
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception occurred processing service command " + code, e);
            onException(e);
        } finally {
            // Both parcels are recycled in every case, after the callbacks have run.
            in.recycle();
            out.recycle();
        }

    }

}
