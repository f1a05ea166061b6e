package com.welvatro.demo;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

/**
 * A host service: its ServiceInterface does the work and gets every call.
 */
public abstract class ServiceShell extends Service {
    private final ServiceInterface impl;

    protected ServiceShell(ServiceInterface impl) {
        this.impl = impl;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MainTab.initLib(this);
        impl.bindService(this);
        impl.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return impl.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return impl.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return impl.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        impl.onRebind(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        impl.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        impl.onLowMemory();
    }

    @Override
    public void onDestroy() {
        impl.onDestroy();
        super.onDestroy();
    }
}
