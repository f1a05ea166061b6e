package com.welvatro.demo.lib.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

/**
 * Binds, runs every command once on connect, then unbinds.
 */
public class SimpleTemporaryServiceConnection implements ServiceConnection, Runnable {

    protected final int bindingFlags;
    protected final Context bindCtx;
    protected final Intent serviceIntent;
    protected final SimpleServiceCommand[] commands;

    public SimpleTemporaryServiceConnection(Context bindCtx, SimpleServiceCommand... commands) {
        this(bindCtx, 0, commands);
    }

    public SimpleTemporaryServiceConnection (Context bindCtx, int bindingFlags, SimpleServiceCommand... commands) {
        // The first command's intent is used for all commands, so at least one command must be
        // given.
        this.serviceIntent = commands[0].getServiceIntent(bindCtx);
        this.bindCtx = bindCtx;
        this.bindingFlags = bindingFlags;
        this.commands = commands;
    }

    public void begin() {
        bindCtx.bindService(serviceIntent, this, bindingFlags);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
            // Commands run in order, one after another, on the thread delivering the connection
            // callback.
            for (SimpleServiceCommand command : commands)
                command.onConnected(className, service);
            // the actual ending will happen for sure only after these do - thus a tight schedule
            // could potentially lead to the methods being called after the service is unbound
            // so to keep it simple, keep your commands fast
            new Handler().post(this);
        }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void run() {
        bindCtx.unbindService(this);
    }
}
