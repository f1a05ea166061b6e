package com.welvatro.demo.lib.actions;

import android.app.Activity;
import android.os.Environment;
import android.util.Pair;

import com.welvatro.demo.lib.Config;
import com.welvatro.demo.lib.MiscHelper;
import com.welvatro.util.Log;

import java.io.File;

/**
 * Wipes what visitors leave on a demo device: the photos and videos they took and the files they
 * downloaded. Run at the time the config's "device_wipe_time" ("HH:mm") gives, or by the
 * runDeviceWipe action.
 */
public class DeviceWipe extends Action {
  private static final String LOG_ID = DeviceWipe.class.getSimpleName();
  private static final String[] WIPED_DIRS = {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOWNLOADS};

  public DeviceWipe(Activity act) {
  }

  /**
   * @return the hour and minute of the scheduled wipe, or null when none is set.
   */
  public static Pair<Integer, Integer> getScheduledTime() {
    String time = Config.getString("device_wipe_time", "");
    String[] parts = time.split(":");
    if (parts.length != 2) {
      return null;
    }
    try {
      return new Pair<>(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
    } catch (NumberFormatException e) {
      Log.e(LOG_ID, "Bad device_wipe_time: " + time);
      return null;
    }
  }

  @Override
  public void run() {
    for (String dir : WIPED_DIRS) {
      File folder = Environment.getExternalStoragePublicDirectory(dir);
      Log.i(LOG_ID, "Wiping " + folder);
      MiscHelper.clearDir(folder);
    }
  }
}
