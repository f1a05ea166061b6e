/*
 * Collects static helpers used across the demo app: display sizing and asset aspect-ratio
 * matching, UTC and local calendars driven by TimeSync time, launch intents and alarm-driven
 * restarts, config lookups that prefer the package container over standard config, file listing,
 * copying and clearing, and a key-based eval dispatcher. An instance only holds a Context, so the
 * Eval.EvalScope eval can forward to the static eval with it. Restart scheduling flows through
 * getMainIntent, getMainPendingIntent and AlarmManager, and isPersistentBackgroundApp chooses
 * between a configured action intent and the launcher intent. The chosen aspect-ratio name is
 * cached in a static field after the first computation.
 */
package com.welvatro.demo.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.welvatro.common.lib.eval.Eval;
import com.welvatro.demo.lib.ApkConfig;
import com.welvatro.util.Log;
import com.welvatro.util.ResourceProxy;
import com.welvatro.util.SystemConfig;
import com.welvatro.util.TimeSync;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;

public class MiscHelper implements Eval.EvalScope {
	public static final String LOG_ID = "MiscHelper";
	private Context mContext;
	/**
	 * Checked by startDefaultActivityIfNotAwake; while true, the default activity is not started
	 * again. Nothing in this class sets it.
	 */
	public static boolean isActiveApp = false;
	
	/**
	 * Stores a process-wide Context in the public static gContext, independent of any instance's
	 * mContext.
	 */
	public static void setContext(Context ctx) {
		gContext = ctx;
	}
	
	public MiscHelper(Activity activity) {
		mContext = activity;
	}

	public MiscHelper(Context ctx) {
		mContext = ctx;
	}

