/*
 * Provides the common base for scene content items built from JSON descriptions. The static
 * factory picks a concrete widget class from the description's "type", fills in the activity,
 * stack, scene, parent and description, and then calls setup, which copies the description, builds
 * an evaluator and applies the initial properties. Actions arrive as strings, as arrays of action
 * arrays, or from property maps triggered by a "var" change; array actions are dispatched by name
 * here, and unrecognized names go to the scene. Object references resolve through a local id map,
 * then the parent chain, then the scene. A nested animator steps a view's background alpha while
 * setting volume inversely to it.
 */
package com.welvatro.demo.lib;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioButton;

import com.welvatro.common.lib.eval.Eval;
import com.welvatro.demo.lib.net.ConnectionWatcher;
import com.welvatro.demo.lib.services.HealthEventCommand;
import com.welvatro.demo.lib.services.HealthServiceImpl;
import com.welvatro.demo.lib.services.SimpleServiceCommand;
import com.welvatro.demo.lib.services.SimpleTemporaryServiceConnection;
import com.welvatro.demo.lib.widgets.CMButton;
import com.welvatro.demo.lib.widgets.CMCarousel;
import com.welvatro.demo.lib.widgets.CMDialog;
import com.welvatro.demo.lib.widgets.CMGroup;
import com.welvatro.demo.lib.widgets.CMImage;
import com.welvatro.demo.lib.widgets.CMText;
import com.welvatro.demo.lib.widgets.CMTextEntry;
import com.welvatro.demo.lib.widgets.CMTimer;
import com.welvatro.demo.lib.widgets.CMUnsupported;
import com.welvatro.demo.lib.widgets.CMVariable;
import com.welvatro.demo.lib.widgets.CMVideo;
import com.welvatro.demo.lib.widgets.CMView;
import com.welvatro.demo.lib.widgets.CMWebView;
import com.welvatro.demo.lib.widgets.video.CMAndroidVideo;
import com.welvatro.demo.lib.widgets.video.CMVLCVideo;
import com.welvatro.demo.lib.wear.WearHelper;
import com.welvatro.util.Log;
import com.htc.wrap.charm.android.app.HtcWrapNotification;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A generic superclass for all kinds of Demo Apps content.
 */
public abstract class DAContent implements Runnable, Eval.EvalScope, ConnectionWatcher.EventHandler {
    public static final String LOG_ID = "DAContent";

    Old1Animator animator;

    public JSONObject mObj;  // the JSON description of the object
    public String mType;
    /**
     * Target of the navigation verbs (push, swap, replace, pop) and the source of stack variables
     * for "+"-prefixed getprefs keys.
     */
    public SceneStack mController;
    protected Activity mActivity;
    /**
     * Must be set before any action runs: array actions are dropped while it is inactive, and
     * getObject and eval fall back to it.
     */
    public Scene mScene;
    protected Eval mEval;
    protected DAContent mParent;

    /**
     * Checked first by getObject when resolving an id reference. When it is null, the lookup goes
     * straight to the parent or the scene.
     */
    protected HashMap <String, DAContent> mIdMap;
    /**
     * Created lazily by addObjectToRadioGroup and keyed by group name. List position is each
     * member's index, which is compared against the group's "default".
     */
    protected HashMap <String, ArrayList<DAContent> > mRadioGroups;

    protected boolean mDisabled;

    public DAContent() {
    }
    
    /**
     * Returns null when the description has no "id" key.
     */
    public String getId() {
    	Log.i(LOG_ID, "getId(" + this + ") = " + mObj.toString());
        return mObj.optString("id", null);
    }
    
    public void setParent(DAContent parent) {
        mParent = parent;
    }
    
    protected void setDisabled(boolean disabled) {
    	mDisabled = disabled;
    }

    /** Copies the description, creates the evaluator and applies the initial properties.
     */
    public void setup()
    {
    	// make a copy of our original object
    	try {
    		// Replaces the description with a copy so that later writes such as setVar's
    		// put("var") do not touch the JSONObject the caller passed in. If copying fails, the
    		// original object is kept.
    		mObj = new JSONObject(mObj.toString()); 
   		} catch (Exception e) { }
    	
        // Passes this item as the evaluation scope, so expressions are routed through
        // eval(JSONArray) below.
        mEval = new Eval(this, mActivity);

        // sets various useful settings
        init();

        // update our UI state based on properties defined in our description
        updateProps(mObj);

        // Runs only after init and updateProps, so subclasses can rely on mType and the initial
        // "var" already being applied.
        postInit();
    }
    
    public void postInit() {
    	
    }
    
    public void destroy() {
    }

    /**
     * Sets the parent before delegating because setup's updateProps can resolve id references, and
     * getObject falls back to mParent.
     */
    protected void init(Context activity, SceneStack controller, Scene scene, DAContent parent, JSONObject description) {
        mParent = parent;
        init(activity, controller, scene, description);
    }

    protected void init(Context activity, SceneStack controller, Scene scene, JSONObject description)
    {
        mActivity = (Activity)activity;
        mController = controller;
        mScene = scene;
        mObj = description;

        setup();
    }

