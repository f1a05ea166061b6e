/*
 * Sends one named health event to the health service under the arbitrary-event code. The name and
 * extras are packed into a fresh params bundle, and success or failure is only logged.
 */
package com.welvatro.demo.lib.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welvatro.util.Log;

/**
 * Hands one named event, with its extras, to the health service's binder.
 */
public class HealthEventCommand extends SimpleServiceCommand {

    public HealthEventCommand(String eventName, Bundle extras) {
        super(HealthServiceImpl.CODE_ARBITRARY_HEALTH_EVENT, new Bundle());
        params.putString("eventName", eventName);
        // The extras stay a nested bundle under eventExtras, so their keys can't collide with
        // eventName.
        params.putBundle("eventExtras", extras);
    }

    @Override
    Intent getServiceIntent(Context context) {
        return HealthServiceImpl.getServiceIntent(context);
    }

    @Override
    void onComplete(boolean success, Bundle retVal) {
        Log.d("HealthEventCommand", "Health event " + params.getString("eventName") + " delivered: " + success);
    }

    @Override
    void onException(Exception e) {
        Log.e("HealthEventCommand", "Health event " + params.getString("eventName") + " failed", e);
    }
}