	/**
	 * When the decor view is in immersive-sticky mode (hide-navigation before KitKat), the full
	 * screen is measured: on M and later the immersiveMode config picks real metrics or app
	 * metrics that leave out system bars, and earlier versions use the real size. Otherwise the
	 * app-usable size is taken, plus the top cutout inset on P and later.
	 */
	public static Point getDisplaySize(Activity activity, View decorView) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// The sticky immersive flag only exists from KitKat on, so older versions test the
		// hide-navigation flag instead.
		if ((decorView.getSystemUiVisibility() & (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) != 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Log.i(LOG_ID, "getDisplaySize() - calculating");
				DisplayMetrics dm = new DisplayMetrics();
				if (Config.getBoolean("immersiveMode", (Boolean) ApkConfig.get(ApkConfig.IMMERSIVE_MODE, false)) == true) {
					activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
					size.set(dm.widthPixels, dm.heightPixels);
				} else {
					activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
					size.set(dm.widthPixels, dm.heightPixels);
				}
			} else {
				display.getRealSize(size);
			}
		} else {
			display.getSize(size);
			// when the window draws into the short-edge cutout, add the top cutout inset to the height
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				Window w = activity.getWindow(); 
				WindowManager.LayoutParams lp = w.getAttributes();
				if (lp.layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES){
					View root = w.getDecorView();
					WindowInsets insets = root.getRootWindowInsets();
					// Root insets are null until the decor view is attached; in that case the
					// height stays as getSize returned it.
					if (insets != null) {
						DisplayCutout cutout = insets.getDisplayCutout();
						if (cutout != null) {
							size.y += cutout.getSafeInsetTop(); 
						}
					}
				}
			}
		}
		return size;
	}

	/**
	 * The instant comes from TimeSync rather than the device clock, so the hour, minute and second
	 * fields reflect that synchronized time in UTC.
	 */
	public static Calendar getUtcCalendar(){
		Calendar cal =  new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
		cal.setTimeInMillis(TimeSync.currentTimeMillis());
		return cal;
	}

	/**
	 * Always returns null, so getLocalCalendar falls back to the device default time zone.
	 */
	public static TimeZone guessLocalTimeZone() {
		return null;
	}

	/**
	 * Uses the guessed zone when there is one, otherwise GregorianCalendar's default zone; either
	 * way the instant is TimeSync's current time.
	 */
	public static Calendar getLocalCalendar(){
		TimeZone guess = MiscHelper.guessLocalTimeZone();
		Calendar cal;
		if(guess != null){
			Log.i(LOG_ID, "guessed timezone: " + guess.toString());
			cal = new GregorianCalendar(guess, Locale.US);
		} else 
			cal =  new GregorianCalendar(Locale.US);
		cal.setTimeInMillis(TimeSync.currentTimeMillis());
		return cal;
	}

	public static Context gContext = null;


  /**
   * Always reports false; eval turns this into 0 for location/enabled.
   */
  public static boolean checkLocationEnabled(Context context) {
    return false;
  }

  /**
   * Always reports false; eval turns this into 0 for location/acquired.
   */
  public static boolean checkLocationAcquired(Context context) {
		return false;
	}


	public static String getBuildProduct(Context context){
      return getBuildProduct(context, true);
    }

    /**
     * Starts from Build.PRODUCT. When overrides are allowed, a non-empty build_product_override in
     * the private "vars" preferences replaces it, and one specific application package name forces
     * "_default_" even over that override. Example: an override of "tablet1" in any other package
     * returns "tablet1"; with allowOverride false, both the preference and the package check are
     * skipped.
     */
    public static String getBuildProduct(Context context, boolean allowOverride){
      String buildProduct = Build.PRODUCT;
      if (allowOverride) {
        SharedPreferences vars = context.getApplicationContext().getSharedPreferences("vars",
            Context.MODE_PRIVATE);
        String override = vars.getString("build_product_override", "");
        if (override != null && override.length() > 0) {
          buildProduct = override;
        }
        if (TextUtils.equals(context.getApplicationContext().getPackageName(), "com.smithmicro.viewspot.vzw.five_g")) {
          buildProduct = "_default_";
        }
      }
      return buildProduct;
    }

	/**
	 * A resource lookup only happens when a long name is wanted: app_name_long is tried first,
	 * then app_name, through ResourceProxy. With preferShortName true, or when neither resource is
	 * found, the fixed "CM Demo" string is returned.
	 */
	public static String getAppName(Context context, boolean preferShortName) {
		Integer resId = null;
		if (! preferShortName) {
			try {
				resId=ResourceProxy.getStringRes("app_name_long");
			}
			catch (IllegalAccessException | NoSuchFieldException e) {
				try {
					resId=ResourceProxy.getStringRes("app_name");
				} catch (NoSuchFieldException | IllegalAccessException e1) {
					Log.i(LOG_ID, "App name not found, defaulting.");
				}
			}
		}
		if (resId != null) {
			return context.getString(resId);
		} else {
			return "CM Demo";
		}
	}

	/**
	 * Persistent-background installs get an intent built from the configured main action name;
	 * otherwise this is the package's launcher intent, which is null when the package has no
	 * launcher activity.
	 */
	public static Intent getMainIntent(Context context) {
		if (MiscHelper.isPersistentBackgroundApp(context)) {
			return new Intent(Config.getMainIntentName(context));
		}
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	/**
	 * FLAG_IMMUTABLE is always added to the caller's flags, and the reason travels in the
	 * start_reason extra. Before Android O, a persistent-background app gets a broadcast
	 * PendingIntent, otherwise an activity one. Request code 0 and intents that differ only in
	 * extras mean callers share one PendingIntent, so FLAG_UPDATE_CURRENT or FLAG_CANCEL_CURRENT
	 * act on that shared restart intent.
	 */
	public static PendingIntent getMainPendingIntent(Context context, int flags, String reason) {
		flags |= PendingIntent.FLAG_IMMUTABLE;							
		Intent intent = MiscHelper.getMainIntent(context);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		intent.putExtra("start_reason", reason);
		PendingIntent pendingIntent = null;
		if (MiscHelper.isPersistentBackgroundApp(context) && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
			pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, flags);
		} else {
			pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, flags);
		}
		return pendingIntent;
	}

	/**
	 * True when the idle service intent resolves to an installed service. If the lookup throws,
	 * the initial true is kept.
	 */
	public static boolean isPersistentBackgroundApp(Context context) {
		boolean status = true;
		try {
			PackageManager packageManager = context.getPackageManager();
			if (packageManager.resolveService(IdleServiceImpl.getServiceIntent(context), 0) == null)	// is our handler installed? 
				status = false;
			else
				status = true;
		}
		catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}
		return status;
	}


	/**
	 * Rebuilds the shared main PendingIntent with FLAG_CANCEL_CURRENT, then cancels both its alarm
	 * and the PendingIntent itself. Returns true once a PendingIntent was obtained, even if
	 * cancelling afterwards throws.
	 */
	public static boolean restartCancel(Context context) {
		boolean status = false;
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		try {
			PendingIntent pendingIntent = getMainPendingIntent(context, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT, "");
			if (pendingIntent != null) {
				status = true;
				alarm.cancel(pendingIntent);
				pendingIntent.cancel();
			} else
				Log.i(LOG_ID, "attempt to cancel restart: null");
		}
		catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}
		return status;
	}

	/**
	 * Negative timeouts are ignored and zero fires at once. RTC_WAKEUP uses wall-clock time and
	 * wakes a sleeping device. Example: a timeout of 600000 launches the main intent ten minutes
	 * from now, and setting it again with the same PendingIntent replaces the earlier alarm.
	 */
	public static void restartSoon(Context context, long timeout, String reason) {
		if (timeout < 0) {
			return;
		}
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Only affects the log text.
		String action = DemoActivity.myExplorePendingIntent != null? "rescheduling" : "scheduling";
		PendingIntent pendingIntent = getMainPendingIntent(context, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT, reason);
		long alarmTime = System.currentTimeMillis() + timeout;
		Log.i(LOG_ID, "restartSoon: " + action + " in " + timeout + " ms: " + pendingIntent.toString() + " reason: " + reason);
		alarm.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
	}


	/**
	 * Schedules a restart only for positive delays, then ends the process with status 0. The alarm
	 * has to be set first because nothing runs after System.exit.
	 */
	public static void exit(Context ctx, long restartDelay) {
		Log.i(LOG_ID, "exit(): " + restartDelay);
		if (restartDelay > 0) {
			restartSoon(ctx, restartDelay, "exit requested");
		}
		System.exit(0);
	}

	/**
	 * Cancels any scheduled restart before stopping the idle service and finishing the activity,
	 * so the alarm cannot bring the app back.
	 */
	public static void exitWithoutRestart(Activity activity) {
		restartCancel(activity);
		activity.stopService(IdleServiceImpl.getServiceIntent(activity));
		activity.finish();
	}

	/**
	 * Only for persistent-background apps. It schedules a restart after watchdog_restart ms,
	 * falling back to explore_timeout and then to 600000 ms (ten minutes), and sets the system
	 * screen-off timeout from watchdog_screenoff (default 60000 ms). Any exception, such as a
	 * SecurityException when writing system settings is not allowed, is swallowed.
	 */
	public static void rearmWatchdog(Context ctxt) {
		if (!isPersistentBackgroundApp(ctxt)) {
			return; 
		}
		try {
			long explore_timeout = getLongPackageConfigOrDefault(
				"watchdog_restart", getLongPackageConfigOrDefault("explore_timeout", 600000));
			restartSoon(ctxt, explore_timeout, "rearmWatchdog()");
			
			long screenOffTimeout = getLongPackageConfigOrDefault(
					"watchdog_screenoff", 60000);
			Settings.System.putLong(ctxt.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, screenOffTimeout);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Walks up to five recent tasks in order and returns the first component whose package is not
	 * this app's packageId. Returns null when every listed task is this app's, when the list is
	 * null, or when the lookup throws before a match.
	 */
	public static ComponentName getPreviousApp(Context context) {
		ComponentName previous = null;
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(
					Activity.ACTIVITY_SERVICE); 
			List<ActivityManager.RecentTaskInfo> list = activityManager.getRecentTasks(5, 0);
			if (list != null) {
				for (ActivityManager.RecentTaskInfo info: list) {
					previous = info.baseIntent.getComponent();
					Log.i(LOG_ID, "checking: " + previous.getPackageName() + "  ?  " + SystemConfig.packageId);
					if (!previous.getPackageName().equals(SystemConfig.packageId)) {
						break;
					}
					else {
						previous = null;
					}
				}
			}
		} 
		catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}
		return previous;
	}

	/**
	 * Returns 1.0 unless the battery is not charging and is below low_battery_level percent; then
	 * it returns low_battery_brightness / 100. Example: level 15 of scale 100 is 15%; with
	 * low_battery_level 20 and low_battery_brightness 40, the result is 0.4. The default
	 * low_battery_level of -1 leaves dimming off. A failure reading battery info, such as a zero
	 * scale, also leaves 1.0.
	 */
	public static float getMaximumBrightness() {
		float result = 1.0f;
		try {
			Bundle batteryInfo = Metrics.getBatteryInfo(null);
			int level = batteryInfo.getInt(BatteryManager.EXTRA_LEVEL);
			int scale = batteryInfo.getInt(BatteryManager.EXTRA_SCALE);
			int percent = level * 100 / scale;
			int lowBattery = Config.getInt("low_battery_level", -1);
			boolean charging  = false;
			int status = batteryInfo.getInt(BatteryManager.EXTRA_STATUS);
			if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)
				charging = true;
			Log.i(LOG_ID, "getMaximumBrightness(): level = " + percent + ", status = " + charging);
			if (charging == false && percent < lowBattery) {
				int dimLevel = Config.getInt("low_battery_brightness", 100);
				result = (float)dimLevel / 100.0f;
			}
		}
		catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}
		return result;
	}

	/**
	 * Returns the current STREAM_MUSIC volume index from AudioManager.
	 */
	public static int getVolume(final Context context) {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		return maxVolume;
	}

	/**
	 * Reads the key from the current package container's config first. If that lookup throws for
	 * any reason, the standard Config value is used, with default_val as its fallback.
	 */
	public static long getLongPackageConfigOrDefault(String key, long default_val) {
		long result = 0;
		try {
			// first, check to see if we have a value in the package container
			result = PackageContainer.getContainer().getConfig().getLong(key);
		}
		catch (Exception e) {
			// default to the value from standard-config
			result = Config.getLong(key,default_val);
		}
		return result;
	}

	/**
	 * String counterpart of getLongPackageConfigOrDefault, with the same fallback on any
	 * exception.
	 */
	public static String getStringPackageConfigOrDefault(String key, String default_val) {
		String result = null;
		try {
			// first, check to see if we have a value in the package container
			result = PackageContainer.getContainer().getConfig().getString(key);
		}
		catch (Exception e) {
			// default to the value from standard-config
			result = Config.getString(key,default_val);
		}
		return result;
	}

	/**
	 * NEW_TASK is required because the context may not be an Activity.
	 */
	public static void goHome(Context context) {
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static List<File> listFilesInDir(File dir) {
		return listFilesInDir(dir, null);
	}
	/**
	 * Returns the non-hidden entries of dir, keeping only names ending in suffix when suffix is
	 * non-null. Subdirectories are included too. The list is fixed-size because it wraps the
	 * array, and null is returned when listing throws.
	 */
	public static List<File> listFilesInDir(File dir, final String suffix){
		// Get all non-hidden files' names
		List<File> result = null;
		try{
			result = Arrays.asList(dir.listFiles(new FileFilter(){
				public boolean accept(File pathname) {
					String pathStr = pathname.getName();
					return !pathname.isHidden() && (suffix == null || pathStr.endsWith(suffix));
				}
			}));
		}
		catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}
		return result;
	}

  /**
   * Appends the absolute path of every regular file under dir, at any depth, to the caller's list.
   * A missing dir adds nothing.
   */
  public static void listFilePathsInDir(File dir, boolean findSubdirs, List<String> result) {
    if (!dir.exists()) {
      return;
    }

    for (File file : dir.listFiles()) {
      if (file.isDirectory()) {
        // Get sub-directories too
        listFilePathsInDir(file, true, result);
      }
      if (file.isFile()) {
        result.add(file.getAbsolutePath());
      }
    }
  }

  /**
   * Deletes everything inside dir depth-first, emptying each subdirectory before deleting it,
   * because File.delete only removes empty directories. The dir itself is kept.
   */
  public static void clearDir(File dir){
    Log.i(LOG_ID, "ADA-632: Clearing " + dir.getAbsolutePath());
    if (!dir.exists()) {
      return;
    }
	  for (File f : dir.listFiles()){
      if (f.isDirectory()){
        clearDir(f);
        f.delete();
      }
      else f.delete();
    }
  }

	/**
	 * Strips the directory part, then the last extension. Example: "/a/b/video.final.mp4" gives
	 * "video.final"; a name with no dot comes back unchanged, and ".hidden" becomes the empty
	 * string.
	 */
	public static String removeExtension(String path) {
		String sep = System.getProperty("file.separator");
		// Remove all path characters before last separator
		int sepIdx = path.lastIndexOf(sep);
		if ( sepIdx != -1){
			path = path.substring(sepIdx + 1);
		}
		// Remove after last occurrence of "."
		int extIdx = path.lastIndexOf(".");
		if ( extIdx == -1){
			return path;
		} else {
			return path.substring(0, extIdx);
		}
	}

	/**
	 * Returns a new list in random order and leaves the input untouched. It repeatedly removes a
	 * uniformly random index from a LinkedList copy, so every order is equally likely. An empty
	 * input yields an empty list.
	 */
	public static List shuffle(List list){
		LinkedList input = new LinkedList<>();
		input.addAll(list);

		List result = new ArrayList<>();

		Random r = new Random();
		while (true) {
			int  size = input.size();
			if (size <= 0) {
				break; 
			}
			Object item = input.remove(r.nextInt(size));
			result.add(item);
		}
		return result;
	}

	/**
	 * Starts the main activity only while isActiveApp is false; NEW_TASK lets a non-Activity
	 * context start it.
	 */
	public static void startDefaultActivityIfNotAwake(Context ctx) {
		if (isActiveApp) {
			Log.i(LOG_ID, "Already awake, not starting default activity.");
			return;
		}

		Log.i(LOG_ID, "--- WAKING: STARTING DEFAULT ACTIVITY ---");
		ctx.startActivity(getMainIntent(ctx).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	/**
	 * Copies one file, or every non-hidden file of a directory tree, into destination. Nested
	 * files land flat in the same destination. When destination is a directory, the file keeps its
	 * own name inside it. Errors are logged rather than thrown.
	 */
	public static void copyFile(File f, File destination){
		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		boolean failed = false;
		try {
			if(f.isDirectory()){
				for (File file : MiscHelper.listFilesInDir(f))	copyFile(file, destination);
			} else {
				if(destination.isDirectory()){
					destination= new File(destination, f.getName());
				}
				try{
					input = new BufferedInputStream(new FileInputStream(f));
					output = new BufferedOutputStream(new FileOutputStream(destination));
					byte[] buffer = new byte[8192];
					int bytesReadCnt = 0;
					while ((bytesReadCnt = input.read(buffer)) > 0) output.write(buffer, 0, bytesReadCnt); 
				} catch (Exception e){
					failed = true;
				} finally{
					input.close();
					try{
						output.close();
					} catch(Exception e){
						failed = true;
					}
				}
				// A partly written destination is deleted so that a failed copy leaves no
				// truncated file behind.
				if(failed){
					Log.w(LOG_ID, "error writing file, deleting: "+destination.getAbsolutePath());
					destination.delete();
				}
			}
		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		} 
	}
	/**
	 * True only when the telephony call state is idle, meaning no call is ringing or active.
	 */
	public static boolean isCallIdle(Context ctx) {
		boolean status = true;
		TelephonyManager telephony = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE) { 
			status = false;
		}
		return status;
	}

	/**
	 * Dispatches on the key in element 0 by prefix: time, location, device, prefs, apk, lib, cpkg
	 * and mount_media are answered here, and any other key goes to Config.eval. An unrecognised
	 * key under a handled prefix leaves null, and any exception also yields null.
	 */
	public static Object eval(JSONArray action, Context ctx) {
		Object result = null;
		try {
			String arg0 = action.optString(0);
			if (arg0.startsWith("time/")) {
				if (arg0.startsWith("time/local/")) {
					Calendar cal = getLocalCalendar();
					if (arg0.equals("time/local/hours")) {
						result = new Integer(cal.get(Calendar.HOUR_OF_DAY));
					}
					else if (arg0.equals("time/local/minutes")) {
						result = new Integer(cal.get(Calendar.MINUTE));
					}
					else if (arg0.equals("time/local/seconds")) {
						result = new Integer(cal.get(Calendar.SECOND));
					}
				}
				else if (arg0.startsWith("time/epoch/")) {
					// This is a prefix test, so "time/epoch/sec" and "time/epoch/seconds" both
					// return whole seconds. Example: 123456 ms gives 123.
					if (arg0.startsWith("time/epoch/sec")) {
						result = new Long(TimeSync.currentTimeMillis() / 1000);
					}
					else if (arg0.startsWith("time/epoch/milli") || arg0.equals("time/epoch/ms")) {
						result = new Long(TimeSync.currentTimeMillis());
					}
				}
				else if (arg0.startsWith("time/utc")) {
					Calendar cal = getUtcCalendar();
					if (arg0.equals("time/utc/hours")) {
						result = new Integer(cal.get(Calendar.HOUR_OF_DAY));
					}
					else if (arg0.equals("time/utc/minutes")) {
						result = new Integer(cal.get(Calendar.MINUTE));
					}
					else if (arg0.equals("time/utc/seconds")) {
						result = new Integer(cal.get(Calendar.SECOND));
					}
				}
			}
			else if (arg0.startsWith("location/")) {
		    if (arg0.equals("location/enabled")) {
					// Location answers are 1 or 0 rather than booleans.
					result = (checkLocationEnabled(ctx)== true)?1:0;
				}
		    else if (arg0.equals("location/acquired")) {
				  result = (checkLocationAcquired(ctx)== true)?1:0;
		    }
		    else if (arg0.equals("location/lat")) {
				  result = null;
			  }
		    else if (arg0.equals("location/long")) {
				  result = null;
			  }
		    else if (arg0.equals("location/accuracy")) {
				  result = null;
			  }
		    else if (arg0.equals("location/time")) {
				  result = null;
		    }
			}
			else if (arg0.startsWith("device/")) {
				if (arg0.equals("device/id")) {
					result = SystemConfig.deviceId;
				}
				else if (arg0.equals("device/serial")) {
					result = Build.SERIAL;
				}
			}
			else if (arg0.startsWith("prefs")) {
				// Expects [key, group, name]. An empty group on an Activity context reads that
				// activity's own preferences; otherwise the named SharedPreferences file is read.
				// A missing name leaves null, and a missing stored value returns the empty string.
				String groupName = action.optString(1, "");
				String prefName = action.optString(2, null);
				if (prefName != null) {
					SharedPreferences prefs;
					if (groupName.equals("") && ctx instanceof Activity) {
						prefs = ((Activity) ctx).getPreferences(Context.MODE_PRIVATE);
					}
					else {
						prefs = ctx.getSharedPreferences(groupName, Context.MODE_PRIVATE);
					}
					if (prefs != null) {
						Object obj = prefs.getAll().get(prefName);
						if (obj != null) {
							result = obj;
						}
						else {
							result = "";
						}
					}
					else {
						result = null;
					}
				}
			}
			else if (arg0.startsWith("apk/")) {
				if (arg0.equals("apk/pkgid")) {
					result = SystemConfig.packageId;
				}
				else if (arg0.equals("apk/versionName")) {
					result = SystemConfig.packageVersionName;
				}
				else if (arg0.equals("apk/versionCode")) {
					result = SystemConfig.packageVersionCode;
				}
			}
		  else if (arg0.startsWith("lib/")) {
			  // Keeps only the text after the last slash, so any lib/ key whose last segment is
			  // versionName or versionCode matches.
			  arg0=arg0.substring(arg0.lastIndexOf('/')+1);
			  if (arg0.equals("versionName")) {
				  result=LibVersion.version;
			  } else if (arg0.equals("versionCode")) {
			      result=LibVersion.intVersion;
		      }
	      }
			else if (arg0.equals("cpkg")) {
				result = PackageContainer.currentPackageName();
			}
			else if(arg0.startsWith("mount_media")){
				// Broadcasts a media-mounted intent for the external storage root and returns true
				// without waiting for any receiver.
				ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
				result = true;
			}
			else {
				result = Config.eval(action);
			}
		}
		catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
			result = null;
		}
		return result;
	}

	@Override
	public Object eval(JSONArray action) {
		// Uses the Context given at construction.
		return eval(action, mContext);
	}

	/**
	 * Once set, later calls return this name without recomputing, even if the display or the
	 * stored preference changes.
	 */
	private static String mMatchedAspectRatio;

	/**
	 * Picks the asset aspect-ratio name nearest the landscape display ratio. A non-zero
	 * aspectRatio preference is used when present; otherwise the ratio is measured from the latest
	 * DemoActivity, which must exist at that point.
	 */
	public static CharSequence getBestMatchingAssetAspectRatio(Context context) {
		if (TextUtils.isEmpty(mMatchedAspectRatio)) {

			// 21:9, 20:9, 19.5:9, 19:9, 18.5:9, 18:9,
			// 16:10, 16:9, 15:9, 4:3
			float defaultAspectRatio = 0.0f;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Float aspectRatio = prefs.getFloat("aspectRatio", defaultAspectRatio);
			if (aspectRatio == 0.0) {
				Log.d(LOG_ID, "getBestMatchingAssetAspectRatio() calculate display aspect ratio");
				Point displaySize = getDisplaySize(DemoActivity._latestActivity,
						DemoActivity._latestActivity.getWindow().getDecorView());
				aspectRatio = (float) displaySize.x/(float)displaySize.y;
			}
			// Portrait ratios are inverted: 1080x2340 gives 0.4615, which becomes 2.1667.
			if (aspectRatio < 1.0f) {
				Log.d(LOG_ID, "getBestMatchingAssetAspectRatio() adjust to landscape aspect ratio");
				aspectRatio = 1.0f / aspectRatio; // adjust to landscape orientation
			}

			Log.d(LOG_ID, "getBestMatchingAssetAspectRatio() aspectRatio = " + aspectRatio);

			// Starts at 16x9 and replaces the pick only on a strictly smaller distance, so ties
			// keep the earlier candidate. Example: 1.7 is 0.078 from 16/9, 0.1 from 16/10 and
			// 0.033 from 15/9, so the result is "15x9".
			String bestMatchingAspectRatioName = "16x9";
			float bestMatchingAspectRatioScore = Math.abs(aspectRatio - (16.0f / 9.0f));

			float score_16x10 = Math.abs(aspectRatio - (16.0f / 10.0f));
			if (score_16x10 < bestMatchingAspectRatioScore) {
				bestMatchingAspectRatioName = "16x10";
				bestMatchingAspectRatioScore = score_16x10;
			}

			float score_18x9 = Math.abs(aspectRatio - (18.0f / 9.0f));
			if (score_18x9 < bestMatchingAspectRatioScore) {
				bestMatchingAspectRatioName = "18x9";
				bestMatchingAspectRatioScore = score_18x9;
			}

			float score_18_5x9 = Math.abs(aspectRatio - (18.5f / 9.0f));
			if (score_18_5x9 < bestMatchingAspectRatioScore) {
				bestMatchingAspectRatioName = "18_5x9";
				bestMatchingAspectRatioScore = score_18_5x9;
			}

			float score_19x9 = Math.abs(aspectRatio - (19.0f / 9.0f));
			if (score_19x9 < bestMatchingAspectRatioScore) {
				bestMatchingAspectRatioName = "19x9";
				bestMatchingAspectRatioScore = score_19x9;
			}

			float score_19_5x9 = Math.abs(aspectRatio - (19.5f / 9.0f));
			if (score_19_5x9 < bestMatchingAspectRatioScore) {
				bestMatchingAspectRatioName = "19_5x9";
				bestMatchingAspectRatioScore = score_19_5x9;
			}

			float score_4x3 = Math.abs(aspectRatio - (4.0f / 3.0f));
			if (score_4x3 < bestMatchingAspectRatioScore) {
				bestMatchingAspectRatioName = "4x3";
				bestMatchingAspectRatioScore = score_4x3;
			}

			float score_21x9 = Math.abs(aspectRatio - (21.0f / 9.0f));
			if (score_21x9 < bestMatchingAspectRatioScore) {
				bestMatchingAspectRatioName = "21x9";
				bestMatchingAspectRatioScore = score_21x9;
			}

			float score_20x9 = Math.abs(aspectRatio - (20.0f / 9.0f));
			if (score_20x9 < bestMatchingAspectRatioScore) {
				bestMatchingAspectRatioName = "20x9";
				bestMatchingAspectRatioScore = score_20x9;
			}

			float score_15x9 = Math.abs(aspectRatio - (15.0f / 9.0f));
			if (score_15x9 < bestMatchingAspectRatioScore) {
				bestMatchingAspectRatioName = "15x9";
				bestMatchingAspectRatioScore = score_15x9;
			}
			mMatchedAspectRatio = bestMatchingAspectRatioName;
			Log.d(LOG_ID,
					"getBestMatchingAssetAspectRatio() mMatchedAspectRatio = " + mMatchedAspectRatio);
		}
		return mMatchedAspectRatio;
	}
}
