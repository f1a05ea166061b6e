/*
 * Base for video objects whose subclasses supply the player, fixing the setup order and mapping
 * player events to JSON-driven behavior. init runs super.init, then preInit, then createPlayer
 * when isReady is false, then sets a poster background, listeners and an optional loop, and
 * finally autostarts. Subclasses report events through onVideoPrepared, onVideoComplete and
 * onVideoError, which read "onprepared", "oncomplete" and "onerror". Loops reuse the scene timer:
 * setVideoLoop seeks to the start and schedules run, which calls it again.
 */
package com.welvatro.demo.lib.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.view.View;

import com.welvatro.demo.lib.PackageContainer;
import com.welvatro.demo.lib.Utils;
import com.welvatro.util.Log;
import com.welvatro.util.SystemConfig;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Video
 */
public abstract class CMVideo extends CMView
{
	private static final String LOG_ID = "CMVideo";
	
	/**
	 * Set before initListeners runs, so a subclass can read it while registering its listeners.
	 */
	protected boolean hasOnComplete;
	
	
	protected CMVideo(String logId)
	{
		Log.i(logId, logId + "()");
	}
	
	
	public abstract void playVideo();
	
	public abstract void restartVideo();
	
	public abstract void stopVideo();
	
	public abstract void pauseVideo();
	
	public abstract void setVideoPosition(int m);
	
	
	protected abstract void preInit();
	
	protected abstract boolean isReady();
	
	protected abstract void createPlayer();
	
	protected abstract void initListeners();
	
	protected abstract boolean getCanPause();
	
	protected abstract boolean getCanSeekForward();
	
	protected abstract boolean getCanSeekBackward();

	
	@Override
	protected final void  init()
	{
		super.init();
		preInit();
		if (!isReady()) createPlayer();
		
		// background
		if (mObj.has("bg_img")) {
			try {
				String fn = mObj.getString("bg_img");
				fn = PackageContainer.resolveAssetPath(fn);
				Bitmap bitmap = BitmapFactory.decodeFile(fn);
				mBgDrawable = new BitmapDrawable(bitmap);
				mView.setBackgroundDrawable(mBgDrawable);
			} catch (Exception e) {
				Log.e(LOG_ID, "Caught exception: ", e);
			}
		}
		else {
			// Without "bg_img", the poster is a plain color, black by default.
			mBgDrawable = new PaintDrawable(mObj.optInt("bg_color", Color.BLACK));
			mView.setBackgroundDrawable(mBgDrawable);
		}
		
		// handlers
		try {
			if (mObj.has("oncomplete")) hasOnComplete = true;
			initListeners();
			// A missing index or malformed entry in "loops" throws here and is only logged, so no
			// loop timer is scheduled.
			if (mObj.has("loops")) setVideoLoop();
		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}
		
		// autostart
		try {
			// Autostart happens only when "file" is set and "onprepared" is absent. When
			// "onprepared" is present, starting playback is left to onVideoPrepared.
			if (!mObj.has("onprepared")) {
				if (mObj.has("file")) {
					Log.i(LOG_ID, "autostarting video: " + mObj.optString("id") + ":" + mObj.optString("file"));
					playVideo();
				}
			}
		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}
	}
	
	
	@Override
	public abstract View getView();
	
	
	/**
	 * Video error handler
	 * @param msg Message to log
	 * @param m Media object
	 * @param ex Exception
	 */
	protected void onVideoError(
				String           msg,
				HashMap<String, Object> m,
				Throwable        ex 
			)
	{
		Object onError = mObj.opt("onerror");
		StringBuilder buf = new StringBuilder("Video error: ");
		buf.append(msg).append(onError == null ? ", calling finish()" : ", executing onError");
		Log.e(LOG_ID, buf.toString(), ex);

		// With no "onerror", the activity finishes. A JSONArray runs those actions, and any other
		// value is only logged.
		if (onError == null) {
			mActivity.finish();
		}
		else if (onError instanceof JSONArray) {
			doAction((JSONArray)onError);
		}
	}
	
	
	/** onCompletion handler */
	protected void onVideoComplete()
	{
		if (!mScene.isActive()) return;
		
		Log.i(LOG_ID, "video complete: " + mObj.toString());
		
		Object t = mObj.opt("oncomplete");
		if (t == null) return;
		// "loop" restarts the video, and "action" runs the separate "action" property. Any other
		// string does nothing, while a value that is neither a string nor an array pops the
		// controller.
		if (t instanceof String) {
			if (t.equals("loop") ) {
				restartVideo();
			}
			else if (t.equals("action")) {
				doAction(mObj.opt("action"));
			}
		}
		else if (t instanceof JSONArray) {
			doAction((JSONArray)t);
		}
		else {
			mController.doPop();
		}
	}
	
	
	/**
	* onPrepared handler
	*/
	protected void onVideoPrepared()
	{
		if (!mScene.isActive()) return;
		
		Object t = mObj.opt("onprepared");
		Log.i(LOG_ID, "video prepared: " + (mObj != null ? mObj.toString() : "(null)") 
					 	 + ", canPause = " + getCanPause()
					 	 + ", canSeekFwd = " + getCanSeekForward()
					 	 + ", canSeekBack = " + getCanSeekBackward());
		// An absent "onprepared" plays at once, "play" plays, and an array runs its actions. Any
		// other value leaves the video unstarted.
		if (t != null) {
			if (t instanceof String) {
				if (t.equals("play")) playVideo();
			}
			else if (t instanceof JSONArray) {
				doAction((JSONArray)t);
			}
		}
		else {
			playVideo();
		}
		// erase the poster after a delay
		mView.postDelayed(
				new Runnable() {
					public void run() { mView.setBackgroundDrawable(null); }
				},
				mObj.optInt("bg_hide_delay", 300)
		);
	}

	
	@Override
	public void updateProps(JSONObject obj)
	{
		Log.i(LOG_ID, "updateProps()");
		super.updateProps(obj);

		try {
			if (obj.has("mute")) {
				if (obj.optBoolean("mute", false)) {
					Log.i(LOG_ID, "MUTING");
					// Muting sets the device volume to 0, and unmuting sets it to the scene's
					// volume.
					SystemConfig.setVolume(mActivity, 0);
				}
				else {
					Log.i(LOG_ID, "UNMUTING");
					Utils.setVolume(mActivity, mScene.getVolume());
				}
			}
			if (obj.has("file")) {
				// An empty "file" clears the media with a null URI.
				if (obj.optString("file").length() > 0) {
					setVideoMedia(makeVideoUri(obj.getString("file")));
				}
				else {
					setVideoMedia(null);
				}
			}
			if (obj.has("position")) {
				setVideoPosition(obj.getInt("position"));
			}
			// These flags are checked in this order. One update can therefore restart, then pause,
			// then resume, then stop.
			if (obj.optBoolean("restart", false)) {
				restartVideo();
			}
			if (obj.optBoolean("paused", false)) {
				pauseVideo();
			}
			if (obj.optBoolean("resume", false)) {
				playVideo();
			}
			if (obj.optBoolean("stopped", false)) {
				stopVideo();
			}
		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}
	}
	
	
	protected abstract void setVideoMedia(Uri uri);
	
	
	public abstract int getVideoPosition();
	
	
	public abstract int getVideoDuration();
	
	
	
