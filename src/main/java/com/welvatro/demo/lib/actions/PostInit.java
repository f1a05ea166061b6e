/*
 * Performs one-time setup after start: it creates the background notification channel and then
 * starts the idle, block and wear watcher services, with debug and upload setup in between. run()
 * does these steps in a fixed order on the application context. The idle service start catches
 * every exception and the block service start catches only IllegalStateException; anything else
 * thrown stops the steps that follow.
 */
package com.welvatro.demo.lib.actions;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;

import com.welvatro.demo.lib.IdleServiceImpl;
import com.welvatro.demo.lib.LibConstants;
import com.welvatro.demo.lib.WearWatcherServiceImpl;
import com.welvatro.demo.lib.debug.DebugExecutor;
import com.welvatro.demo.lib.net.UploadDataTask;
import com.welvatro.demo.lib.services.BlockServiceImpl;
import com.welvatro.demo.lib.wear.WearHelper;
import com.welvatro.util.Log;

/**
 * Creates notification channels and starts the background services
 * that should run automatically.
 */
public class PostInit implements Runnable {
  protected Context ctx;
  private static final String LOG_ID = PostInit.class.getSimpleName();

  public PostInit(Context ctx) {
    this.ctx = ctx.getApplicationContext();
  }

  @Override
  public void run() {
    // Channels are created before any service starts, so the channel exists by the time a service
    // posts to it.
    createNotificationChannels();
    startIdleMonitoring(ctx);
    DebugExecutor.init(ctx);
    UploadDataTask.postInit();
    startBlockerService();
    startWearWatcherService();
  }

  public void createNotificationChannels() {
    // In API 26 and up.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // BACKGROUND SERVICE NOTIFICATION CHANNEL
      NotificationManager notMan = ctx.getSystemService(NotificationManager.class);
      // Set up the "background resume" notification.
      NotificationChannel notifChannel = new NotificationChannel(LibConstants.NOTIF_BG_CHANNEL_ID, "Background resume", NotificationManager.IMPORTANCE_LOW);
      notifChannel.enableLights(false);
      // A null sound makes the channel silent; together with low importance and no lights, its
      // notifications stay unobtrusive.
      notifChannel.setSound(null, new AudioAttributes.Builder().build());
      // Creating a channel whose ID already exists does not duplicate it, so repeated runs are
      // harmless.
      notMan.createNotificationChannel(notifChannel);
    }
  }

  public void startIdleMonitoring(Context ctx) {
    Log.i(LOG_ID, "startIdleMonitoring()");
    try {
      // From API 26 a background app can start a service only as a foreground service, which must
      // then call startForeground soon.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ctx.startForegroundService(IdleServiceImpl.getServiceIntent(ctx));
      } else {
        ctx.startService(IdleServiceImpl.getServiceIntent(ctx));
      }
    } catch (Exception e) {
      Log.e(LOG_ID, "Couldn't start idle service: ", e);
    }
  }

  protected void startBlockerService() {
    try {
      // shouldRun decides whether the block service starts at all.
      if (BlockServiceImpl.shouldRun(ctx)) {
        ctx.startService(BlockServiceImpl.getServiceIntent(ctx));
      }
    } catch (IllegalStateException ise) {
      // startService throws IllegalStateException when the app is in the background on API 26 and
      // up; catching it here lets the wear watcher step still run.
      Log.w(LOG_ID, "Block service start delayed: Background service limitation.", ise);
    }
  }

  // Wakes the watch paired with this phone; a watch has none of its own.
  protected void startWearWatcherService() {
    if (!WearHelper.isWatch) {
      ctx.startService(WearWatcherServiceImpl.getServiceIntent(ctx));
    }
  }
}