    /**
     * Never returns null: an unknown or missing "type" (which becomes "") yields a CMUnsupported.
     * The fields are assigned directly, mirroring init, before setup runs, so the description must
     * already be complete when this is called.
     */
    public static DAContent create(Context activity, SceneStack controller, Scene scene, DAContent parent, JSONObject description) {
        DAContent content;

        String type = description.optString("type", "");
        if (type.equals("button"))	content = new CMButton();
        else if (type.equals("image"))	content = new CMImage();
        else if (type.equals("text"))	content = new CMText();
        else if (type.equals("entry"))	content = new CMTextEntry();
        else if (type.equals("carousel"))	content = new CMCarousel();
        else if (type.equals("group"))	content = new CMGroup();
        else if (type.equals("video")) {
        	// Video items use the VLC-backed player when VLCUtils reports it usable, otherwise the
        	// platform player.
        	if (VLCUtils.getIsVLCUsable())
				content = new CMVLCVideo();
        	else
        		content = new CMAndroidVideo();
        }
        else if (type.equals("webview"))	content = new CMWebView();
        else if (type.equals("dialog"))	content = new CMDialog();
        else if (type.equals("props"))	content = new CMVariable();
        else if (type.equals("timer"))	content = new CMTimer();
        else {
        	Log.i(LOG_ID, "create(): unknown object type = " + type);
        	content = new CMUnsupported();
        }
        
        // The context must really be an Activity, or this cast throws.
        content.mActivity = (Activity)activity;
        content.mController = controller;
        content.mScene = scene;
        content.mObj = description;
        content.mParent = parent;
        
        content.setup();
        
        return content;
    }

    public static DAContent create(Context activity, SceneStack controller, Scene scene, JSONObject description) {
    	return create(activity, controller, scene, null, description);
    }
    
    /**
     * setVar compares mType, so this has to run before updateProps, which is the order setup uses.
     */
    protected void init() {
        mType = mObj.optString("type", "");
    }

    /**
     * Returns true only for the member whose position equals the group's "default" index. Example:
     * with radio_groups {"g":{"default":1}}, the first button added to "g" gets index 0 and false,
     * and the second gets index 1 and true. A missing "default" reads as 0, making the first
     * button the default. Groups not declared in "radio_groups" are not registered, and any
     * exception also returns false.
     */
    public boolean addObjectToRadioGroup(String groupName, DAContent button) {
    	boolean isDefault = false;
    	try {
    	JSONObject groupInfo;
    	
    	groupInfo = mObj.optJSONObject("radio_groups");
    	if (groupInfo == null) return false;
    	if (!groupInfo.has(groupName)) return false;
    	
    	if (mRadioGroups == null) {
    		mRadioGroups = new HashMap<String, ArrayList<DAContent> >();
    	}
    	
    	ArrayList<DAContent> buttons = mRadioGroups.get(groupName);
    	if (buttons == null) {
    		buttons = new ArrayList<DAContent>();
    		mRadioGroups.put(groupName, buttons);
    	}
    	
    	int index = buttons.size();
    	buttons.add(button);
    	
    	isDefault = (groupInfo.optJSONObject(groupName).optInt("default") == index);
    	} catch (Exception e) {
    		Log.e(LOG_ID, "Caught exception: ", e);
    		return false;
    	}
    	
    	return isDefault;
    }

    /**
     * Unchecks only members whose view is a RadioButton and leaves other items alone. If the group
     * was never registered, the lookup throws, the exception is swallowed, and nothing changes.
     */
    public void clearRadioGroup(String groupName) {
    	try {
    		ArrayList<DAContent> buttons = mRadioGroups.get(groupName);
    		for (DAContent button : buttons) {
    			if (button instanceof CMButton) {
    				View v = ((CMButton)button).getView();
    				if (v instanceof RadioButton) {
    					((RadioButton)v).setChecked(false);
    				}
    			}
    		}
    	} catch (Exception e) { }    	
    }
    
    /**
     * Stops early when the scene is inactive. Otherwise it only logs the item's type and
     * description.
     */
    public void run() {
    	if (!mScene.isActive()) {
    		Log.i(LOG_ID, "run(): !active for " + mObj.toString() + " / " + toString());
    		return;
    	}
    	
    	try {
        Log.i(LOG_ID, "run(), type = " + mObj.getString("type") + " / " + mObj.toString() + " / " + toString());
    	} catch (Exception e) { Log.e(LOG_ID, "Caught exception: ", e); }
    }

