package com.welvatro.demo;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

/**
 * The logic of one of the host's services: the host Service binds itself to it before onCreate
 * and forwards each of these calls.
 */
public interface ServiceInterface {
    void bindService(Service service);

    void onCreate();

    int onStartCommand(Intent intent, int flags, int startId);

    IBinder onBind(Intent intent);

    boolean onUnbind(Intent intent);

    void onRebind(Intent intent);

    void onConfigurationChanged(Configuration newConfig);

    void onLowMemory();

    void onDestroy();

    int version();
}
