/*
 * Shows one shared horizontal progress dialog that sums the progress reported under string keys
 * and dismisses it once nothing remains. Callers get the single instance from getProgressMonitor,
 * which replaces it when a different activity asks. trackProgress and complete change a per-key
 * map, and each call reruns updateProgress, which creates the dialog on the first nonzero total
 * and cancels it when the total drops to zero.
 */
package com.welvatro.demo.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.welvatro.demo.lib.ApkConfig;
import com.welvatro.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class ProgressMonitor {
	protected static final String LOG_ID = "ProgressMonitor";
	/**
	 * Shared instance handed out by getProgressMonitor and checked by isDisplayed.
	 */
	protected static ProgressMonitor inst;
	private static final String MESSAGE = "Please wait a few moments while the content loads.";
	private ProgressDialog mDialog;
	/**
	 * Last counts reported for one key; a later report replaces them rather than adding to them.
	 */
	class Progress {
		public int current;
		public int total;
	};
	private Activity mActivity;
	private HashMap<String, Progress> mProgressMap;
	
	/**
	 * Spinner characters that advance one step per update, so the message changes even when the
	 * counts stay the same.
	 */
	private static final String[] mProgressTokenChars = {
		"-", "\\", "|", "/"
	};
	private int mProgressToken = 0;
	
	public ProgressMonitor(Activity ctx) {
		mActivity = ctx;
		mProgressMap = new HashMap<String, Progress>();
	}

	public static ProgressMonitor getProgressMonitor(Activity ctx) {
		// An instance built for another activity has its dialog dismissed before the new monitor
		// replaces it.
		if (inst != null && inst.getContext().equals(ctx) == false) {
			inst.cancel();
			inst = null;
		}
		if (inst == null) {
			inst = new ProgressMonitor(ctx);
		}
		com.welvatro.util.Log.i(LOG_ID, "getProgressMonitor(): " + inst);
		return inst;
	}
	
	public static boolean isDisplayed() {
		// True only while a dialog object exists, which cancel clears.
		return inst != null && inst.getDialog() != null;
	}
	
	public ProgressDialog getDialog() {
		return mDialog;
	}
	
	public Context getContext() {
		return mActivity;
	}
	
	public void cancel() {
		com.welvatro.util.Log.i(LOG_ID, "cancel()");
		if (mDialog != null) {
			// Dismiss errors are swallowed, and the field is cleared anyway so the next showDialog
			// builds a new dialog.
			try {
				mDialog.dismiss();
			} 
			catch (Exception e) {
			}
			mDialog = null;
		}
	}
	
	public void trackProgress(final String key, final int current, final int total) {
		Progress p = mProgressMap.get(key);
		if (p == null) {
			p = new Progress();
			mProgressMap.put(key, p);
		}
		p.current = current;
		p.total = total;

		updateProgress();
	}
	
	public void complete(final String key) {
		com.welvatro.util.Log.i(LOG_ID, "complete(): " + key);
		// Removing a key that is not tracked changes nothing, but the dialog is still refreshed.
		mProgressMap.remove(key);
		
		updateProgress();
	}
	
	private void showDialog() {
		if (mDialog == null) {
			try {
				mDialog = new ProgressDialog(mActivity);
				mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mDialog.setTitle((String) ApkConfig.get("loadingDialogTitle", "Loading Content"));
				mDialog.setMessage((String) ApkConfig.get("loadingDialogMessage", MESSAGE));
				mDialog.setCancelable(false);
				mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keycode, KeyEvent event) {
				      // Consuming the back key keeps the non-cancelable dialog open while
				      // MiscHelper.goHome runs.
				      if (keycode == KeyEvent.KEYCODE_BACK) {
				    	  MiscHelper.goHome(mActivity.getApplicationContext());
				    	  return true;
				      } 
				      return false;
					}
			    });
				mDialog.show();
			} 
			catch (Exception e) {
				com.welvatro.util.Log.e(LOG_ID, "Caught exception: ", e);				
			}		
		}
	}
	
	private void updateProgress() {
		int cur = 0;
		int max = 0;
		int count = 0;
		Iterator<Progress> i = mProgressMap.values().iterator();
		while(i.hasNext()) {
			Progress p = i.next();
			cur += p.current;
			max += p.total;
			count++;
		}
		
		// max is the sum of all totals, so keys at 3/10 and 5/20 show 8 of 30; an empty map or
		// all-zero totals cancels the dialog.
		if (max == 0) {
			cancel();
		}
		else {	
			showDialog();
			mDialog.setMax(max);
			mDialog.setProgress(cur);
		
			// The index cycles 1, 2, 3, 0 over the four characters.
			mProgressToken += 1;
			mProgressToken %= mProgressTokenChars.length;		
			String msg = String.valueOf(ApkConfig.get("loadingDialogMessage", MESSAGE));
			msg += "\n\n";			
			msg += mProgressTokenChars[mProgressToken];
			// count is the number of tracked keys, and the remaining line appears only when there
			// are two or more.
			if (count > 1) {
				msg += "\n# packages remaining: " + count;					
			}
			mDialog.setMessage(msg);		
		}
	}
	
}
