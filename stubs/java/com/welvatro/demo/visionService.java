/*
 * Stand-in for the camera face detector (a camera is a device not here): a face is reported
 * present as soon as the service starts, and gone when it stops.
 */
package com.welvatro.demo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class visionService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.welvatro.demo.face-detected"));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.welvatro.demo.face-not-detected"));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