    /**
     * Applies "var" first, then binds an "onevent.connectivity" handler object to
     * ConnectionWatcher, with this item receiving the events. An exception in the first step skips
     * the binding.
     */
    public void updateProps(JSONObject props)
    {
        try {
            if (props.has("var")) {
                setVar(props.get("var"));
            }
            JSONObject handlers = props.optJSONObject("onevent");
            if (handlers != null && handlers.has("connectivity")) {
            	ConnectionWatcher.bind(this, handlers.optJSONObject("connectivity"));
            }
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
    }

    public Object getVar(String varname) {
        return mObj.opt("var");
    }
    /**
     * Yields 0 when "var" is missing or not numeric.
     */
    public int getIntVar() {
        return mObj.optInt("var", 0);
    }
    /**
     * Integers are stored first and may be handled right away: a video with "loops" reconfigures
     * looping, and a "props" item whose "states" is an array uses the value as an index into it.
     * Otherwise the integer is turned into decimal and hex strings and handled as a String. Values
     * that are neither Integer nor String are not stored. Exceptions, such as an out-of-range
     * states index leading to a null map, are logged, and the method returns.
     */
    public void setVar(Object newValue) {
        try {
        	String altValue = null;
	        if (newValue instanceof Integer) {
	        	int intval = (Integer)newValue;
	        	Log.i(LOG_ID, "setVar: (i) " + newValue + "(0x" + Integer.toHexString(intval) + ")"
	                    + ", target = " + this + ", mType = " + mType);
	            
	            mObj.put("var", intval);
	            
	    		if (this instanceof CMVideo && mObj.has("loops")) {
	    			((CMVideo) this).setVideoLoop();
	    			return;
	    		} else if (mType.equals("props") && mObj.has("states")) {
	            	JSONArray states = mObj.optJSONArray("states");
	            	if (states != null) {
						// Example: var 2 with "states":[m0,m1,m2] applies m2 to the items it
						// names.
						setPropsFromMap(states.optJSONObject(intval));
		            	return;
	    			}
	    		}

	        	// Example: 26 becomes "26" for the string branch below, and altValue becomes
	        	// "0x1a", so states keyed in either decimal or hex match an integer input.
	        	newValue = ((Integer) newValue).toString();
	        	altValue = "0x"+Integer.toHexString(intval);
	        } 
	        if (newValue instanceof String) {
		                Log.i(LOG_ID, "setVar: (s) " + newValue + ", target = " + this + ", mType = " + mType);
	            
	    		mObj.put("var", newValue);
	    		
	    		// For a "props" item, "states" here must be an object keyed by value strings; an
	    		// array-valued "states" gives null and nothing is applied.
	    		if (mType.equals("props")) {
	            	 JSONObject propsMap = mObj.optJSONObject("states");
	            	 Log.i(LOG_ID, "propsMap states = " + propsMap);
	            	 
	            	if (propsMap != null) {
	            		JSONObject propsMap1 = propsMap.optJSONObject((String) newValue);
	            		Log.i(LOG_ID, "propsMap1 = " + (propsMap1 != null ? propsMap1.toString() : "null"));
	            		Log.i(LOG_ID, "propsMap values, input: "+newValue+" altValue: "+altValue+" propsMap:"+propsMap1);
	            		// The hex key is tried only when the value arrived as an Integer, since
	            		// altValue stays null for String input.
	            		if(propsMap1 == null && altValue!=null)
	            			propsMap1 = propsMap.optJSONObject(altValue);
	            		// Fallback order after the exact key (and hex key) miss is "default", then
	            		// "nomatch", both read from the item's own description rather than from
	            		// "states".
	            		if(propsMap1 == null ) {
	            			propsMap1 = mObj.optJSONObject("default");
	            		}
	        			if (propsMap1 == null ) {
	        				propsMap1  = mObj.optJSONObject("nomatch");
	        			}
	        			Log.i(LOG_ID, "propsMap2 = " + (propsMap1 != null ? propsMap1.toString() : "null"));
	            		if(propsMap1 != null)
	            			setPropsFromMap(propsMap1);
	        		}
					}
	        }
    		} catch (Exception e) {
    			Log.e(LOG_ID, "Caught exception: ", e);
    			return;
    		}
    }

    /**
     * Each key is either "action", whose value is run through doAction(Object), or an id reference
     * whose value must be a JSON object of properties for that item. A non-object value throws and
     * aborts the remaining keys. References that resolve to nothing are skipped.
     */
    public void setPropsFromMap(JSONObject propsMap) throws Exception {
		Log.i(LOG_ID, "setPropsFromMap(): map = " + propsMap.toString());
		for (Iterator<String> i = propsMap.keys(); i.hasNext(); ) {
		    String idref = i.next();
			if (idref.equals("action")) {
				doAction(propsMap.opt("action"));
			} else {
			    JSONObject props = propsMap.getJSONObject(idref);
			    
			    Log.i(LOG_ID, "setPropsFromMap(): key = " + idref + ",  value = " + props.toString());
			    
			    DAContent object = getObject(idref);
			    
			    if (object != null)
			    	object.updateProps(props);
			}
		}
    }

    /**
     * Resolves an exact key in mIdMap first, then a path: "panel/title" finds "panel" locally and
     * asks it for "title". The split limit of 2 means "a/b/c" becomes "a" plus "b/c", resolved
     * recursively. A nested result is returned as is, even null; only an exception falls through
     * to the parent chain and finally the scene.
     */
    protected DAContent getObject(String idref)
    {
        String[] idrefs = null;
        try {
	        idrefs = idref.split("/", 2);
        } catch (Exception e) { }
        if (mIdMap != null)
        {
            if (mIdMap.containsKey(idref)) {
                return mIdMap.get(idref);
            } else if (idrefs.length == 2 && mIdMap.containsKey(idrefs[0])) {
            	try {
            		return mIdMap.get(idrefs[0]).getObject(idrefs[1]);
            	} catch (Exception e) { }
            }
        }
        if (mParent !=  null)
            return mParent.getObject(idref);
        return mScene.getObject(idref);
    }


    protected Object doEval(Object expr) throws Exception {
        return mEval.eval(expr);
    }

    private Scene targetScene(JSONArray representation) throws Exception {
        return new Scene(mActivity, mController, representation.getString(1), representation.optJSONObject(2));
    }
    /**
     * Builds the destination for push, swap and replace from this item's own "target" name and
     * optional "args" object.
     */
    private Scene targetScene() throws Exception {
        return new Scene(mActivity, mController, mObj.getString("target"), mObj.optJSONObject("args"));
    }

    /**
     * Returns null when "onevent" or the named event is missing or is not the expected type.
     */
    public JSONArray getEventHandler(String event) {
        try {
            JSONObject events = mObj.getJSONObject("onevent");
            return events.getJSONArray(event);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each element must itself be an action array, for example [["pop"],["finish"]]. The first
     * element that fails stops the rest, and the exception is logged.
     */
    public void doAction(JSONArray actionArray) {
    	if(actionArray != null) {
    		Log.i(LOG_ID, "doAction, array: " + actionArray.toString());
    		
    		try {
    			for (int i = 0; i < actionArray.length(); i++) {
    				JSONArray action = actionArray.getJSONArray(i);
    				doActionArray(action);
    			}
    		} catch (Exception e) {
    			Log.e(LOG_ID, "Caught exception: ", e);
    		}
    	}
    }

    /**
     * Element 0 is the action name. Actions are dropped when there is no scene or the scene is
     * inactive, and names not matched below are handed to the scene's own dispatcher.
     */
    private void doActionArray(JSONArray action) throws Exception {
        String actionName = action.getString(0);
    	
    	if(mScene == null) {
    		Log.w(LOG_ID, "doActionArray(): no scene!");
    		return;
    	}
    	if(!mScene.isActive()) {
    		Log.w(LOG_ID, "doActionArray(): parent " + mScene.toString() + " NOT ACTIVE: " + action.toString());
    		return;
    	}
        
        if (actionName.equals("finish")) {
        	doAction_finish(action);
        } else if (actionName.equals("log_with_vars")) {
            doAction_addLogVarsEvent(action);
        } else if (actionName.equals("health_log_with_vars")) {
        	doAction_addHealthLogVarsEvent(action);
        } else if (actionName.equals("log_preload_active")) {
        	doAction_logPreloadActive(action);
        } else if (actionName.equals("forceReloadConfig")) {
        	doAction_forceReloadConfig(action);
        } else if (actionName.equals("reloadConfig")) {
        	doAction_reloadConfig(action);
        } else if (actionName.equals("htcCharm")) {
        	doAction_htcCharm(action);
        } else if (actionName.equals("refresh")) {
        	doAction_refresh(action);
        } else if (actionName.equals("setvar_special")) {
            doAction_setvar_special(action);
        } else if (actionName.equals("exit")) {
            doAction_exit(action);
        } else if (actionName.equals("setVolume")) {
            doAction_setVolume(action);
        } else if (actionName.equals("wear_action")) {
        	doAction_remoteActionViaWear(action);
        } else if (actionName.equals("push_paired_session_id")) {
        	doAction_pushPairedSessionId(action);
        } else {		
        	mScene.doActionArray(action);
        }
    }

	/**
	 * Element 1 is the restart delay passed to MiscHelper.exit, 5000 when absent.
	 */
	private void doAction_exit(JSONArray action) throws Exception {
		long restartDelay = action.optLong(1, 5000); 
		
		Log.i(LOG_ID, "doAction: exit: restartDelay = " + restartDelay);
		MiscHelper.exit(mActivity, restartDelay);
	}
	
    private void doAction_logPreloadActive(JSONArray action) throws Exception {
    	
    	Log.i(LOG_ID, "doAction: logPreloadActive");
    	
    	Context context = mActivity;
		//Check for preload mode A
    	try{
    		Settings.Secure.getInt(context.getContentResolver(), "verizonwireless_store_demo_mode");
    		
    	}catch(Exception e) { }

    	//Check for preload mode B
    	try{
    		Settings.Secure.getInt(context.getContentResolver(), "store_demo_mode");
    		
    	}catch(Exception e) { }

    	//Check for preload mode A as a string setting
    	try{
    		Settings.Secure.getString(context.getContentResolver(), "verizonwireless_store_demo_mode");
    		
    	}catch(Exception e) { }

    	//Check for preload mode B as a string setting
    	try{
    		Settings.Secure.getString(context.getContentResolver(), "store_demo_mode");
    		
    	}catch(Exception e) { }
    	
    }

    /**
     * Element 1 is the volume; when absent, the scene's configured volume is used.
     */
    private void doAction_setVolume(JSONArray action) throws Exception {
        int volume = action.optInt(1, mScene.getVolume()); 
        
        Log.i(LOG_ID, "doAction: setVolume = " + volume);

        Utils.setVolume(mActivity, volume);
    }
    
    /**
     * Expects [name, idref, specialVar, extra...]. Computes a value from the device or from other
     * items and feeds it to the target's setVar, so integer results can drive "props" state maps.
     * An unknown specialVar or a missing target returns without changing anything.
     */
    private void doAction_setvar_special(JSONArray action) throws Exception {
        String idref = action.getString(1);
        String specialVar = action.getString(2);
        DAContent target = getObject(idref);
        Object value = null;

        if (target == null) {
        	Log.i(LOG_ID, "doAction: idref = " + idref + ", target NOT FOUND");
            return;
        }
        
        if (specialVar.equals("time_local_hours")) {
        	// HOUR_OF_DAY gives 0 to 23, so state maps can switch content by hour.
        	value = new Integer(MiscHelper.getLocalCalendar().get(Calendar.HOUR_OF_DAY));
        } else if (specialVar.equals("time_utc_hours")) {
        	value = new Integer(MiscHelper.getUtcCalendar().get(Calendar.HOUR_OF_DAY));
        } else if (specialVar.equals("location_enabled")) {
        	value = new Integer(MiscHelper.checkLocationEnabled(mActivity) ? 1 : 0);
        } else if (specialVar.equals("location_acquired")) {
        	value = new Integer(MiscHelper.checkLocationAcquired(mActivity) ? 1 : 0);
        } else if (specialVar.equals("osver")) {
        	value = Build.VERSION.RELEASE;
        } else if (specialVar.equals("previous_app.package_name")) {
        	ComponentName app = MiscHelper.getPreviousApp(mActivity);
        	if (app != null) value = app.getPackageName();
        } else if (specialVar.equals("previous_app.component_name")) {
        	ComponentName app = MiscHelper.getPreviousApp(mActivity);
        	if (app != null) value = app.flattenToString();
        } else if (specialVar.equals("zteisopen")) {
        	// The system property text is parsed as an Integer; non-numeric text throws and the
        	// target is not updated.
        	value = new Integer(SysProps.get("persist.sys.zte.hallStatus"));
        } else if (specialVar.equals("getprefs")) { // get preferences from scripts
        	String key = action.getString(3);
        	Log.i(LOG_ID, "getprefs: Asking for Pref: "+key);
        	// Keys starting with "+" are read from the scene stack's variables, giving 0 unless
        	// the stored value is an Integer. Other keys come from this activity's private
        	// preferences as strings parsed to Integer, with a fixed default string for missing
        	// keys. Non-numeric text throws.
        	if(key.startsWith("+")) {
        		Object myval = mController.getStackVars(key);
        		if(myval != null && myval instanceof Integer) {
        			Log.i(LOG_ID, "stack prefs " + key + " = " + myval.toString());
        			value = (Integer)myval;
        		} else {
        			value = new Integer(0);
        		}
        	} else {
        		SharedPreferences settings = mActivity.getPreferences(Activity.MODE_PRIVATE);
        		String val = settings.getString(key, "666");
        		Log.i(LOG_ID, "getprefs: Got Pref: "+val);
        		value = new Integer(val);
        	}
        } else if (specialVar.equals("getstringprefs")) { // get string preferences from scripts
        	String key = action.getString(3);
        	SharedPreferences settings = mActivity.getPreferences(Activity.MODE_PRIVATE);
        	// A missing key yields the literal "_notfound_", so scripts can test for it.
        	String val = settings.getString(key, "_notfound_");
        	value = val;
        	Log.i(LOG_ID, "Pref String: " +val);
        	
        } else if (specialVar.equals("getvar")) {
        	// Copies another item's current "var" into the target.
        	DAContent sourceVar = getObject(action.getString(3));
        	String key = action.optString(4, null);
        	Object val = sourceVar.getVar(key);
        	value = val;
        } else if (specialVar.equals("display_size")) {
        	// Formatted as width "x" height, for example "1080x1920".
        	Point p = MiscHelper.getDisplaySize(mActivity, mController);
        	value = new String(p.x+"x"+p.y);
        } else if (specialVar.equals("package_ready")) {
        	/* check if the named package container is ready, set var */
        	String dirName =  action.getString(3);
        	// Sets 1 when the named package container reports ready, otherwise 0.
        	PackageContainer pc = PackageContainer.getContainer(dirName);
        	value = new Integer( (pc.ready())? 1:0);
        } else if (specialVar.equals("volume.music")) {
        	// Current music stream volume index, not scaled.
        	AudioManager ampmMgr = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE); 
        	int musicVol = ampmMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        	value = new Integer(musicVol);
        } else if (specialVar.equals("package.installed")) {
        	// getPackageInfo throws when the package is not installed, and that is caught to give
        	// 0.
        	try {
	        	String pkg = action.getString(3);
	        	PackageManager pm = mActivity.getPackageManager();
	        	PackageInfo pi = pm.getPackageInfo(pkg, 0);
	        	value = new Integer((pi == null)? 0:1);
        	} catch (Exception e) {
        		value = new Integer(0);
        	}
        } else if (specialVar.equals("moto_checkaccessory")) {
            // Runs getprop for a system property and reads only the first output line. Null or
            // empty output means 0, and anything else means 1. Read failures leave the empty
            // string, which also gives 0.
            String motoACC = new String(); 
           	Process p;
        	try {
        		Log.i(LOG_ID, "moto_checkaccessory start");
        		
        		try {
					p = Runtime.getRuntime().exec("getprop sys.mod.current");
					
					BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
					motoACC = input.readLine();
					p.destroy();
					
				} catch (IOException e1) {
					Log.i(LOG_ID, "moto_checkaccessory - Exception reading feed");
				}
            }catch (Exception e2){
            	Log.i(LOG_ID, "moto_checkaccessory - String return failed.");
            }
            if(motoACC == null || motoACC.isEmpty()) {
            	Log.i(LOG_ID, "moto_checkaccessory - Accessory not connected.");
            	value = new Integer(0);
            }
            else {
            	value = new Integer(1);
            }
        } else {
        	Log.w(LOG_ID, "doAction: unknown special var: " + specialVar);
        	return;
        }
        
        Log.i(LOG_ID, "doAction: idref = " + idref + ", target = " + target
                + " , value (special) = " + value.toString());

        target.setVar(value);
    }
    
    private void doAction_setProps(JSONArray action) throws Exception {
        String idref = action.getString(1);
        Object value = action.get(2);

        DAContent target = getObject(idref);

        if (target == null) {
        	Log.i(LOG_ID, "doAction: idref = " + idref + ", target NOT FOUND");
            return;
        }
        
        Log.i(LOG_ID, "doAction: idref = " + idref + ", target = " + target
                + " , value = " + value.toString());

        target.updateProps((JSONObject)value);
    }
    
    private void doAction_finish(JSONArray action) throws Exception {
        mActivity.finish();
    }

    /**
     * Each value in the optional map at element 2 is evaluated, so entries can be expressions. An
     * entry that fails is logged and left out, while the event is still recorded with the
     * remaining variables.
     */
    private void doAction_addLogVarsEvent(JSONArray action) throws Exception {
        String logEventName = action.getString(1);
        // optional logged data
        JSONObject logVars = action.optJSONObject(2);

        Log.i(LOG_ID, "addLogVarsEvent "+logEventName);

    	HashMap <String, Object> eventVars;
    	eventVars = new HashMap <String, Object>();

    	if (logVars != null)
    	{
			for (Iterator<String> i = logVars.keys(); i.hasNext(); ) {
				try {
                    String eventVarName = i.next();
                    Object eventVariable = mEval.eval(logVars.opt(eventVarName));
                    eventVars.put(eventVarName, eventVariable);
                    Log.i(LOG_ID, "log_with_vars: "+eventVarName+" = " + eventVariable.toString());
                } catch (Exception e) {
                    Log.e(LOG_ID, "Caught exception: ", e);
                }
    		}
    	}

    	Logger.inst.addEventWithVars(logEventName, eventVars);
    }

    /**
     * Does nothing when HealthServiceImpl.shouldRun reports the service disabled. Evaluated
     * variables go into a Bundle, and the event is delivered through a short-lived service
     * connection carrying one command.
     */
    private void doAction_addHealthLogVarsEvent(JSONArray action) throws Exception {
        String logEventName = action.getString(1);
        // optional logged data
        JSONObject logVars = action.optJSONObject(2);

        Log.i(LOG_ID, "addHealthLogVarsEvent " + logEventName);
        if (!HealthServiceImpl.shouldRun(mActivity)) {
        	Log.w(LOG_ID, "addHealthLogVarsEvent ignored: service disabled");
        	return;
        }

        Bundle params = new Bundle();
        if (logVars != null)
    	{
			for (Iterator<String> i = logVars.keys(); i.hasNext(); ) {
				try {
                    String varName = i.next();
                    Object value = mEval.eval(logVars.opt(varName));
                    Utils.putAnonymousObjectInBundle(params, varName, value);
                    Log.i(LOG_ID, "health_log_with_vars: "+varName+" = " + value.toString());
                } catch (Exception e) {
                    Log.e(LOG_ID, "Caught exception: ", e);
                }
    		}
    	}

        HealthEventCommand command = new HealthEventCommand(logEventName, params);
		new SimpleTemporaryServiceConnection(mActivity, new SimpleServiceCommand[] {command}).begin();
    }

    /**
     * The rearm flag is read from element 2, not element 1, and defaults to true.
     */
    private void doAction_reloadConfig(JSONArray action) throws Exception {
    	Config.reloadConfig();
		boolean rearm = action.optBoolean(2, true);
		if(rearm) {
			MiscHelper.rearmWatchdog(mActivity);
		}
    }     

    /**
     * Same as reloadConfig but passes true to force the reload; the rearm flag is again element 2,
     * defaulting to true.
     */
    private void doAction_forceReloadConfig(JSONArray action) throws Exception {
    	Config.reloadConfig(true);
		boolean rearm = action.optBoolean(2, true);
		if(rearm) {
			MiscHelper.rearmWatchdog(mActivity);
		}
    }

    /**
     * Element 1 true posts a notification with charm flags in incoming-call mode, and false
     * cancels it. Both use notification id 1, so the cancel removes the one posted here.
     */
    private void doAction_htcCharm(JSONArray action) throws Exception {

        boolean setCharm = action.optBoolean(1, false);
        NotificationManager nm =
                (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (setCharm) {
            HtcWrapNotification notification =
                    new HtcWrapNotification();
            notification.flags |= HtcWrapNotification.FLAG_SHOW_CHARMS;
            notification.setCharmMode(HtcWrapNotification.CHARM_INCOMING_CALL);
            nm.notify(1, notification);
        } else {
            nm.cancel(1);
        }
    }

    /**
     * Reapplies the item's own description, which sets "var" again and rebinds any connectivity
     * handler.
     */
    private void doAction_refresh(JSONArray action) throws Exception {
    	updateProps(mObj);
    }

    
    /**
     * Handles single-word actions. Navigation verbs act on the scene stack using this item's own
     * "target"/"args". "intent" builds an Intent from this item's "intent" object. All exceptions
     * are caught and logged.
     */
    private void doAction(String actionName) {
    	Log.i(LOG_ID, "doAction, string: " + actionName.toString());

    	try {
	        if (actionName.equals("push")) {
	            mController.doPush(targetScene());
	        } else if (actionName.equals("swap")) {
	            mController.doSwap(targetScene());
	        } else if (actionName.equals("replace")) {
	            mController.doReplace(targetScene());
	        } else if (actionName.equals("pop")) {
	            mController.doPop();
	        } else if (actionName.equals("finish")) {
	            mActivity.finish();
	        } else if (actionName.equals("intent")) {
	            JSONObject intentObj = mObj.optJSONObject("intent");
	            if (intentObj == null)
	                return;
	            Log.i(LOG_ID, "intent: " + intentObj.toString());
	
	            // "name" becomes the Intent action. Flags are applied only when positive and are
	            // narrowed to int.
	            Intent intent = new Intent(intentObj.getString("name"));
	            
	            long flags = intentObj.optLong("flags");
	            if (flags > 0)
	            	intent.setFlags((int)flags);
	            	
	            if (intentObj.has("extras")) {
	                JSONObject extras = intentObj.getJSONObject("extras");
	                Log.i(LOG_ID, "extras: " + extras.toString());
	                // "keys" and "values" are parallel arrays; each pair is added as a string
	                // extra.
	                JSONArray keys = extras.getJSONArray("keys");
	                JSONArray values = extras.getJSONArray("values");
	                for (int i = 0; i < keys.length(); ++i) {
	                    intent.putExtra(keys.getString(i),
	                            values.getString(i));
	                }
	            }
	
	            if (intentObj.has("class")) {
	                JSONObject extra = intentObj.getJSONObject("class");
	                // The "class" object's "name" and "value" are passed as the package and class
	                // names.
	                intent.setClassName(extra.getString("name"),
	                        extra.getString("value"));
	            }
	            
	            // A type other than "activity" or "service" builds the intent but starts nothing.
	            // A negative request code asks the platform not to deliver a result.
	            String type = intentObj.optString("type", "activity");
	            
	            if (type.equals("activity"))
	            	mActivity.startActivityForResult(intent, -1);
	            else if (type.equals("service"))
	            	mActivity.startService(intent);
	        } else {
	            JSONArray action = new JSONArray();
	            action.put(actionName);
	            doAction(action);
	        }
    	} catch (Exception e) {
    		Log.e(LOG_ID, e.toString());
    	}
    }

    /**
     * Dispatches on the runtime type of the action. Null is ignored, and other types are only
     * logged.
     */
    public void doAction(Object action)
    {
    	if (action != null)
    	{
	        if (action instanceof String) {
	            doAction((String)action);
	        } else if (action instanceof JSONArray) {
	        	doAction((JSONArray)action);
	        } else {
	    		Log.w(LOG_ID, "doAction, UNKNOWN: " + action.toString());
	        }
    	}
    }

    /**
     * Runs the "action" from this item's own description.
     */
    public void doAction() {
        doAction(mObj.opt("action"));
    }

    /**
     * Only CMView items can be animated; other items get null. The animator reschedules itself
     * only after it is first run.
     */
    public Old1Animator newAnimator(JSONObject animatorProperties, JSONArray finishAction) {
        if (this instanceof CMView) {
            return new Old1Animator((CMView)this, animatorProperties, finishAction);
        }
        return null;
    }

    /**
     * Only logs the current paired session ID from Logger.
     */
    protected void doAction_pushPairedSessionId(JSONArray action) throws JSONException {
        Log.i(LOG_ID, String.format("Sending paired session ID: %s", Logger.inst.getPairedSessionId()));
    }

    /**
     * Expects [name, wearable, args...] with at least one argument. Example:
     * ["wear_action","watch","play",1] sends ["play",1] as a JSON string to the node "watch".
     */
    protected void doAction_remoteActionViaWear(JSONArray action) throws JSONException {
        if (action.length() > 2) {
            // this configures a Wear action
            String wearable = action.getString(1);
        	JSONArray wearAction = new JSONArray();
            for (int i = 2; i < action.length(); ++i) {
            	Object arg = action.get(i);
            	wearAction.put(arg);
            }

            doAction_pushPairedSessionId(action);
            Log.i(LOG_ID, String.format("Sending %s action: %s", wearable, wearAction.toString()));
            WearHelper.getInstance().sendActionToNode(wearable, wearAction.toString());
        }
        else {
            Log.w(LOG_ID, "Wear action without action for wearable: " + action);
        }
 
    }

    /**
     * A ["value", name] expression is answered from this item's "var". Everything else, including
     * a case that throws here, is evaluated by the scene.
     */
    public Object eval(JSONArray expr) {
        try {
            String opname = expr.optString(0);
            if (opname.equals("value")) {
                return getVar(expr.optString(1, null));
            }
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
        }
        return mScene.eval(expr);
    }

    /**
     * True only while the activity is neither destroyed nor finishing and the scene is active.
     */
    public boolean isValid() {
        return !mActivity.isDestroyed() && !mActivity.isFinishing() && mScene.isActive();
    }

    /**
     * Only connectivity events are accepted, and only while isValid holds.
     */
    @Override
    public boolean canReceiveEvent(String event, String tag) {
        if ("connectivity".equals(event)) {
            return isValid();
        }
        return false;
    }

    /**
     * The description is the connectivity handler object bound in updateProps. The tag selects
     * which action array in it to run, and tags with no entry are ignored.
     */
    @Override
    public void onEvent(String event, String tag, JSONObject eventDescription, Bundle data) {
        if (!isValid()) {
            Log.w(LOG_ID, "Received event when not valid: " + event + " " + tag);
            return;
        }
        if ("connectivity".equals(event)) {
            if (eventDescription != null && eventDescription.has(tag)) {
                JSONArray action = eventDescription.optJSONArray(tag);
                doAction(action);
            }
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Steps a view's background alpha by one increment per run and sets the volume inversely, then
     * reposts itself until the limit is reached, after which the finish action runs.
     */
    public class Old1Animator implements Runnable {
        /**
         * The animated view; it shadows the outer description field of the same name.
         */
        CMView mObj;
        JSONObject mProps;
        JSONArray mNextAction;
        /**
         * Captured once from the scene's volume at construction and used as full volume, so the
         * scale does not follow later changes.
         */
        int mMaxVolume;

        public Old1Animator(CMView obj, JSONObject animatorProps, JSONArray nextAction) {
            mObj = obj;
            mProps = animatorProps;
            mNextAction = nextAction;
            // Reading the scene through the view means obj must already be set up with a scene.
            mMaxVolume = obj.mScene.getVolume();            
        }

        @Override
        public void run() {
        	//If delay is not set, then use 10 by default for 'delay'
            int delay = mProps.optInt("delay", 10);
            boolean keepRunning = false;

            // Only ColorDrawable backgrounds animate. For any other background, keepRunning stays
            // false and the next action runs at once.
            Drawable d = mObj.getView().getBackground();
            if (d instanceof ColorDrawable) {
                int a = ((ColorDrawable) d).getAlpha();
                int r = 0, g = 0, b = 0;
                try {
                	// If getColor is unavailable, the NoSuchMethodError is caught, so red, green
                	// and blue stay 0 and only the alpha from getAlpha is kept.
                	int c = ((ColorDrawable) d).getColor();
                	a = Color.alpha(c);
                	r = Color.red(c);
                	g = Color.green(c);
                	b = Color.blue(c);
                } catch (Exception e) { } catch (NoSuchMethodError nsme) {}
                // optDouble defaults to 0, so a missing "alpha" matches the fade-out branch below.
                // The volume branches are reached only when "alpha" is present with a value other
                // than 0 or 1.
                if (mProps.optDouble("alpha", 0) == 1.0) {
                	int step = mProps.optInt("step", 8);
                    if (a < 255) {
                    	// Clamps at 255. Example: a=250 with step 8 gives 255 and then stops.
                    	a = ((a + step) > 255) ? 255 : (a + step);
                        mObj.getView().setBackgroundColor(Color.argb(a, r, g, b));
                        
                    	// Volume falls as alpha rises. With mMaxVolume 15, a=128 gives 15*127/255
                    	// = 7, a=255 gives 0, and a=0 gives 15.
                    	int currentVolume = (mMaxVolume * (255 - a))/255;
                    	Utils.setVolume(mObj.mActivity, currentVolume);                        
                    }
                    // XXX: doesn't account for user changed volume during fade
                    keepRunning = (a < 255);
                } else if (mProps.optDouble("alpha", 0) == 0) {
                	int step = mProps.optInt("step", 4);
                    if (a > 0) {
                    	// Clamps at 0. Example: a=3 with step 4 gives 0, which restores full
                    	// volume.
                    	a = ((a - step) < 0) ? 0 : (a - step);
                        mObj.getView().setBackgroundColor(Color.argb(a, r, g, b));
                        
                    	int currentVolume = (mMaxVolume * (255 - a))/255;
                    	Utils.setVolume(mObj.mActivity, currentVolume);                        
                    }
                    keepRunning = (a > 0);
                } else if (mProps.optDouble("volume", 0) == 1.0) {
                	int step = mProps.optInt("step", 8);
                    if (a < 255) {
                    	a = ((a + step) > 255) ? 255 : (a + step);
                        mObj.getView().setBackgroundColor(Color.argb(a, r, g, b));

                    	int currentVolume = (mMaxVolume * (255 - a))/255;
                    	Utils.setVolume(mObj.mActivity, currentVolume);                        
                    }
                    keepRunning = (a < 255);
                } else if (mProps.optDouble("volume", 0) == 0) {
                	int step = mProps.optInt("step", 4);
                    if (a > 0) {
                    	a = ((a - step) < 0) ? 0 : (a - step);
                        mObj.getView().setBackgroundColor(Color.argb(a, r, g, b));
                        
                    	int currentVolume = (mMaxVolume * (255 - a))/255;
                    	Utils.setVolume(mObj.mActivity, currentVolume);                        
                    }
                    keepRunning = (a > 0);
                }
            }

            // When finished, the next action runs on the animated view. Otherwise the next step is
            // posted to the view after delay milliseconds (10 by default).
            if (!keepRunning) {
                if (mNextAction != null) mObj.doAction(mNextAction);
            } else {
                mObj.getView().postDelayed(this, delay);
            }
        }
    }
}
