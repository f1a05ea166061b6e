/*
 * Hosts a stack of Scene views inside a FrameLayout and runs the JSON-described actions that
 * package config, scenes and connectivity events send it. Navigation verbs call
 * willHide/willRemove on the current top, park it in mHidingScene, add the new scene, make it top,
 * and then finishHidePrevious hides the old one. A pending-animation counter and
 * mHidingAnimatingScene defer that final hide until the show and hide animations have ended. Child
 * index 0 is a blank FrameLayout, so every depth count includes it and scenes start at index 1.
 * Unknown verbs are passed on to Config, and eval keys not handled here go to MiscHelper.
 */
package com.welvatro.demo.lib;

import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.welvatro.common.lib.eval.Eval;
import com.welvatro.demo.lib.analytics.ExperienceAnalytics;
import com.welvatro.demo.lib.net.ConnectionWatcher;
import com.welvatro.util.Log;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneStack extends FrameLayout implements Eval.EvalScope, ConnectionWatcher.EventHandler {
	private static final String LOG_ID = "SceneStack";
	private Context mContext;
	private Activity mActivity;
	/**
	 * Null between willHideTop and setTop, after a ".pop", and after drain, so menus, the back key
	 * and config changes can find no top scene.
	 */
	private Scene mTopScene;
	/**
	 * One player is shared by openAudioPlayer, explore and the "stop_bg_audio" verb, and each of
	 * them releases it and nulls this field.
	 */
	public MediaPlayer mMediaPlayer;

	/**
	 * Fixed at construction: a landscape configuration maps to SCREEN_ORIENTATION_LANDSCAPE, and
	 * any other value, including undefined, maps to portrait.
	 */
	public final int defaultOrientation;
	public final String defaultOrientationChar;
	
	/**
	 * Holds the "+"-prefixed names written by the "setprefs" verb instead of SharedPreferences;
	 * setStackVars swaps in the caller's map rather than merging.
	 */
	private HashMap<String,Object> mStackVars = new HashMap<String,Object>();

	public Intent updatedIntent = null;
	
	public SceneStack(Context context)
	{
		super(context);

		mContext = context;
		mActivity = (Activity)context;
		defaultOrientation = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		defaultOrientationChar = (defaultOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "l" : "p");

		Log.i(LOG_ID, "new scene stack: " + context.toString());

		// The blank view stays at index 0, so a stack holding one scene has getChildCount() == 2;
		// doPop and doReplace rely on this and never remove index 0.
		FrameLayout blankScene = new FrameLayout(context);
		blankScene.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(blankScene);

		// Connectivity watching starts here only if the package container is already ready when
		// the stack is built.
		activateEvents();
	}

	public boolean isOrientationValid()
	{
		if (mTopScene != null) {
			return mTopScene.isOrientationValid(defaultOrientationChar);
		}
		// With no top scene, for example mid-transition, the orientation is reported as invalid.
		return false;
	}
	

	private void push(Scene scene)
	{
		// Adds the scene above the others without changing mTopScene or mHidingScene; the ".push"
		// verb calls this directly, so that scene is shown but not made top.
		int n = getChildCount();
		Log.i(LOG_ID, "push(): depth = " + n);

		// Clear focus from views lower in the stack:
		Animator a = null;
		// Walks from the top child down to index 0 and makes every existing view, the blank one
		// included, unfocusable; setTop makes only the new top focusable again.
		for (int i = n; i > 0; i--) {
			View v = getChildAt(i-1);
			v.setFocusable(false);
		}

		scene.willShow();
		addView(scene);
		a = scene.createShowAnimation();
		if (a != null) {
			// Each started show animation adds one to the counter, and the shared listener
			// subtracts one as each ends, so hiding the previous scene waits for all of them.
			mAnimationsPending++;
			a.addListener(mAnimationListener);
			a.start();
		}
	}

	/**
	 * The order matters: willHideTop moves the current top into mHidingScene before the new scene
	 * is added, and finishHidePrevious runs last so that it sees whether push started a show
	 * animation.
	 */
	public void doPush(Scene scene)
	{
		Log.i(LOG_ID, "doPush(): depth = " + getChildCount());

		willHideTop();
		push(scene);
		scene.setConfiguration();
		setTop(scene);
		finishHidePrevious(); 	// May have to wait for previous pending animations to
		// finish before we can hide previous scene...
	}

	private void willRemoveTop()
	{
		// willRemove runs before willHide so the scene learns that it is leaving the stack rather
		// than only being covered.
		if (mTopScene != null) {
			mTopScene.willRemove();
		}
		willHideTop();
	}

	private Scene mHidingScene;			// Optional: Scene transitioned out with overlapping animation.
	private Scene mHidingAnimatingScene;	// Optional: Scene *currently* being animated out and hidden.
	private int mAnimationsPending = 0;	// Optional: Count animations that are pending completion

	private void willHideTop()
	{
		willHideTop(null);
	}

	private void willHideTop(String animation)
	{
		if (mTopScene != null) {
			mTopScene.willHide(animation);
			// The check keeps a scene that is already waiting in mHidingScene, such as one left
			// there by ".pop", from being overwritten before finishHidePrevious handles it.
			if (mHidingScene == null) {
				mHidingScene = mTopScene;
			}
			mTopScene = null;
		}
	}

	private Animator.AnimatorListener mAnimationListener = new Animator.AnimatorListener() 
	{
		public void onAnimationCancel (Animator animation)
		{

		}

		// The last animation to end, with the counter reaching 0, finishes the parked scene with
		// no listener and no deferral. Example: a show animation (1) and a hide animation (2) hide
		// the scene only after the second one ends.
		public void onAnimationEnd (Animator animation)
		{
			Log.i(LOG_ID, "onAnimationEnd(): " + animation + ", mAnimationsPending = " + mAnimationsPending);
			try {
				mAnimationsPending--;
				if (mAnimationsPending == 0 && mHidingAnimatingScene != null) {
					mHidingAnimatingScene.finishHide(null, false);
					mHidingAnimatingScene = null;
				}
			}
			catch (Exception e) {

			}
		}

		public void onAnimationRepeat (Animator animation)
		{

		}
		public void onAnimationStart (Animator animation)
		{
		}
	};


	/**
	 * The hiding scene is told whether animations are still running; if it returns its own
	 * animator, that is counted too. While the count is above zero, the scene is parked for the
	 * listener to finish; otherwise finishHide has already done the work.
	 */
	private void finishHidePrevious()
	{
		if (mHidingScene != null) {
			Log.i(LOG_ID, "finishHidePrevious(): mAnimationsPending = " + mAnimationsPending);
			Animator a = mHidingScene.finishHide(mAnimationListener, mAnimationsPending > 0);
			if (a != null) {
				mAnimationsPending++;
			}

			if (mAnimationsPending > 0) mHidingAnimatingScene = mHidingScene;
			mHidingScene = null;
		}
	}

	// Makes the given scene visible, focusable and the top of the stack:
	private void setTop(Scene scene)
	{
		scene.setVisibility(VISIBLE);
		scene.setFocusable(true);
		scene.didShow();
		mTopScene = scene;
		bringChildToFront(scene);

		// The options menu is rebuilt from the new top; mMenu stays null until the activity passes
		// one to updateOptionsMenu.
		updateOptionsMenu(mMenu);
	}

	/**
	 * Only starts removing the top scene. It neither finishes the hide nor picks a new top, so
	 * after the ".pop" verb the stack has no top until a later call sets one.
	 */
	private void pop()
	{
		willRemoveTop();
		Log.i(LOG_ID, "pop(): depth = " + getChildCount() + ", mHidingScene = " + mHidingScene);
	}


	public void doPop()
	{
		if (mHidingAnimatingScene != null) {
			Log.w(LOG_ID, "Executing doPop() while scene(s) being animated!");
		}

		// Depth counts the blank view. Example: depth 3 is blank plus two scenes; after pop, the
		// scene at index 1 becomes top. Depth 2 means the last scene is leaving and the activity
		// finishes.
		int depth = getChildCount();
		pop();
		if ((depth - 1) > 1) {
			finishHidePrevious();
			// Index depth-2 is the scene just below the one being removed, and the condition above
			// keeps it at index 1 or higher, never the blank view.
			Scene scene = (Scene)getChildAt(depth - 1 - 1);
			scene.setConfiguration();
			scene.onReturn();
			setTop(scene);
		}
		else {
			// Clearing the listener means finishHidePrevious hands null to finishHide for the last
			// scene, and show animations started from now on get no listener.
			mAnimationListener = null;
			finishHidePrevious();

			if (!ExperienceAnalytics.getInstance(mContext).isVBIv3Enabled()) {
				Logger.inst.addEvent("close-experience-device-key");
			}
			// Before the activity finishes, "deviceSanitizationStatus" is set to "contaminated" in
			// the activity's private preferences.
			SharedPreferences.Editor editor = mActivity.getPreferences(mActivity.MODE_PRIVATE).edit();
			editor.putString("deviceSanitizationStatus", "contaminated");
			editor.apply();
			mActivity.finish();
		}

	}


	/**
	 * Like doPush, but the old top gets willRemove as well as willHide; the "swap" verb passes a
	 * clone of the current top when no scene type is given.
	 */
	public void doSwap(Scene scene)
	{
		willRemoveTop();
		push(scene);
		scene.setConfiguration();
		setTop(scene);
		finishHidePrevious();
	}

	/**
	 * Pops every scene and optionally pushes a new one. Example with blank plus 3 scenes and a
	 * non-null scene: the top goes through willRemoveTop, the loop hides indices 2 and 1 at once,
	 * and the old top is finished by finishHidePrevious after the push.
	 */
	public void doReplace(Scene scene)
	{
		int n = getChildCount();
		Log.i(LOG_ID, "doReplace(): depth = " + n + ", s = " + (scene != null ? scene : null));

		if (scene != null) {
			willRemoveTop();
			// The decrement makes the loop skip the top scene, which finishHidePrevious handles
			// after the new scene is shown.
			n--;
		}
		// Stopping at n == 1 leaves the blank view at index 0 in place.
		while (n > 1) {
			Scene s = (Scene)getChildAt(n - 1);
			s.willRemove();
			s.willHide();
			s.finishHide(null, false);
			n--;
		}
		if (scene != null) {
			push(scene);
			scene.setConfiguration();
			setTop(scene);
			finishHidePrevious();
		}
		else {
			// With no replacement scene, every scene, the top included, went through the loop, so
			// nothing is left to become top.
			mTopScene = null;
		}
	}

	public void drain()
	{
		doReplace(null);
	}


	/**
	 * Steps run in order: drain the stack, log, stop connectivity events, and release audio. Then
	 * the config's "onevent.exit" actions run and the log may be delivered. If the config cannot
	 * be read, it returns before the exit actions and log delivery.
	 */
	public void explore()
	{
		Log.i(LOG_ID, "explore()");

		drain();

		if (!ExperienceAnalytics.getInstance(mContext).isVBIv3Enabled()) {
			Logger.inst.addEvent("explore");
		}

		deactivateEvents();

		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		catch (Exception e) {
		}

		JSONObject pkgConfig = null;
		try {
			pkgConfig = PackageContainer.getContainer().getConfig();
		}
		catch (Exception e) {
			Log.e("SceneStack", "Caught exception: ", e);
			return;
		}
		
		JSONArray exitAction = null;
		try {
			JSONObject event = pkgConfig.getJSONObject("onevent");
			exitAction = event.getJSONArray("exit");
			doAction(exitAction);
		}
		catch (Exception e) {

		}
		
		try {
			// The package config's "logDeliverOnExit" wins; the value from Config is only the
			// fallback.
			boolean deliver = pkgConfig.optBoolean("logDeliverOnExit", Config.getBoolean("logDeliverOnExit"));
			if (deliver) Logger.inst.close();
		}
		catch (Exception e) {

		}
	}


	/**
	 * Binds only when the container exists and is ready and the config has "onevent.connectivity";
	 * events then arrive through canReceiveEvent and onEvent.
	 */
	protected void activateEvents()
	{
		if (PackageContainer.getContainer() != null && PackageContainer.getContainer().ready()) {
			try {
				JSONObject config = PackageContainer.getContainer().getConfig();
				JSONObject onevent = config.optJSONObject("onevent");

				if (onevent != null) {

					// Start watching for connectivity if required by package config:
					if (onevent.has("connectivity")) {
						ConnectionWatcher.bind(this, onevent.optJSONObject("connectivity"));
					}
				}

			}
			catch (Exception e) {
				Log.e("SceneStack", "Error attempting to activate events: ", e);
			}
		}
	}

	protected void deactivateEvents()
	{
		ConnectionWatcher.getInstance().removeHandler(this);
	}


	private Menu mMenu;

	/**
	 * The menu is kept so that setTop can rebuild it later; it is cleared first so that items from
	 * a previous top scene do not remain.
	 */
	public void updateOptionsMenu(Menu menu)
	{
		mMenu = menu;
		
		if (menu != null) {
			menu.clear();

			if (mTopScene != null) {
				mTopScene.loadOptionsMenu(menu);
			}
		}
	}

	public boolean optionsMenuItemSelected(MenuItem item)
	{
		if (mTopScene != null) {
			mTopScene.optionsMenuItemSelected(item);
		}
		// Returns true even when there is no top scene to handle the item.
		return true;
	}

	public void doBackKey()
	{
		// While a scene is still being animated out, ignore the back key so that
		// a transitioning scene is not hidden or removed twice:
		if (mHidingAnimatingScene != null) {
			Log.w(LOG_ID, "Ignoring back key request: Scene(s) being animated.");
			return;
		}
		
		if (mTopScene != null) {
			mTopScene.onBackKey();
		}
		else {
			// With no top scene, for example after a ".pop", the back key pops the stack directly.
			doPop();
		}
	}

	/**
	 * Only the top scene receives the hide and show callbacks on pause and resume; scenes below it
	 * are not notified.
	 */
	public void onActivityPause()
	{
		if (mTopScene != null) {
			mTopScene.willHide();
			mTopScene.didHide();
		}
	}
	
	public void onActivityResume()
	{
		if (mTopScene != null) {
			mTopScene.willShow();
			mTopScene.didShow();
		}
	}



	public boolean onConfigChanged(Configuration newConfig)
	{
		if (mTopScene != null) {
			return mTopScene.onConfigChanged(newConfig);
		}
		return false;
	}

	/**
	 * Reuses one player. reset() returns an existing player to the idle state, so the caller must
	 * set a data source again before playing.
	 */
	public MediaPlayer openAudioPlayer()
	{
		if (mMediaPlayer == null) {
			Log.i(LOG_ID, "new MediaPlayer()");
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		else {
			mMediaPlayer.reset();
		}
		return mMediaPlayer;
	}

	/**
	 * Takes a list of verb arrays, e.g. [["push","intro",{}],["vibrate",200]]. The first one that
	 * throws stops the rest of the list, and the error is only logged.
	 */
	public void doAction(JSONArray action)
	{
		if (action != null) {
			Log.i(LOG_ID, "doAction, array: " + action.toString());

			try {
				for (int i = 0; i < action.length(); i++) {
					doActionArray(action.getJSONArray(i));
				}
			}
			catch (Exception e) {
				Log.e(LOG_ID, e.toString());
				Log.e("SceneStack", "Caught exception: ", e);
			}

		}
	}

	/**
	 * The verb is element 0 and each handler reads its own arguments from index 1 onward;
	 * "rebuild" acts only when the latest DemoActivity is this stack's activity.
	 */
	public void doActionArray(JSONArray array) throws Exception
	{
		String verb = array.getString(0);

		if (verb.equals("push")) {
			doPush(targetScene(array));
			return;
		}
		else if (verb.equals(".push")) {
			push(targetScene(array));
			return;
		}
		else if (verb.equals("pop")) {
			doPop();
			return;
		}
		else if (verb.equals(".pop")) {
			pop();
			return;
		}
		else if (verb.equals("swap")) {
			doSwap(targetScene(array, mTopScene));
			return;
		}
		else if (verb.equals("replace")) {
			doReplace(targetScene(array, mTopScene));
			return;
		}
		else if (verb.equals("setprefs")) {
			doAction_setprefs(array);
			return;
		}
		else if (verb.equals("rearm_watchdog")) {
			MiscHelper.rearmWatchdog(mContext);
			return;
		}
		else if (verb.equals("rebuild")) {
			DemoActivity activity = DemoActivity._latestDemoActivity;
			if (activity != null && DemoActivity._latestActivity == mActivity) {
				activity.configChanged(array.optBoolean(1, false));
			}
			return;
		}
		else if (verb.equals("vibrate")) {
			doAction_vibrate(array);
			return;
		}
		else if (verb.equals("mkdir")) {
			doAction_mkdir(array);
			return;
		}
		else if (verb.equals("rmdir")) {
			doAction_rmdir(array);
			return;
		}
		else if (verb.equals("rm")) {
			doAction_rm(array);
			return;
		}
		else if (verb.equals("cp")) {
			doAction_cp(array);
			return;
		}
		else if (verb.equals("startActivity")) {
			doAction_startActivity(array);
			return;
		}
		else if (verb.equals("debug")) {
			doAction_debug(array);
			return;
		}
		else if (verb.equals("restartSoon")) {
			doAction_restartSoon(array);
			return;
		}
		else if (verb.equals("killBackgroundApp")) {
			doAction_killBackgroundApp(array);
			return;
		}
		else if (verb.equals("reboot")) {
			doAction_reboot(array);
			return;
		}
		else if (verb.equals("closeLogSession")) {
			doAction_closeLogSession(array);
		    return;
		}
		else if (verb.equals("analyticEvent")) {
			doAction_analyticEvent(array);
		    return;
		}
		else if (verb.equals("clearLaunchIntent")) {
			doAction_clearLaunchIntent(array);
		    return;
		}
		else if (verb.equals("stop_bg_audio")) {
			doAction_stopAudio(array);
		    return;
		}
		else if (verb.equals("log")) {
			doAction_addLogEvent(array);
		    return;
		}
		else if (verb.equals("explore")) {
			doAction_explore(array);
			return;
		}
		else if (verb.equals("logpref")) {
			doAction_logPref(array);
			return;
		}
		else if (verb.equals("install_apk")) {
			doAction_install_apk(array);
			return;
		}
		else {	// Pass an unknown array verb on to Config...
			Config.doActionArray(array);
		}
	}
	
	private void doAction_install_apk(JSONArray array) throws Exception
	{

		// The path in element 1 is resolved through PackageContainer; the URI authority below is
		// the app's package name plus ".files". Failures are logged and not rethrown.
		String path = PackageContainer.resolveAssetPath(array.optString(1, null));
		try {
			File f = new File(path);

			// The package installer reads the file through a content URI granted to it alone,
			// so no folder on the path is opened to other apps.
			Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".files", f);

			Log.i(LOG_ID, "Trying to install " + path);
			Intent intent = new Intent(Intent.ACTION_VIEW)
			 .setDataAndType(uri, 
					"application/vnd.android.package-archive")
			 .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
			mActivity = (Activity)mContext;

			mActivity.startActivity(intent);
		} catch (Exception e) {
			Log.i(LOG_ID, "install of " + path + " failed see stack trace");
			e.printStackTrace();

		}
		

		
	}

	public void setStackVars(HashMap<String, Object> map) 
	{
		mStackVars = map;
	}
	
	protected Object getStackVars(String key)
	{
		try {
			return mStackVars.get(key);
		}
		catch (Exception e) {
			
		}
		return null;
	}
	protected void putStackVar(String key, Object value)
	{
		try {
			mStackVars.put(key, value);
		}
		catch (Exception e) {
			
		}
	}

	/**
	 * Form: ["setprefs", name, value, optional file]. A "+" name goes to the stack vars. A null or
	 * JSON null value removes the key; only String, Integer and Long values are stored, so other
	 * types commit with no change.
	 */
	private void doAction_setprefs(JSONArray array) throws Exception
	{
		String prefName = array.getString(1);
		Object value = array.opt(2);
		if(array.isNull(2)) {
			Log.i(LOG_ID, "doAction_setprefs() setting " + prefName + " value to null");
			value = null;
		}
		String prefFileName = array.optString(3, null);

		if (prefName.startsWith("+")) {
			mStackVars.put(prefName, value);
		}
		else {
			// Without a file name, the activity's own preference file is used, the same one
			// logPref and doPop use.
			SharedPreferences prefs = (prefFileName != null ? mActivity.getSharedPreferences(prefFileName, mActivity.MODE_PRIVATE) : mActivity.getPreferences(mActivity.MODE_PRIVATE));
			SharedPreferences.Editor editor = prefs.edit();

			if(null == value) {
				editor.remove(prefName);
			}
			else if(value instanceof String){
				String stringValue = (String) value;
				editor.putString(prefName, stringValue);
			
			}
			else if(value instanceof Integer){
				int intValue = ((Integer)value).intValue();
				editor.putInt(prefName, intValue);
			}
			else if(value instanceof Long){
				long longValue = ((Long)value).longValue();
				editor.putLong(prefName, longValue);
			}
			
			editor.commit();
		}
	}

	/**
	 * Reads a string preference from the activity's preferences. A non-string value throws inside
	 * the try and is treated as missing.
	 */
	private void doAction_logPref(JSONArray array) throws Exception
	{	
		String prefName = array.getString(1);
		String prefValue = null;

		JSONArray newAction = new JSONArray();

		try {
			SharedPreferences prefs = mActivity.getPreferences(mActivity.MODE_PRIVATE);
			Log.i(LOG_ID, "Attempting to retrieve pref " + prefName);
			prefValue = prefs.getString(prefName, null);
		}
		catch (Exception e) {
			Log.i(LOG_ID, "Error encountered when attempting to get shared preferences.");
			e.printStackTrace();
		}

		if(null == prefValue) {
			Log.i(LOG_ID, "No value for key - " + prefName);
		}
		else {
			Log.i(LOG_ID, "Value found for " + prefName + " is " + prefValue);
			String logEvent = "info-" + prefName + "-" + prefValue;
			Log.i(LOG_ID, "Passing to logger - " + logEvent);
			// put(1, …) pads index 0 with null, so the array has the shape doAction_addLogEvent
			// reads: the event "info-name-value" at index 1.
			newAction.put(1, logEvent);
			doAction_addLogEvent(newAction);
		}

	}
		

	/**
	 * An array in element 1 is used as a Vibrator timing pattern and played once (repeat -1);
	 * otherwise element 1 is a duration in milliseconds, 500 by default.
	 */
	private void doAction_vibrate(JSONArray array) throws Exception
	{
		Vibrator vibrator = (Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		JSONArray patternArray = array.optJSONArray(1);

		if (patternArray != null) {
			int patternArrayCount = patternArray.length();
			long[] pattern = new long[patternArrayCount];
			for (int i = 0; i < patternArrayCount; i++) {
				pattern[i] = patternArray.getLong(i);
			}
			vibrator.vibrate(pattern, -1);
		}
		else {
			vibrator.vibrate(array.optLong(1, 500L));
		}
	}

	/**
	 * Each element after the verb is a path; the result of mkdirs is ignored, so existing or
	 * uncreatable directories pass silently.
	 */
	private void doAction_mkdir(JSONArray array) throws Exception
	{
		int i = 1;
		while (i < array.length()) {
			String s = array.getString(i);
			File dir = new File(s);
			dir.mkdirs();
			i++;
		}
	}

	/**
	 * Deletes the files that MiscHelper lists for each directory; the directories themselves are
	 * not deleted here.
	 */
	private void doAction_rmdir(JSONArray array) throws Exception
	{
		int i = 1;
		while (i < array.length()) {
			String s = array.getString(i);
			File dir = new File(s);
			for (File f : MiscHelper.listFilesInDir(dir)) {
				f.delete();
			}
			i++;
		}
	}

	private void doAction_rm(JSONArray array) throws Exception
	{
		int i = 1;
		while (i < array.length()) {
			String s = array.getString(i);
			File file = new File(s);
			file.delete();
			i++;
		}
	}

	/**
	 * The last element is the destination, and every element before it is copied onto it in order.
	 * Example: ["cp","a","b","d"] copies a, then b, to d. ["cp","d"] copies nothing.
	 */
	private void doAction_cp(JSONArray array) throws Exception
	{
		int i = 1;
		int li = array.length() - 1;
		String s = array.getString(li);

		File destFile = new File(s);
		Log.i("SceneStack", "doAction_cp: destFile = " + destFile.getAbsolutePath());

		while (i < li) {
			s = array.getString(i);
			File f = new File(s);
			Log.i("SceneStack", "doAction_cp: srcFile = " + f.getAbsolutePath());
			MiscHelper.copyFile(f, destFile);
			i++;
		}
	}

	private void doAction_killBackgroundApp(JSONArray array) throws Exception
	{
		String packageName = array.getString(1);
		ActivityManager am = (ActivityManager)mActivity.getSystemService(Context.ACTIVITY_SERVICE);

		am.killBackgroundProcesses(packageName);
		Log.i(LOG_ID, "doAction_killBackgroundApp = " + packageName + am);
	}

	private void doAction_reboot(JSONArray array) throws Exception
	{
		array.optString(1);
		PowerManager pm = (PowerManager)mActivity.getSystemService(Context.POWER_SERVICE);

		// Element 1 is the reboot reason, "DA reboot" when absent.
		String restartReason = array.optString(1, "DA reboot");
		pm.reboot(restartReason);
	}

	/**
	 * Sets the idle-restart override from "explore_idle_timeout", with -2 when it is missing or
	 * there are no options, because a null object throws into the catch. Then it opens the home
	 * screen.
	 */
	private void doAction_explore(JSONArray array) throws Exception
	{
		try {
			JSONObject exploreOptions = array.optJSONObject(1);
			DemoActivity.mOverrideIdleRestartDelay = exploreOptions.optLong("explore_idle_timeout", -2);
		}
		catch (Exception e){
			DemoActivity.mOverrideIdleRestartDelay = -2;
		}

		try {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			mActivity.startActivity(i);
		}
		catch (Exception e) {
			Log.e("SceneStack", "Caught exception: ", e);
		}
	}


	/**
	 * Success actions at index 2 are run by the inner method. Failure actions at index 3 run only
	 * when building or starting the intent throws.
	 */
	private void doAction_startActivity(JSONArray array) throws Exception
	{
		try {
			doAction_startActivity_(array);
		}
		catch (Exception e) {
			// If the intent failed, fall back onto the failure actions if they exist:
			JSONArray then = array.optJSONArray(3);
			if (then != null) {
				doAction(then);
			}
			else {
				Log.e("SceneStack", "Caught exception: ", e);
			}
		}
	}

	/**
	 * Element 1 describes the intent. "packageName" uses the package's launch intent, and
	 * getLaunchIntentForPackage returns null for an unknown package, so the toString below throws
	 * and the caller falls back.
	 */
	private void doAction_startActivity_(JSONArray array) throws Exception
	{

		JSONObject intentArray = array.getJSONObject(1);
		Log.i(LOG_ID, "intent: " + intentArray.toString());
		
		Intent intent;
		if(intentArray.has("packageName")) {
			String packageName = intentArray.getString("packageName");
			intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
		}
		else {
			intent = new Intent(intentArray.getString("name"));
		}
		Log.i(LOG_ID, "intent = " + intent.toString());

		// A missing key reads as 0, so only a positive "flags" value replaces the intent's flags.
		long flags = intentArray.optLong("flags");
		if (flags > 0) {
			intent.setFlags((int)flags);
		}

		if (intentArray.has("extras")) {
			JSONObject extras = intentArray.getJSONObject("extras");
			Log.i(LOG_ID, "extras: " + extras.toString());
		
			JSONArray keys = extras.getJSONArray("keys");
			JSONArray values = extras.getJSONArray("values");
			for (int i = 0; i < keys.length(); i++) {
				String key = keys.getString(i);
				// Values are matched to keys by index; any Number becomes a long extra, e.g. 3 is
				// stored as 3L, and other types are stored as strings.
				Object value = values.get(i);

				if(value instanceof String) {
					intent.putExtra(key, (String)value);
				}
				else if(value instanceof Boolean) {
					intent.putExtra(key, ((Boolean)value).booleanValue());
				}
				else if(value instanceof Number) {
					intent.putExtra(key, ((Number)value).longValue());
				}
				else {
					intent.putExtra(key, value.toString());
				}
			}
		}

		// This app's own launch intent, optionally with data and flags, is serialized with
		// toUri(0) and passed as the string extra "return_intent".
		if (intentArray.has("return_intent")) {
			Intent returnIntent = new Intent(mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName()));
			JSONObject returnIntentEx = intentArray.optJSONObject("return_intent");
			if (returnIntentEx != null) {
				if (returnIntentEx.has("data_uri")) {
					returnIntent.setData(Uri.parse(returnIntentEx.optString("data_uri", null)));
				}
				long returnFlags = returnIntentEx.optLong("flags");
				if (returnFlags > 0) {
					returnIntent.setFlags((int)returnFlags);
				}
			}
			intent.putExtra("return_intent", returnIntent.toUri(0));
		}
		
		if (intentArray.has("class")) {
			JSONObject cl = intentArray.getJSONObject("class");
			// In "class", "name" is the package and "value" is the class name.
			intent.setClassName(cl.getString("name"), cl.getString("value"));
		}


		// With both keys, setDataAndType is needed, because setData and setType each clear the
		// other.
		if (intentArray.has("mimetype")
			&& intentArray.has("data_uri")) {
			intent.setDataAndType(
				Uri.parse(intentArray.optString("data_uri", null)),
				intentArray.optString("mimetype", null));
		}
		else {
			if (intentArray.has("data_uri")) {
				String uri = intentArray.optString("data_uri", null);
				if (uri != null) {
					intent.setData(Uri.parse(uri));
				}
			}
			if (intentArray.has("mimetype")) {
				intent.setType(intentArray.optString("mimetype", null));
			}
		}

		if (intentArray.has("categories")) {
			JSONArray categories = intentArray.getJSONArray("categories");
			for (int i = 0; i < categories.length(); i++) {
				intent.addCategory(categories.getString(i));
			}
		}

		if(intentArray.has("action")) {
			String action = intentArray.getString("action");
			// Set late, so "action" overrides the action given through "name".
			intent.setAction(action);
		}

		// Always written, so an intent spec without "explore_idle_timeout" resets the override to
		// -2.
		DemoActivity.mOverrideIdleRestartDelay = intentArray.optLong("explore_idle_timeout", -2);

		String type = intentArray.optString("type", "activity");
		
		Context applicationContext = mActivity.getApplicationContext();
		Log.i(LOG_ID, "start: intent = " + intent.toUri(0));
		
		if (type.equals("activity")) {
			// The defaults are added only when "flags" is absent; a "flags" of 0 still suppresses
			// them. An unknown type starts nothing, and the success actions still run.
			if (!intentArray.has("flags")) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
			mActivity.startActivity(intent);
		}
		else if (type.equals("activity_with_result") || type.equals("activity_for_result")) {
			if (!intentArray.has("flags")) {
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
			mActivity.startActivityForResult(intent, 0);
		}
		else if (type.equals("service")) {
			applicationContext.startService(intent);
		}
		else if (type.equals("broadcast")) {
			applicationContext.sendBroadcast(intent);
		}

		JSONArray then = array.optJSONArray(2);
		if (then != null) {
			doAction(then);
		}

	}


	private void doAction_debug(JSONArray array) throws Exception
	{
		String message = array.getString(1);
		Toast.makeText(mContext, "DEBUG: " + message, Toast.LENGTH_LONG).show();
	}

	private void doAction_restartSoon(JSONArray array) throws Exception
	{
		// Delay in milliseconds, 5000 when element 1 is missing.
		long restartDelay = array.optLong(1, 5000);
		Log.i(LOG_ID, "doAction: exit: restartDelay = " + restartDelay);

		MiscHelper.restartSoon(mContext, restartDelay, "campaign");
	}

	private void doAction_closeLogSession(JSONArray array) throws Exception
	{
		Logger.inst.close();
	}


	private void doAction_analyticEvent(JSONArray array) throws Exception
	{
		Log.d(LOG_ID, "doAction_analyticEvent(action)");
		// An event type is required; a missing payload is sent as an empty JSONObject.
		String eventType = array.optString(1, "");
		if (eventType.isEmpty()) {
			Log.e(LOG_ID, "doAction_analyticEvent(): Missing event type");
			return;
		}
		JSONObject eventPayload = array.optJSONObject(2);
		if(eventPayload == null)
			eventPayload = new JSONObject();
		ExperienceAnalytics.getInstance(mContext).setEventPayload(eventType, eventPayload, mContext);
	}


	private void doAction_addLogEvent(JSONArray array) throws Exception
	{
		String event = array.getString(1);
		Logger.inst.addEvent(event);
	}

	private void doAction_clearLaunchIntent(JSONArray array) throws Exception
	{
		// Only clears the field; this verb takes no arguments.
		updatedIntent = null;
	}

	private void doAction_stopAudio(JSONArray array) throws Exception
	{
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		catch (Exception e) {
		}
	}


	public Scene getTopScene()
	{
		return mTopScene;
	}


	private Scene targetScene(JSONArray array) throws Exception
	{
		return targetScene(array, null);
	}
	/**
	 * A type in element 1 builds a new Scene with the options in element 2; otherwise defaultScene
	 * is cloned. "push" and ".push" pass no default, so they need a type.
	 */
	private Scene targetScene(JSONArray array, Scene defaultScene) throws Exception
	{
		Scene s = null;
		String type = array.optString(1, null);
		if (type != null) {
			s = new Scene(mActivity, this, type, array.optJSONObject(2));
		}
		else {
			s = defaultScene.clone();
		}
		return s;
	}

	/**
	 * The key is element 0. "previous_app/package_name" returns the previous app's package name,
	 * or null if there is none. Other keys go to a fresh MiscHelper, and any exception yields
	 * null.
	 */
	@Override
	public Object eval(JSONArray array)
	{
		Object value = null;
		try {
			String key = array.optString(0);

			if(key.startsWith("previous_app/")){
				if(key.equals("previous_app/package_name")){
					ComponentName prev = MiscHelper.getPreviousApp(mContext);	
					if(prev != null){
						return prev.getPackageName();
					}
				}
				else if(key.equals("previous_app/package_name")){
				}
			}
			else {
				MiscHelper miscHelper = new MiscHelper(mContext);
				value = miscHelper.eval(array);
			}
		}
		catch (Exception e) {
			Log.e("SceneStack", "Caught exception: ", e);
		}
		return value;
	}


	public boolean isValid()
	{
		// A finishing or destroyed activity makes the stack refuse connectivity events.
		return (!mActivity.isFinishing() && !mActivity.isDestroyed());
	}


	@Override
	public boolean canReceiveEvent(String canonicalClass, String type) {
		// Accepts only the "connectivity" class, and only while the activity is alive.
		return "connectivity".equals(canonicalClass) && isValid();
	}


	@Override
	public void onEvent(String canonicalClass, String type, JSONObject behaviours, Bundle eventDetail) {

		if (!isValid()) {	// Early to avoid logging:
			Log.w(LOG_ID, "Received event when not valid: " + canonicalClass + " " + type);
			return;
		}

		// behaviours maps an event type to an action list, and that list runs through doAction; a
		// type with no entry does nothing.
		if ("connectivity".equals(canonicalClass) && behaviours != null) {
			if (behaviours.has(type)) {
				doAction(behaviours.optJSONArray(type));
			}
		}
	}

}
