/*
 * Builds and holds one process-wide LibVLC instance, and refuses to build it on CPUs that VLCUtil
 * reports as incompatible or as 64-bit. Its options come from the vlc-prefs shared preferences,
 * and the loop-filter default is chosen from the CPU specs and whether the device is a watch. A
 * native-crash listener that shows a toast is installed before the instance is built. getLibVLC
 * returns null until init has succeeded, which getIsVLCUsable reports.
 */
package com.welvatro.demo.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.welvatro.demo.lib.wear.WearHelper;
import com.welvatro.util.Log;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.util.VLCUtil;

public class VLCUtils {

	private static final String LOG_ID = "VLCUtils";

	public static final int SKIP_DEBLOCKING_NOTHING = 0;
	public static final int SKIP_DEBLOCKING_NON_REF = 1;
	public static final int SKIP_DEBLOCKING_BI_DIRECTIONAL = 2;
	public static final int SKIP_DEBLOCKING_NON_KEYFRAMES = 3;
	public static final int SKIP_DEBLOCKING_COMPLETELY = 4;

	protected static LibVLC libVLC = null;

	/**
	 * Being synchronized and guarded by the null check, repeated or concurrent calls build at most
	 * one instance; a failed check throws and leaves libVLC null, so a later call runs the checks
	 * again.
	 */
	public static synchronized void init(Context context) throws UnsupportedSystemException {
		if (libVLC == null) {
			// The crash listener and the preference lookup use the application context, not the
			// caller's context.
			Context app = context.getApplicationContext();
			if (!VLCUtil.hasCompatibleCPU(app)) {
				final String msg = "CPU not compatible with VLC: " + VLCUtil.getErrorMsg();
				Log.e(LOG_ID, msg);
				throw new UnsupportedSystemException(msg);
			}

			if(VLCUtil.getMachineSpecs() != null && VLCUtil.getMachineSpecs().is64bits) {
				Log.i(LOG_ID, "64-bit CPU detected");
				throw new UnsupportedSystemException("64-bit CPU detected -- current version of library is 32-bit!");
			}

			NativeCrashListener listener = new NativeCrashListener(app);
			LibVLC.setOnNativeCrashListener(listener);

			libVLC = new LibVLC(getOptions(app));
		}
	}

	public static LibVLC getLibVLC() {
		return libVLC;
	}

	public static boolean getIsVLCUsable() {
		return libVLC != null;
	}

	public static class UnsupportedSystemException extends Exception {
		public UnsupportedSystemException() {
			super();
		}

		public UnsupportedSystemException(String message, Throwable cause) {
			super(message, cause);
		}

		public UnsupportedSystemException(String detailMessage) {
			super(detailMessage);
		}

		public UnsupportedSystemException(Throwable throwable) {
			super(throwable);
		}
	}

	protected static int getDefaultSLFilterSetting() {
		// Example: with specs showing ARMv7 the result is 4; a non-ARMv6/v7 CPU above 1500 with 4
		// processors gives 1; at 1200 it gives 3 on a watch and 2 otherwise. Without specs a watch
		// gets 3 and other devices get 0.
		int rc = WearHelper.isWatch ? SKIP_DEBLOCKING_NON_KEYFRAMES : SKIP_DEBLOCKING_NOTHING;
		VLCUtil.MachineSpecs specs = VLCUtil.getMachineSpecs();
		if (specs != null) {
			if (specs.hasArmV6 || specs.hasArmV7) {
				rc = SKIP_DEBLOCKING_COMPLETELY;
			} else {
				if (specs.frequency > 1500f && specs.processors >= 2) {
					rc = SKIP_DEBLOCKING_NON_REF;
				} else {
					rc = WearHelper.isWatch ? SKIP_DEBLOCKING_NON_KEYFRAMES : SKIP_DEBLOCKING_BI_DIRECTIONAL;
				}
			}
		}
		return rc;
	}

	protected static ArrayList<String> getOptions(Context context) {
		SharedPreferences preferences = getVLCPrefs(context);
		ArrayList<String> options = new ArrayList<String>();
		options.add("--avcodec-hw=1"); // use hw decoding if available.
		if (preferences.getBoolean("sacrifice-quality-for-speed", false)) {
			options.add("--avcodec-fast");
		}

		// A stored deblocking-enabled value overrides the computed default, and a value of -1 or
		// lower leaves out the skiploopfilter option entirely.
		int deblockingSetting = preferences.getInt("deblocking-enabled", getDefaultSLFilterSetting());
		if(deblockingSetting > -1) {
			options.add("--avcodec-skiploopfilter=" + deblockingSetting);
		}
		
		options.add("--avcodec-skip-frame=" + preferences.getInt("skip-frame-mode", 0));
		options.add("--avcodec-skip-idct=" + preferences.getInt("skip-idct-mode", 0));
		
		// Time stretching is disabled unless the preference is explicitly stored as false.
		if(preferences.getBoolean("disable-time-stretch", true)) {
			options.add("--no-audio-time-stretch");
		}

		// Verbosity is passed only when a non-negative level is stored.
		int verbosityLevel = preferences.getInt("verbosity-level", -1);
		if(verbosityLevel > -1) {
			options.add("--verbose=" + verbosityLevel);
		}

		return options;
	}
	
	public static SharedPreferences getVLCPrefs(Context context) {
    	return context.getSharedPreferences("vlc-prefs", Context.MODE_PRIVATE);
    }

	protected static class NativeCrashListener implements LibVLC.OnNativeCrashListener {
		protected final Context ctx;
		public NativeCrashListener(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public void onNativeCrash() {
			Log.e(LOG_ID, "Native libVLC crash!");
			// The toast uses the application context captured when init ran.
			Toast.makeText(ctx, "Video error (native)", Toast.LENGTH_SHORT).show();
		}
	}
}
