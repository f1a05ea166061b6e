/*
 * Initializes the library once per process from the application context, in a fixed order: device
 * type, then optional VLC support, file directories, config, persistence and the network and
 * logging helpers. It then posts a PostInit task to the main thread.
 */
package com.welvatro.demo.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.welvatro.demo.lib.actions.PostInit;
import com.welvatro.demo.lib.net.ConnectionWatcher;
import com.welvatro.demo.lib.net.UploadDataTask;
import com.welvatro.demo.lib.wear.WearHelper;
import com.welvatro.demo.lib.ApkConfig;
import com.welvatro.util.Log;
import com.welvatro.util.Persistence;

import java.util.concurrent.atomic.AtomicBoolean;

public class Lib {
    private static final String LOG_ID = Lib.class.getSimpleName();

    /**
     * Taken from elapsedRealtime when the class loads, giving a reference time for the app's
     * start.
     */
    public static final long appStartTime = SystemClock.elapsedRealtime();
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    public static void init(Context context) {
        // getAndSet makes every later call return at once, even one made while the first is still
        // initializing.
        if (initialized.getAndSet(true)) return;

        // The application context is kept instead of whatever was passed in, for example an
        // activity.
        context = context.getApplicationContext();

        // set if we are a phone or a watch
        WearHelper.init(context);

        try {
            // VLCUtils is initialized only on watches; an unsupported system is logged and startup
            // continues.
            if (WearHelper.isWatch) {
                VLCUtils.init(context);
            }
        } catch (VLCUtils.UnsupportedSystemException e) {
            Log.e(LOG_ID,  "Cannot use VLC library: ", e);
        }

        // initialize external file helpers
        JSONLoader.setFilesDir(context.getFilesDir());
        PackageContainer.setFilesDir(context.getFilesDir());

        ApkConfig.init(context);
        Persistence.init(context);
        RemoteFile.init(context);
        ConnectionWatcher.init(context);
        UploadDataTask.init(context);
        Logger.inst.init(context);
        Logger.inst.addEvent( "app-started" ); // this event has no data - just use it as a heartbeat

        Handler handler = new Handler(Looper.getMainLooper());
        PostInit delayedTask = new PostInit(context);

        // Posted rather than run directly, so PostInit runs on the main thread on a later
        // message-loop turn, after init has returned.
        handler.post(delayedTask);
    }
}