	public void setVideoLoop() throws Exception
	{
		JSONArray a = mObj.getJSONArray("loops");
		// "var" picks which loop entry is used, index 0 by default.
		JSONObject loop = a.getJSONObject(mObj.optInt("var", 0));
		int   start = loop.getInt("start");
		int   end = loop.getInt("end");
		// The position goes to start. For start=2000 and end=5000, the timer fires after 3000 ms,
		// and run() calls this again.
		setVideoPosition(start);
		Log.i(LOG_ID, "VIDEO LOOP SET: [" + start + ", " + end + ")  / " + mObj.toString());
		mScene.removeTimerCallback(this);
		mScene.addTimerCallback(this, end - start);
	}
	
	
	private Uri makeVideoUri(String s)
	{
		s = PackageContainer.resolveAssetPath(s);
		
		try {
			File f = new File(s);
			Log.i(LOG_ID, "video file: " + s + " = " + f.length());
			// Makes the file readable by everyone and each parent directory executable by
			// everyone. Any failure is ignored, and the URI is still returned.
			f.setReadable(true, false);
			while ((f = f.getParentFile()) != null) {
				f.setExecutable(true, false);
			}
  		}
  		catch (Exception ex) { }
		
		return Uri.parse("file://" + s);
	}
	
	
	@Override
	public Object getVar(String varId)
	{
		if (isReady()) {
			if (varId.equals("position_ms")) return getVideoPosition();
			// Integer division truncates, so 2999 ms gives 2.
			if (varId.equals("position_s"))  return getVideoPosition() / 1000;
		}
		// Other ids, or any id before the player is ready, fall back to the superclass.
		return super.getVar(varId);
	}
	
	
	@Override
	public void run()
	{
		super.run();
		if (mScene.isActive()) {
			try {
				// Errors while rescheduling are only logged, and no further loop callback is added
				// from here.
				setVideoLoop();
			} catch (Exception e) {
				Log.e(LOG_ID, "Caught exception: ", e);
			}
		}
	}

}
