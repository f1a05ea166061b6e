/*
 * Builds one screen of a demo experience from a JSON definition, keeps the content objects it
 * creates, and runs the JSON action arrays that the definition attaches to touches, gestures,
 * sensors, connectivity, NFC, media and lifecycle events. The constructor picks a definition by
 * trying a list of name variants, and build() turns its "objects" array into child views and
 * content indexed by id. The SceneStack controller drives willShow/didShow and
 * willHide/finishHide/didHide around each transition. doAction and doActionArray are the single
 * entry point for actions: names they don't handle go to the controller, and variable actions read
 * and write content objects by id path or "+"-prefixed stack variables. mActive gates connectivity
 * events and becomes true only in didShow, while mNeedsRebuild links clear() and build() so a
 * cleared scene is rebuilt before it is shown again.
 */
package com.welvatro.demo.lib;

import android.animation.Animator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvatro.common.lib.eval.Eval;
import com.welvatro.demo.lib.actions.DeviceWipe;
import com.welvatro.demo.lib.net.ConnectionWatcher;
import com.welvatro.demo.lib.wear.OrientationListener;
import com.welvatro.demo.lib.wear.WearHelper;
import com.welvatro.demo.lib.widgets.CMView;
import com.welvatro.demo.lib.ApkConfig;
import com.welvatro.util.Log;
import com.welvatro.util.SystemConfig;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own gesture listener, audio focus listener, expression scope for Eval, connectivity
 * event handler and secret gesture receiver, so each callback lands on the instance that owns the
 * matching part of the definition.
 */
public class Scene extends AbsoluteLayout implements GestureDetector.OnGestureListener,
        AudioManager.OnAudioFocusChangeListener, Eval.EvalScope, ConnectionWatcher.EventHandler,
        SecretGestureListener.SecretGestureCompleteListener {
    /**
     * Owning stack: supplies the default orientation, stack variables, the shared audio player and
     * fallbacks for eval and actions, and removes this view in finishHide.
     */
    private SceneStack mController;

    private String mSceneName;
    /**
     * Creation arguments, read for animations, defaults and seamless_transition; when null, those
     * lookups throw inside their try blocks and yield their fallback values.
     */
    public JSONObject args;
    /**
     * Runtime overrides layered over the definition; set_orientation writes and removes its
     * "orientation" key, which getSceneOrientation and isOrientationUnlocked read before the
     * definition.
     */
    private JSONObject mSceneProps = new JSONObject();
    /**
     * Selected screen definition; an empty object stands in when getSceneDefinition returns null,
     * so later opt lookups simply find nothing.
     */
    private JSONObject mSceneDef;
    private Activity mActivity;
    /**
     * Container chosen from an optional "pkg#" prefix of the name; it supplies the config and the
     * screen definition.
     */
    private PackageContainer mPackageContainer;

    /**
     * Runnables posted through addTimerCallback, kept so that clearTimers can cancel all of them
     * when the scene is cleared.
     */
    private ArrayList<Runnable> mTimers = new ArrayList<Runnable>();

    /**
     * Content objects that have an id, found by getObject for actions and expressions; objects
     * without an id go to mIdlessSet only so that clear() can destroy them and onConfigChanged can
     * re-run postInit on them.
     */
    private HashMap<String,DAContent> mIdMap = new HashMap<String,DAContent>();
    private HashSet<DAContent> mIdlessSet = new HashSet<DAContent>();

    /**
     * Scene-owned player, created lazily by openAudioPlayer(false) and released in finishHide and
     * didHide.
     */
    public MediaPlayer mp;
    /**
     * Set when shuffle playback is granted audio focus and cleared on loss, so focus is abandoned
     * only once.
     */
    public boolean hasAudioFocus;
    public boolean noEventLogOnReplace;
    /**
     * Read from the definition's "logname": a string sets only eventName, and a two-element array
     * sets eventName and eventNameLeave.
     */
    public String eventName = null;
    public String eventNameLeave = null;
    /**
     * True while the views don't reflect mSceneDef: clear() sets it and build() resets it;
     * willShow and didShow rebuild while it is set, and didHide drops the views.
     */
    private boolean mNeedsRebuild = true;
    /**
     * True only between didShow and the next willHide or finishHide; isValid reports it to
     * ConnectionWatcher.
     */
    public boolean mActive = false;
    /**
     * Set by willRemove so that finishHide detaches this view from the controller once, after
     * teardown.
     */
    private boolean mRemovingView = false;
    /**
     * Hide animation prepared in willHide, then taken and nulled by the first finishHide call that
     * has a listener.
     */
    private Animator mHideAnimator;
    /**
     * Recording thread; non-null while recording, so a second start request is ignored.
     */
    private Thread mAudioThread;
    /**
     * Created in build only on watches, for definitions with "ongesture", or when experience
     * swapping is enabled; while null, touches go to the default view handling.
     */
    public GestureDetector gestureScanner;
    /**
     * Remaining shuffle queue; playNextSong removes from the front, and setting it to null ends
     * the playback chain.
     */
    public List<File> songs;
    /**
     * Used only while orientation is unlocked on a watch; setOrientation stops and drops it once a
     * fixed orientation is applied.
     */
    protected OrientationListener orientationListener;

    /**
     * Created anew on every build; receives taps and long presses to detect the secret and clean
     * gestures.
     */
    protected SecretGestureListener secretGestureListener;

    private static final String LOG_ID = "Scene";

    /**
     * Resolves the container and screen definition and reads the log names; nothing is built until
     * willShow or didShow calls build(). mActivity and mController are assigned first because
     * possibleScreenNames reads both. A name such as "shop#home" loads container "shop" and looks
     * up "home", while mSceneName keeps "shop#home" so that clone() repeats the same lookup; only
     * the first two "#"-separated parts are used.
     */
    public Scene(Activity activity, SceneStack sceneController, String name, JSONObject args) {
        super(activity);
        mActivity = activity;
        mController = sceneController;
        mSceneName = name;
        this.args = args;

        if (args != null) {
            Log.i(LOG_ID, this + " new Scene: " + name + ", args = " + args.toString());
        } else {
            Log.i(LOG_ID, this + " new Scene: " + name);
        }

        String[] aComp = name.split("#");
        if (aComp.length > 1) {
            mPackageContainer = PackageContainer.getContainer(aComp[0]);
            name = aComp[1];
        }
        else {
            mPackageContainer = PackageContainer.getContainer();
        }

        /* make sure that the config is loaded before the scene definition
         * is queried.
         */
        mPackageContainer.getConfig();

        // Candidates run from intent-, dock- and orientation-specific names down to the bare name,
        // and the container resolves the list to a single definition.
        ArrayList<String> possibleScreens = possibleScreenNames(activity, name);
        mSceneDef = mPackageContainer.getSceneDefinition(possibleScreens);
        if (mSceneDef == null ) {
            mSceneDef = new JSONObject();
        }

        setLogEventNames(mSceneDef);
    }

    /**
     * Returns a fresh, unbuilt scene from the same activity, controller, name and args; built
     * children, timers and runtime props don't carry over.
     */
    @Override
    public Scene clone() {
        return new Scene(mActivity, mController, mSceneName, args);
    }

    public boolean isActive() {
        return mActive;
    }

    public String getName() {
        return mSceneName;
    }

    /**
     * Layered lookup in which later steps override earlier ones. Package config
     * "orientation_unlocked" comes first, defaulting to the global Config flag, then the
     * definition's own flag; after that, any orientation string from runtime props or the
     * definition that contains "unlock" forces true. Example: config true with definition false
     * gives false, while a definition orientation of "unlocked" gives true either way. Each step
     * has its own guard, so a failing step keeps the previous value.
     */
    public boolean isOrientationUnlocked() {
        boolean unlocked = false;
        try {
            unlocked = mPackageContainer.getConfig().optBoolean("orientation_unlocked", Config.getBoolean("orientation_unlocked", false));
        }
        catch (Exception e) {
        }
        try {
            unlocked = mSceneDef.optBoolean("orientation_unlocked", unlocked);
        }
        catch (Exception e) {
        }
        try {
            if (mSceneProps.optString("orientation", mSceneDef.optString("orientation", "")).contains("unlock")) {
                unlocked = true;
            }
        }
        catch (Exception e) {
        }
        return unlocked;
    }

    /**
     * Compares only the landscape/portrait class by first letter: the definition's orientation (or
     * the controller default) and the given string pass when both start with "l" or neither does.
     * Example: wanted "landscape_sensor" and built "portrait" fails and logs a warning, while
     * wanted "portrait" and built "square" passes.
     */
    public boolean isOrientationValid(String orientation) {
        String defaultOrientation = mSceneDef.optString("orientation",
            mController.defaultOrientationChar);
        boolean requiresLandscape = defaultOrientation.startsWith("l");
        boolean sensor = defaultOrientation.contains("sensor");
        boolean isLandscape = orientation.startsWith("l");
        boolean pass =
            (requiresLandscape && isLandscape) ||
            (!requiresLandscape && !isLandscape);

        if (!pass) {
            Log.w(LOG_ID, "!! Invalid orientation " + orientation +
                " built, wanted: " + defaultOrientation);
        }
        return pass;
    }
 
    /**
     * Looks in args.animations first and then in the definition's animations. A null args or a
     * missing animations object throws inside its try, so the next source is tried; a null result
     * means no animation.
     */
    public JSONObject getAnimation(String name) {
        JSONObject res = null;
        try {
           res = args.optJSONObject("animations").optJSONObject(name);
        }
        catch (Exception e) {
        }
        if (res == null) try {
           res = mSceneDef.optJSONObject("animations").optJSONObject(name);
        }
        catch (Exception e) {
        }
        return res;
    }
 
    /**
     * Returns null when the spec is missing or AnimatorUtils fails, and finishHide treats a null
     * hide animator as no animation.
     */
    public Animator createAnimation(String name) {
        try {
            return AnimatorUtils.prepareAnimation(this, getAnimation(name));
        }
        catch (Exception e) {
            return null;
        }
    }

    public Animator createShowAnimation() {
        return createAnimation("show");
    }

    public Animator createHideAnimation() {
        return createAnimation("hide");
    }

    /**
     * Stores the animator so finishHide can start it with the controller's listener; willHide
     * calls this before deciding whether to clear at once.
     */
    public void prepareHideAnimation() {
        mHideAnimator = createHideAnimation();
    }

    /* convenience routine for subordinate elements (idref based) when defaults are needed */
    public Object getDefault(String name) {
        // Reads args.defaults[name]; a missing level or a null args ends in null.
        try {
            return args.getJSONObject("defaults").get(name);
        }
        catch (Exception e) {
            return null;
        }
    }

    /* Hint to parent scene controller about whether we want special handling
     * for the scene transition.  This is otherwise kept an opaque transtion.
     */
    public boolean wantsSeamlessTransition() {
        // False unless args holds seamless_transition true; a null args throws inside the try and
        // leaves false.
        boolean res = false;
        try {
            res = args.optBoolean("seamless_transition",  false);
        }
        catch (Exception e) {
        }
        return res;
    }

    /**
     * With a one-element array, eventName is set and then getString(1) throws, so eventNameLeave
     * stays null; any other value type leaves both names unset.
     */
    private void setLogEventNames(JSONObject jLog) {
        try {
            if (jLog.has("logname")) {
                Object o = jLog.get("logname");
                if (o instanceof String) {
                    eventName = (String) o;
                }
                else if (o instanceof JSONArray) {
                    JSONArray jA = (JSONArray) o;
                    eventName = jA.getString(0);
                    eventNameLeave = jA.getString(1);
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Adds one candidate per MIME-typed record of an NDEF-discovered intent, in message then
     * record order, with type and payload decoded in the default charset. Example: base "home",
     * type "text/plain" and payload "A1" give "home_nfc_mime=text/plain_data=A1". Other intents
     * and record types add nothing.
     */
    private ArrayList<String> possibleScreenNamesNfc(String base, Intent intent) {
        ArrayList<String> possibleScreens = new ArrayList<String>();

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                    Log.i(LOG_ID, "NdefMessage: " + msgs[i].toString());
                    NdefRecord[] records = msgs[i].getRecords();
                    for (int j = 0; j < records.length; j++) {
                        NdefRecord record = records[j];
                        int tnf = record.getTnf();
                        if (NdefRecord.TNF_MIME_MEDIA == tnf) {
                            String mimeType = new String(record.getType());
                            String tag = new String(record.getPayload());
                            possibleScreens.add(
                                    base + "_nfc_mime=" + mimeType + "_data=" + tag);
                        }
                    }
                }
            }
        }
        return possibleScreens;
    }

    /**
     * Builds candidates most specific first, always ending with the bare base. The order is NFC,
     * action plus data and action alone from the controller's updatedIntent, then the same three
     * from the activity's launch intent, then dock mode, then current orientation. Example: base
     * "home", a launch intent with action VIEW and no data, portrait and no dock give
     * "home_intent=android.intent.action.VIEW_data=null",
     * "home_intent=android.intent.action.VIEW", "home_or=p", "home".
     */
    private ArrayList<String> possibleScreenNames(Context context, String base) {
        ArrayList<String> possibleScreens = new ArrayList<String>();

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Entries from the newer intent are listed ahead of those from the launch intent.
            if (mController.updatedIntent != null) {
                Intent updatedIntent = mController.updatedIntent;
                possibleScreens.addAll(
                        possibleScreenNamesNfc(base, updatedIntent));
                try {
                    possibleScreens.add(base + "_intent=" +
                            updatedIntent.getAction() + "_data=" +
                            updatedIntent.getDataString());
                }
                catch (Exception e) { }
                try {
                    possibleScreens.add(base + "_intent=" +
                            updatedIntent.getAction());
                }
                catch (Exception e) { }
            }
            possibleScreens.addAll(
                    possibleScreenNamesNfc(base, activity.getIntent()));
            try {
                possibleScreens.add(base + "_intent=" +
                        activity.getIntent().getAction() + "_data=" +
                        activity.getIntent().getDataString());
            }
            catch (Exception e) { }
            try {
                possibleScreens.add(base + "_intent=" +
                        activity.getIntent().getAction());
            }
            catch (Exception e) { }
        }
        if (SystemConfig.dockMode != null) {
            possibleScreens.add(base + "_dock=" + SystemConfig.dockMode);
        }

		// Only portrait or landscape adds an entry; any other orientation value adds none.
		int or = getCurrentOrientation();
		if (or == Configuration.ORIENTATION_PORTRAIT) {
            possibleScreens.add(base + "_or=p");
        }
        else if (or == Configuration.ORIENTATION_LANDSCAPE) {
            possibleScreens.add(base + "_or=l");
        }

        possibleScreens.add(base);
        Log.i(LOG_ID,"possibleScreenNames(" + base +"): " + possibleScreens.toString());
        return possibleScreens;
    }

    /**
     * Cancels each tracked runnable that is still pending and forgets them all; runnables posted
     * directly with postDelayed, such as runAfter or the play_audio completion delay, are not in
     * this list.
     */
    public void clearTimers() {
        for (Runnable r: mTimers) {
            removeCallbacks(r);
        }
        mTimers.clear();
    }

    /**
     * Tears down the built content: cancels timers, removes child views, destroys every content
     * object with or without an id, empties both collections and marks the scene for rebuild. Each
     * removal and destroy has its own catch, so one failing object doesn't stop the rest.
     */
    public void clear() {
        Log.i(LOG_ID, "Scene.clear(): " + mSceneName);
        /* this log is just for debugging, to classify the types of objects */
        for (DAContent di: mIdMap.values()) {
            Log.i(LOG_ID, "Scene.clear() has id: " + di.getId());
        }
        clearTimers();
        try {
            removeAllViews();
        }
        catch (Exception ex) {
        }

        for (DAContent di: mIdMap.values()) {
            try {
                Log.i(LOG_ID, "Scene.clear(): destroy " + di.getId());
                di.destroy();
            }
            catch (Exception ex) {
            }
        }
        for (DAContent di: mIdlessSet) {
            try {
                Log.i(LOG_ID, "Scene.clear(): destroy " + di.mObj.toString());
                di.destroy();
            }
            catch (Exception ex) {
            }
        }
        mIdMap.clear();
        mIdlessSet.clear();
        mNeedsRebuild = true;
    }

    /**
     * Rebuilds from mSceneDef. clear() runs first and sets mNeedsRebuild, so the flag can be reset
     * only after it. Then come the background colour (default opaque black) and optional image, an
     * optional fixed size, the gesture detectors, and the objects array in order.
     */
    public void build() {
        Log.i(LOG_ID, "Scene.build(): " + mSceneDef.toString());
        clear();
        mNeedsRebuild = false;
        try {
            setBackgroundColor(mSceneDef.optInt("bg_color", 0xFF000000));
        }
        catch (Exception ex) {
        }
        if (mSceneDef.has("bg_img")) {
            try {
                // An image too large to decode leaves no background drawable instead of failing
                // the build; other errors are logged and the colour stays.
                Bitmap b = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(mSceneDef.getString("bg_img")));
                setBackgroundDrawable(new BitmapDrawable(b));
            }
            catch (OutOfMemoryError e) {
              Log.i(LOG_ID,e.toString());
              setBackgroundDrawable(null);
            }
            catch (Exception e) {
              Log.i(LOG_ID,e.toString());
              Log.e(LOG_ID, "Caught exception: ", e);
            }
        }

        try {
            // Both w and h must be present; existing layout params are edited in place, otherwise
            // new AbsoluteLayout params place the scene at 0,0.
            if (mSceneDef.has("w")&&mSceneDef.has("h")) {
              ViewGroup.LayoutParams p = getLayoutParams();
              if (p != null) {
                p.width = mSceneDef.optInt("w");
                p.height= mSceneDef.optInt("h");
              }
              else {
                setLayoutParams(new AbsoluteLayout.LayoutParams(mSceneDef.optInt("w"), mSceneDef.optInt("h"), 0, 0));
              }
            }
        }
        catch  (Exception e) {
          Log.e(LOG_ID, "Caught exception: ", e);
        }

        if (WearHelper.isWatch || mSceneDef.has("ongesture")
                || Config.getBoolean("experienceSwapEnabled", (Boolean) ApkConfig.get(
                ApkConfig.EXPERIENCE_SWAP_ENABLED, Boolean.FALSE))) {
            gestureScanner = new GestureDetector(mActivity, this);
        }

        secretGestureListener = new SecretGestureListener(this);

        // Objects are created in array order, and view-backed ones are added as children in that
        // order, so later entries draw above earlier ones. An exception on one entry ends the
        // loop, leaving earlier objects in place and later ones unbuilt.
        if (mSceneDef.has("objects")) try {
            JSONArray objArray = mSceneDef.getJSONArray("objects");
            for (int i = 0; i < objArray.length(); i++) {
                JSONObject obj = objArray.getJSONObject(i);
                DAContent di = DAContent.create(mActivity, mController,
                        this, obj);
                if (di instanceof CMView)
                {
                    View v = ((CMView) di).getView();
                    if (v != null) {
                        addView(v);
                    }
                }

                // Objects with an id are indexed for getObject; a repeated id replaces the earlier
                // map entry, so only the last object with that id stays reachable and is destroyed
                // by clear().
                String id = di.getId();
                if (id != null && di != null) {
                    Log.i(LOG_ID, "Adding object to mIdMap " + id + " for: "
                            + obj.toString());
                    mIdMap.put(id, di);
                }
                else {
                    Log.i(LOG_ID, "Adding object to mIdlessSet for: "
                            + obj.toString());
                    mIdlessSet.add(di);
                }
            }
        }
        catch (Exception ex) {
            Log.i(LOG_ID,ex.toString());
          Log.e(LOG_ID, "Caught exception: ", ex);
        }
    }

    /**
     * Runs the definition's ontouch actions for every motion event delivered, moves and ups
     * included, before the detector sees the event; with no detector, the default view handling
     * decides.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        onTouch();
        if (gestureScanner != null) {
            return gestureScanner.onTouchEvent(ev);
        }
        else {
            return super.onTouchEvent(ev);
        }
    }

    public void onTouch() {
        JSONObject gestureDef = mSceneDef.optJSONObject("ongesture");
        if (gestureDef != null) {
            JSONArray actions = gestureDef.optJSONArray("ontouch");
            if (actions != null) doAction(actions);
        }
    }

    /**
     * Returning true claims the touch stream, so the detector receives the rest of the gesture for
     * its fling, scroll and tap callbacks.
     */
    public boolean onDown(MotionEvent e) {
        return true;
    }

    /**
     * A directional swipe needs a speed above 1000 on either axis, and the larger axis decides the
     * direction. Example: velocityX 1500 with velocityY -300 picks swipe_right, and velocityX 200
     * with velocityY -1200 picks swipe_up. A slower fling, or a direction that has no actions,
     * falls back to the generic "swipe" array.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2,
            float velocityX, float velocityY) {
        JSONObject gestureDef = mSceneDef.optJSONObject("ongesture");
        if (gestureDef != null) {
            JSONArray actions = null;
            float avX = Math.abs(velocityX);
            float avY = Math.abs(velocityY);
            if (avX > 1000 || avY > 1000) {
                if (avX > avY) {
                    actions = gestureDef.optJSONArray(velocityX > 0 ? "swipe_right" : "swipe_left");
                }
                else {
                    actions = gestureDef.optJSONArray(velocityY > 0 ? "swipe_down" : "swipe_up");
                }
            }
            if (actions == null) actions = gestureDef.optJSONArray("swipe");
            if (actions != null) doAction(actions);
        }
        return true;
    }

    public void onLongPress(MotionEvent e) {
        // Evoke a haptic response to tell the user a long touch has been
        // detected.
        if (secretGestureListener != null && mActivity != null) {
            // The haptic pulse plays on the window's decor view before the gesture counter sees
            // the press.
            Window w = mActivity.getWindow();
            w.getDecorView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            secretGestureListener.onLongPress(e);
        }
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY) {

        if (WearHelper.isWatch) {
            // On a watch, a scroll starting at the left edge acts as back.
            float activeZone = 25;
            // The zone is the first 25 px from the left edge at the point where the scroll
            // started; the synthesized back key goes to the activity's onKeyDown and the scroll is
            // consumed.
            if (e1.getX() < activeZone) {
                Log.i(LOG_ID, "onBackPressed()");
                KeyEvent kev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, kev);
                return true;
            }
        }

        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    /**
     * Taps feed the secret gesture counter, and returning true marks the tap as handled.
     */
    public boolean onSingleTapUp(MotionEvent e) {
        if (secretGestureListener != null) {
            secretGestureListener.onSingleTapConfirmed(e);
        }
        return true;
    }

    /**
     * Called when a secret passphrase has been typed.
     */
    public void onSecretGestureComplete(boolean fullPassphraseTyped) {
        // Acts only on watches or when the app name contains a fixed marker; otherwise the gesture
        // is ignored. With experience swapping enabled, a selection dialog opens and is told
        // whether the full passphrase was typed; otherwise demo mode is turned off and the app
        // exits without a restart.
        if (WearHelper.isWatch
                || (MiscHelper.getAppName(mActivity, false).contains("ViewSpot"))) {
            // Only fire for wearables or the generic ViewSpot.
            Log.i(LOG_ID, "Received secret gesture, exiting.");
            if (Config.getBoolean("experienceSwapEnabled", (Boolean) ApkConfig.get(
                        ApkConfig.EXPERIENCE_SWAP_ENABLED, Boolean.FALSE))) {
                Config.showExperienceSelectionDialog(mActivity, fullPassphraseTyped);
            } else {
                SystemConfig.setIsDemoMode(mActivity, null, false);
                MiscHelper.exitWithoutRestart(mActivity);
            }
        }
    }

    /**
     * Called when the clean gesture has been detected.
     */
    public void onCleanGestureComplete() {
        // Announces the gesture only through a local broadcast, which only receivers registered
        // with LocalBroadcastManager in this process see; the toast appears only in debug mode.
        Log.d(LOG_ID, "Clean gesture detected");
        if (mActivity != null) {
           if (Config.isDebugMode()) {
             Toast toast = Toast.makeText(mActivity, "Cleaned!", Toast.LENGTH_LONG);
             toast.show();
           }
           Intent intent = new Intent("com.welvatro.demo.clean-gesture-detected");
           LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
        }
    }

    /**
     * Same pattern as the clean gesture: a debug-only toast, then a local broadcast under a
     * separate action name.
     */
    public void onLongPressDetected() {
        if (mActivity != null) {
           if (Config.isDebugMode()) {
             Toast toast = Toast.makeText(mActivity, "Long press", Toast.LENGTH_SHORT);
             toast.show();
           }
           Intent intent = new Intent("com.welvatro.demo.long-press-gesture-detected");
           LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
        }
    }

    /**
     * Resolves an id directly, or else as "parent/rest" split at the first slash only, so
     * "menu/list/item" looks up "menu" and asks it for "list/item". A missing parent throws inside
     * the try, is logged, and null is returned.
     */
    protected DAContent getObject(String idRef) {
        DAContent res = mIdMap.get(idRef);
        if (res == null) try {
            String[] arr = idRef.split("/", 2);
            if (arr.length == 2) {
                res = mIdMap.get(arr[0]);
                res = res.getObject(arr[1]);
            }
        }
        catch (Exception ex) {
            Log.e(LOG_ID, "Caught exception: ", ex);
        }

        return res;
    }

    /**
     * A "+" prefix reads a stack variable from the controller, and only an Integer value counts;
     * anything else, or a missing variable, reads as 0. Other refs go through getObject, and an
     * unknown id throws to the caller, which the variable actions report as target not found.
     */
    protected int loadIntVarFromRefOrPrefs(String idRef) throws Exception {
        if (idRef.startsWith("+")) {
            Object obj = mController.getStackVars(idRef);
            if (obj != null && obj instanceof Integer) {
                int value = ((Integer) obj).intValue();
                Log.i(LOG_ID, "stack prefs " + idRef + " = " + obj.toString());
                return value;
            }

            return 0;
        }
        else {
            return getObject(idRef).getIntVar();
        }
    }

    /**
     * Uses the same split as loading: "+" names go to the controller's stack variables and others
     * to the object's setVar, which throws when the id is unknown.
     */
    protected void saveVarToRefOrPrefs(String idRef, Object obj) throws Exception {
        if (idRef.startsWith("+")) {
            mController.putStackVar(idRef, obj);
        }
        else {
            getObject(idRef).setVar(obj);
        }
    }

    public int getCurrentOrientation() {
        return mActivity.getResources().getConfiguration().orientation;
    }

    /**
     * When unlocked, reports the device's actual orientation; otherwise only the definition's
     * orientation (or the controller default) counts, and a runtime override from set_orientation
     * is ignored.
     */
    public boolean isLandscape() {
        if (isOrientationUnlocked()) {
            return getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE;
        }

        String defaultOrientation = mSceneDef.optString("orientation",
            mController.defaultOrientationChar);
        boolean requiresLandscape = defaultOrientation.startsWith("l");

        return requiresLandscape;
    }

    /**
     * Runtime props take precedence over the definition, which takes precedence over the
     * controller default.
     */
    private String getSceneOrientation() {
        String defaultOrientation = mSceneDef.optString(
            "orientation", mController.defaultOrientationChar);

        String orientation =
                mSceneProps.optString("orientation", defaultOrientation);

        return orientation;
    }

    /**
     * When locked, "p…" requests portrait, "l…" requests landscape, and "l…" containing "sensor"
     * (for example "landscape_sensor") requests sensor landscape; any other string leaves the
     * requested orientation and the listener unchanged. When unlocked, a watch uses the
     * orientation listener, created once and started on each call, while other devices hand
     * orientation to the sensor.
     */
    private void setOrientation() {
        if (!this.isOrientationUnlocked()) {
          int orientation = -1;
          String specOrientation = getSceneOrientation();
          if (specOrientation.startsWith("p")) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
          }
          else if (specOrientation.startsWith("l")) {
              if (specOrientation.contains("sensor")) {
                orientation =
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
              } else {
                orientation =
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
              }
          }
          if (orientation >= 0) {
            Log.i(LOG_ID, "setOrientation(): " + specOrientation + " = #" + orientation);
            mActivity.setRequestedOrientation(orientation);
            // a fixed orientation no longer needs the orientation listener
            if (orientationListener != null) {
                orientationListener.stopListening();
                orientationListener = null;
            }
          }
        } else {
          Log.i(LOG_ID, "setOrientation(): unlocking orientation");
          if (WearHelper.isWatch) {
              if (orientationListener == null) {
                  orientationListener = new OrientationListener(mActivity) {
                      protected void setRequestedOrientationTo(int requestedOrientation) {
                          // The listener can fire after the activity has started finishing, so
                          // requests are dropped at that point.
                          if (Scene.this.mActivity != null && !Scene.this.mActivity.isFinishing()) {
                              Scene.this.mActivity.setRequestedOrientation(requestedOrientation);
                          }
                      }
                  };
              }
              orientationListener.startListening();
          } else {
              mActivity.setRequestedOrientation(
                      ActivityInfo.SCREEN_ORIENTATION_SENSOR);
          }
        }
    }

    /**
     * Uses the definition's brightness only when it lies in [0, 1); optDouble gives NaN for a
     * missing key, which fails the test. Example: 0.5 stays 0.5, while 1.2, -0.1 or a missing key
     * become 1.0, before the clamp in setBrightness(double).
     */
    public void setBrightness() {
        double value = 1.0;
        try {
            value = mSceneDef.optDouble("brightness");
            if( !(value >= 0 && value < 1.0)) {
              Log.i(LOG_ID, "setBrightness(): " + 1.0);
              value = 1.0;
            }
            setBrightness(value);
        }
        catch(Exception ex) {
          Log.e(LOG_ID, "Caught exception: ", ex);
        }
    }

    /**
     * Caps the value at MiscHelper's maximum and writes it to this window's attributes, which
     * leaves the system brightness setting unchanged. Example: with a maximum of 0.8, a request of
     * 1.0 is applied as 0.8.
     */
    public void setBrightness(double value) {
        try {
            // Check value based on prevailing maximum.
            double actualMax = MiscHelper.getMaximumBrightness();
            if (value > actualMax) {
               Log.i(LOG_ID, "setBrightness(): clamping brightness: " + value + " --> " + actualMax);
               value = actualMax;
            }

            WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
            lp.screenBrightness = (float) value;
            mActivity.getWindow().setAttributes(lp);
        }
        catch(Exception ex) {
          Log.e(LOG_ID, "Caught exception: ", ex);
        }
    }

    /**
     * Writes the global font scale through Settings.System; any failure of that write is caught
     * and logged.
     */
    public void resetSystemFont() {
        try {
            Settings.System.putFloat(getContext().getContentResolver(), Settings.System.FONT_SCALE, 1.0f);
            Log.i(LOG_ID, "System Font Scale Set to 1.0, will be applied after reboot");
        }
        catch (Exception ex) {
            Log.e(LOG_ID, "caught exception resetting system font: ", ex);
        }
    }

    /**
     * Applies per-scene window state in this order: orientation, volume (a negative value leaves
     * it alone), the fullscreen flag (on unless fullscreen is false), immersive navigation,
     * brightness, watchdog rearm, and hiding the soft keyboard. From the fullscreen step on, each
     * step catches its own failures, so one failure doesn't skip the rest.
     */
    public void setConfiguration() {
        this.setOrientation();
        int volume = getVolume();
        if (volume >= 0) {
            Utils.setVolume(mActivity, volume);
        }

        Window window = null;
        try {
            window = mActivity.getWindow();
            if (mSceneDef.optBoolean("fullscreen", true)) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        catch (Exception ex) {
          Log.e(LOG_ID, "Caught exception: ", ex);
        }
        checkSetImmersiveMode();
        setBrightness();

        try {
            MiscHelper.rearmWatchdog(mActivity);
        }
        catch (Exception ex) {
          Log.e(LOG_ID, "Caught exception: ", ex);
        }

        try {
          // hide keyboard
          InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        }
        catch (Exception ex) {
          Log.e(LOG_ID, "Caught exception: ", ex);
        }
    }

    /**
     * Acts when the definition asks for hide_navigation or the global immersiveMode setting
     * (defaulting to the APK flag) is on; otherwise the system UI is left as it is.
     */
    public void checkSetImmersiveMode() {
        /* Hide the navigation and status bars, using sticky immersive mode
         * where the Android version supports it.
         */
        if (mSceneDef.optBoolean("hide_navigation", false) ||
                Config.getBoolean("immersiveMode", (Boolean) ApkConfig.get(
                        ApkConfig.IMMERSIVE_MODE, Boolean.FALSE))) {
            try {
                int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

                // Below KitKat the other flags still apply, only without the sticky variant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                else {
                    Log.w(LOG_ID, "** can't use immersive hide_navigation due to Android version " + Build.VERSION.SDK_INT);
                }

                this.setSystemUiVisibility(flags);
                Log.i(LOG_ID, "** hid navigation **");
            }
            catch (Exception e) {
                Log.e(LOG_ID, "** couldn't hide navigation **", e);
            }
        }
    }

    /**
     * Returns true only when the named group exists and has an array for the event type; a missing
     * group throws inside the try and gives false. The outcome of the actions doesn't affect the
     * result, since doAction catches its own failures.
     */
    public boolean dispatch(String eventListKey, String eventType) {
        Log.i(LOG_ID, "dispatch: " + eventListKey + " : " + eventType);
        try {
            JSONObject evtList = mSceneDef.getJSONObject(eventListKey);
            JSONArray actions = evtList.optJSONArray(eventType);
            if (actions != null) {
                doAction(actions);
                return true;
            }
        }
        catch (Exception ex) {
        }
        return false;
    }

    public boolean dispatchEvent(String eventType) {
        return dispatch("onevent", eventType);
    }

    /**
     * Must be called before finishHide for the view to be detached from the controller.
     */
    public void willRemove() {
        mRemovingView = true;
    }

    public void willHide() {
        willHide(null);
    }

    /**
     * Runs onevent[event] first (none for the no-argument overload), then prepares the hide
     * animation. With neither an animation nor a local action, the content is cleared at once;
     * otherwise it stays for them to act on, and finishHide clears it later. Recording, sensors
     * and connectivity events stop in every case.
     */
    public void willHide(String event) {
        Log.i(LOG_ID, "willHide(): " + this + " / " + event + ", #timers = " + mTimers.size());

        boolean hasLocalAction = false;
        try {
            JSONArray actions = null;
            JSONObject evtList = mSceneDef.optJSONObject("onevent");
            if (evtList != null) {
                actions = evtList.optJSONArray(event);
            }
            if (actions != null) {
                hasLocalAction = true;
                doAction(actions);
            }
        }
        catch (Exception ex) {
        }

        prepareHideAnimation();

        if (mHideAnimator == null && !hasLocalAction) {
            clear();
        }
        // set view is invalid
        mActive = false;
        this.stopAudioRecording();
        this.stopSensors();
        deactivateEvents();
    }

    /**
     * With a listener and a prepared animation, starts that animation with the listener and
     * returns it without teardown; the animation is taken, so a later call falls through. With a
     * listener, no animation and force, returns null and leaves the scene as it is. Otherwise it
     * deactivates, clears, stops recording, sensors and events, releases the scene's own player,
     * and detaches itself if willRemove was called.
     */
    public Animator finishHide(Animator.AnimatorListener cb, boolean force) {
        if (cb != null) {
            if (mHideAnimator != null) {
                Log.i(LOG_ID, "finishHide(): " + this + " / running animation");
                Animator a = mHideAnimator;
                mHideAnimator = null;
                a.addListener(cb);
                a.start();
                return a;
            }
            else if (force) {
                Log.i(LOG_ID, "finishHide(): " + this + " / waiting on external animation");
                return null;
            }
        }

        Log.i(LOG_ID, "finishHide(): " + this);

        mActive = false;
        clear();
        this.stopAudioRecording();
        this.stopSensors();
        deactivateEvents();
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
        if (mRemovingView) {
            mRemovingView = false;
            mController.removeView(this);
		}
        Log.i(LOG_ID, "finishHide(): controller depth = " + mController.getChildCount());
        return null;
    }

    /**
     * Drops child views only when a rebuild is pending, so a scene hidden without clear() keeps
     * its views; the scene's own player is released either way.
     */
    public void didHide() {
        Log.i(LOG_ID, "didHide(): " + mTimers.size());
        mActive = false;
        if (mNeedsRebuild) {
            removeAllViews();
        }

        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    /**
     * Builds before the transition so the views exist while the show animation runs; didShow
     * repeats the same check, so either call alone is enough to build.
     */
    public void willShow() {
        if (mNeedsRebuild) {
            build();
        }
    }

    /**
     * Activation happens here, after the scene is shown: orientation is requested, mActive is set,
     * and sensors and connectivity handlers are started.
     */
    public void didShow() {
        if (mNeedsRebuild) {
            build();
        }
        this.setOrientation();

        // set view is valid
        mActive = true;
        this.startSensors();
        activateEvents();
    }

    // Only connectivity events are tracked here.
    protected void activateEvents() {
        // The onevent.connectivity object maps connectivity event names to action arrays and is
        // handed to ConnectionWatcher together with this scene; onEvent later receives a handler
        // group and runs its array for the event.
        JSONObject evtList = mSceneDef.optJSONObject("onevent");
        if (evtList != null && evtList.has("connectivity")) {
            JSONObject o = evtList.optJSONObject("connectivity");
            ConnectionWatcher.bind(this, o);
        }
    }

    /**
     * Runs on each hide path, whether or not activateEvents bound anything.
     */
    protected void deactivateEvents() {
        ConnectionWatcher.getInstance().removeHandler(this);
    }

    /**
     * Tracked runnables are cancelled by clear(); the delay is in milliseconds, as for
     * View.postDelayed.
     */
    public void addTimerCallback(Runnable r, long delay) {
        mTimers.add(r);
        this.postDelayed(r, delay);
    }

    public void removeTimerCallback(Runnable r) {
        try {
            this.removeCallbacks(r);
            mTimers.remove(r);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Scene volume, else the global volume setting, else -1, which setConfiguration takes as leave
     * the volume unchanged.
     */
    public int getVolume() {
        return mSceneDef != null ? mSceneDef.optInt("volume",
            Config.getInt("volume", -1)) : 0;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // make sure we clean up
        Log.i(LOG_ID, "onDetachedFromWindow(): " + this);
        // Runs the definition's "suspend" event actions and the normal hide teardown before the
        // view leaves the window.
        willHide("suspend");
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        Log.i(LOG_ID, "onWindowVisibilityChanged(): " + visibility);
        // Only INVISIBLE triggers a hide; GONE and VISIBLE go straight to the superclass.
        if (visibility == View.INVISIBLE) {
            willHide();
        }
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Each item's id and order equal its index in options_menu, and optionsMenuItemSelected uses
     * that id to find the entry again. An entry without a title stops the loop, so later items are
     * not added.
     */
    public void loadOptionsMenu(Menu menu) {
        try {
            JSONArray menuOpts = mSceneDef.getJSONArray("options_menu");
            for (int i = 0; i < menuOpts.length(); i++) {
                JSONObject item = menuOpts.getJSONObject(i);
                menu.add(Menu.NONE, i, i, item.getString("title"));
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Builds a fresh content object from the selected entry on each selection and runs its action;
     * the object is not stored in the scene's collections.
     */
    public void optionsMenuItemSelected(MenuItem item) {
        try {
            JSONArray menuOpts = mSceneDef.getJSONArray("options_menu");
            JSONObject menuOpt = menuOpts.getJSONObject(item.getItemId());
            DAContent di = DAContent.create(mActivity, mController,
                    this, menuOpt);
            di.doAction();
        }
        catch (Exception ex) {
            Log.e(LOG_ID, "Caught exception: ", ex);
        }
    }

    /**
     * Looks for a handler keyed by the numeric new orientation, so
     * Configuration.ORIENTATION_LANDSCAPE (2) gives "orientation_changed_2", then falls back to
     * "orientation_changed". Returns true when actions ran. Without actions, an unlocked scene
     * re-runs postInit on every content object and returns true, while a locked scene returns
     * false.
     */
    public boolean onConfigChanged(Configuration newConfig) {
        JSONArray actions;

        try {
            JSONObject evtList = mSceneDef.optJSONObject("onevent");
            if (evtList != null) {
                Configuration config = mActivity.getResources().getConfiguration();
                String eKey = "orientation_changed_" + newConfig.orientation;

                Log.i(LOG_ID, "orientation changed: " + eKey);
                actions = evtList.optJSONArray(eKey);
                if (actions == null) {
                  actions = evtList.optJSONArray("orientation_changed");
                }
                if (actions != null) {
                    Log.i(LOG_ID, "actions: " + actions.toString());
                    doAction(actions);
                    return true;
                }
            }
        }
        catch (Exception ex) {
            Log.e(LOG_ID, "Caught exception: ", ex);
        }

        if (this.isOrientationUnlocked()) {
            for (DAContent di: mIdMap.values()) {
                di.postInit();
            }
            for (DAContent di: mIdlessSet) {
                di.postInit();
            }

            return true;
        }
        else {
          return false;
        }
    }

    /**
     * Compares the activity's current configuration with the new one and runs orientation_changed
     * only when the orientation differs; a missing onevent or handler throws and is logged.
     */
    public void __onConfigurationChanged(Configuration newConfig) {
        JSONArray actions = null;

        try {
            JSONObject evtList = mSceneDef.getJSONObject("onevent");

            Configuration config = mActivity.getResources().getConfiguration();

            if (config.orientation != newConfig.orientation) {
                Log.i(LOG_ID, "orientation changed: " + newConfig.orientation + "  <-- " + config.orientation);
                actions = evtList.getJSONArray("orientation_changed");
            }
            if (actions != null) doAction(actions);
        }
        catch (Exception ex) {
            Log.e(LOG_ID, "Caught exception: ", ex);
        }
    }

    /**
     * A back array replaces the default. If onevent or back is missing, getJSONArray throws,
     * handled stays false and the controller pops this scene.
     */
    public void onBackKey() {
        boolean handled = false;

        try {
            JSONObject evtList = mSceneDef.optJSONObject("onevent");
            if (evtList != null) {
                JSONArray actions = evtList.getJSONArray("back");
                if (actions != null) {
                    handled = true;
                    doAction(actions);
                }
            }
        }
        catch (Exception ex) {
            Log.e(LOG_ID, "Caught exception: ", ex);
        }

        if (!handled) {
            mController.doPop();
        }
    }

    /**
     * Runs onevent.return if it is present; a missing return key throws and is only logged.
     */
    public void onReturn() {
        try {
            JSONObject evtList = mSceneDef.optJSONObject("onevent");
            JSONArray actions = evtList ==  null ? null:
                evtList.getJSONArray("return");
            if (actions != null) doAction(actions);
        }
        catch (Exception ex) {
            Log.e(LOG_ID, "Caught exception: ", ex);
        }
    }

    /**
     * Each element must itself be an action array. The first failing element, including one that
     * is not an array, stops the remaining actions and is logged, and actions that already ran are
     * not undone.
     */
    public void doAction(JSONArray actions) {
        if (actions == null) return;
        Log.i(LOG_ID, "doAction, array: " + actions.toString());

        try {
            for (int i = 0; i < actions.length(); i++) {
                JSONArray a = actions.getJSONArray(i);
                doActionArray(a);
            }
        }
        catch (Exception ex) {
            Log.e(LOG_ID,ex.toString());
            Log.e(LOG_ID, "Caught exception: ", ex);
        }
    }

    /**
     * Element 0 names the action and arguments follow at fixed indexes. Scene-level names are
     * handled here and all others go to the controller, so a name added here takes over a
     * controller action with the same name.
     */
    public void doActionArray(JSONArray a) throws Exception {
        String action = a.getString(0);
        if (action.equals("setBrightness")) {
            // The argument is a percentage, so 40 becomes 0.4; a missing or negative value falls
            // back to the definition's brightness.
            int b = a.optInt(1, -1);
            if (b >= 0) {
                setBrightness(b / 100.0);
            }
            else {
                setBrightness();
            }
        }
        else if (action.equals("eval")) {
            doAction_eval(a);
        }
        else if (action.equals("setvar")) {
            doAction_setvar(a);
        }
        else if (action.equals("xorvar")) {
            doAction_xorvar(a);
        }
        else if (action.equals("orvar")) {
            doAction_orvar(a);
        }
        else if (action.equals("andvar")) {
            doAction_andvar(a);
        }
        else if (action.equals("addvar")) {
            doAction_addvar(a);
        }
        else if (action.equals("modvar")) {
            doAction_modvar(a);
        }
        else if (action.equals("mulvar")) {
            doAction_mulvar(a);
        }
        else if (action.equals("setProps")) {
            doAction_setProps(a);
        }
        else if (action.equals("animateProps")) {
            doAction_animateProps(a);
        }
        else if (action.equals("htc_demoflo")) {
            doAction_htcDemoFlo(a);
        }
        else if (action.equals("tmo_http_ping")) {
            doAction_tmoHttpPing(a);
        }
        else if (action.equals("http_ping")) {
            doAction_HttpPing(a);
        }
        else if (action.equals("play_music_shuffle")) {
            doAction_playMusicShuffle(a);
        }
        else if (action.equals("play_audio")) {
            doAction_playAudio(a);
        }
        else if (action.equals("stop_music")) {
            doAction_stopMusic(a);
        }
        else if (action.equals("load_public_content")) {
            doAction_loadPublicContent(a);
        }
        else if (action.equals("runAfter")) {
            doAction_runAfter(a);
        }
        else if (action.equals("set_nfc_ndef_message")) {
            doAction_setNfcPresenceCallback(a);
        }
        else if (action.equals("set_block_screen_off_restart")) {
            doAction_setBlockScreenOffRestart(a);
        }
        else if (action.equals("set_screen_off_delay")) {
            doAction_setIdleRestartDelay(a);
        }
        else if (action.equals("set_orientation")) {
            doAction_setOrientation(a);
        }
        else if (action.equals("record_audio_start")) {
            doAction_audioRecordingStart(a);
        }
        else if (action.equals("record_audio_stop")) {
            doAction_audioRecordingStop(a);
        }
        else if (action.equals("resetSystemFont")) {
            resetSystemFont();
        }
        else if (action.equals("runDeviceWipe")) {
            doAction_runDeviceWipe();
        }
        else {
            mController.doActionArray(a);
        }
    }

    /**
     * Runs on a new thread, so the calling thread is not held up by the wipe.
     */
    private void doAction_runDeviceWipe() {
        Log.i(LOG_ID, "Triggering Session Wipe.");
        new Thread(new DeviceWipe(mActivity)).start();
    }

    private void doAction_setBlockScreenOffRestart(JSONArray action) {
        // A missing flag reads as false, which turns the block off.
        boolean blockEnabled = action.optBoolean(1);
        IdleServiceImpl.setBlockScreenOffRestarts(mActivity, blockEnabled);
    }

    private void doAction_setIdleRestartDelay(JSONArray a) {
        // The same delay, 0 when missing, goes to SystemConfig and into DemoActivity's static
        // override.
        SystemConfig.setBackground(mActivity, a.optLong(1));
        DemoActivity.mOverrideIdleRestartDelay = a.optLong(1);
    }

    /**
     * Form ["runAfter", delayMs, actions], with the delay defaulting to 1 ms. The runnable is
     * posted directly rather than through addTimerCallback, so clear() doesn't cancel it and it
     * can run after the scene is hidden.
     */
    private void doAction_runAfter(JSONArray a) throws Exception {
        long delay = a.optLong(1, 1);
        final JSONArray action2 = a.getJSONArray(2);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                doAction(action2);
            }
        };

        postDelayed(r, delay);
    }

    /**
     * Sends a restart broadcast at most once per interval and remembers the last send time in this
     * activity's private preferences under the key at index 3. Arguments are the interval in ms
     * (default 24 h = 86,400,000), the action prefix, the preference key and the receiver package.
     * Example: a last send 10 h ago with the default interval skips and logs 50,400 seconds
     * remaining, while one 30 h ago sends and stores the new time.
     */
    private void doAction_htcDemoFlo(JSONArray a) throws Exception {
        SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        long interval = a.optLong(1, 24 * 60 * 60 * 1000L);
        String action = a.optString(2, "com.htc.DemoFLO");
        String lastVar = a.optString(3, "htc_demoflo_last");
        String pkg = a.optString(4, "com.htc.demoflo");

        long t1 = prefs.getLong(lastVar, 0);
        long t2 = System.currentTimeMillis();

        if ((t2 - t1) < interval) {
            Log.i(LOG_ID, "=== not invoking DemoFLO, t = " + ((interval - (t2 - t1)) / 1000));
            return;
        }
        else {
            Log.i(LOG_ID, "=== invoking DemoFLO === " + action);
            // The intent action is the prefix plus ".DATARESTORESTART", addressed explicitly to
            // the package's DFReceiver component.
            Intent i = new Intent(action + ".DATARESTORESTART");
            if (pkg != null) {
                i.setComponent(new ComponentName(pkg, pkg + ".DFReceiver"));
            }
            mActivity.sendBroadcast(i);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putLong(lastVar, System.currentTimeMillis());
            // commit() writes synchronously, so the timestamp is stored before the next check can
            // read it.
            ed.commit();
        }
    }

    /**
     * Index 1 is the index path and index 2 the check delay in ms (default 24 h); DemoActivity
     * performs the check.
     */
    private void doAction_loadPublicContent(JSONArray a) throws Exception {
        String indexPath = a.getString(1);
        long delay = a.optLong(2, 24 * 60 * 60 * 1000L);
        DemoActivity.checkPublicContent(mActivity, indexPath,delay);
    }

    /**
     * The value must be a JSONObject; any other type fails the cast, which stops the remaining
     * actions in the enclosing doAction. A missing target is only logged.
     */
    private void doAction_setProps(JSONArray a) throws Exception {
        String obName = a.getString(1);
        Object value = a.get(2);

        DAContent target = getObject(obName);
        if (target == null) {
            Log.i(LOG_ID, "doAction: idref = " + obName + ", target NOT FOUND");
            return;
        }
        Log.i(LOG_ID, "doAction: idref = " + obName + ", target = " + target + " , value = " + value.toString());

        target.updateProps((JSONObject) value);
    }

    /**
     * Only alpha or volume changes animate. The animator is stored on the target and, for
     * view-backed targets, posted 250 ms later on that view; other targets keep the animator
     * without it being started here. Index 3 carries optional flags for newAnimator.
     */
    private void doAction_animateProps(JSONArray a) throws Exception {
        String obName = a.getString(1);
        Object value = a.get(2);
        JSONArray flags = a.optJSONArray(3);

        DAContent target = getObject(obName);
        if (target == null) {
            Log.i(LOG_ID, "doAction: idref = " + obName + ", target NOT FOUND");
            return;
        }
        Log.i(LOG_ID, "doAction: idref = " + obName + ", target = " + target + " , value = " + value.toString());

        /* FIXME - need a general way to indicate which targets allow animation */
        if (value instanceof JSONObject) {
            JSONObject jv = (JSONObject) value;
            if (jv.has("alpha") || jv.has("volume")) {
                target.animator = target.newAnimator(jv, flags);
                if (target instanceof CMView) {
                  View view = ((CMView) target).getView();
                  view.postDelayed(target.animator, 250);
                }
            }
        }
    }

    /**
     * Evaluates with this scene as scope, so obj and obj_value references resolve through
     * getObject; the value is only logged.
     */
    private void doAction_eval(JSONArray a) throws Exception {
        Object expr = a.get(1);

        Log.i(LOG_ID, "doAction: eval: " + expr.toString());
        Eval e = new Eval(this, mActivity);
        Object rTo = e.eval(expr);
        Log.i(LOG_ID, "doAction: eval: value ==> " + rTo.toString());
    }

    /**
     * Stores the evaluated value as it is, whereas the arithmetic actions below need an Integer.
     */
    private void doAction_setvar(JSONArray a) throws Exception {
        String name = a.getString(1);
        Object expr = a.get(2);

        Log.i(LOG_ID, "doAction: idref = " + name + " , value = " + expr.toString());
        Eval e = new Eval(this, mActivity);
        Object rTo = e.eval(expr);
        Log.i(LOG_ID, "doAction: idref = " + name + " , value ==> " + rTo.toString());
        saveVarToRefOrPrefs(name, rTo);
    }

    /**
     * The evaluated operand must be an Integer, otherwise nothing changes. Example: current 6 and
     * operand 3 store 5 (110 ^ 011). An unknown object target is logged and skipped, and a missing
     * "+" variable counts as 0, so xor with 3 creates it as 3.
     */
    private void doAction_xorvar(JSONArray a) throws Exception {
        String name = a.getString(1);
        Object expr = a.get(2);

        Log.i(LOG_ID, "doAction: idref = " + name + " , value = " + expr.toString());
        Eval e = new Eval(this, mActivity);
        Object rTo = e.eval(expr);
        if (rTo instanceof Integer) {
            int vFrom = ((Integer) rTo).intValue();
            try {
                int vCur = loadIntVarFromRefOrPrefs(name);
                int vTo = vFrom ^ vCur;
                Log.i(LOG_ID, "xor: " + vFrom + " ^ " + vCur + " = " + (new Integer(vTo)));
                saveVarToRefOrPrefs(name, new Integer(vTo));
            }
            catch (Exception ex) {
                Log.i(LOG_ID, "doAction: idref = " + name + ", target NOT FOUND");
                return;
            }
        }
    }

    /**
     * Same flow as xorvar with bitwise or. Example: current 4 and operand 1 store 5, and a missing
     * "+" variable ends up equal to the operand.
     */
    private void doAction_orvar(JSONArray a) throws Exception {
        String name = a.getString(1);
        Object expr = a.get(2);

        Log.i(LOG_ID, "doAction: idref = " + name + " , value = " + expr.toString());
        Eval e = new Eval(this, mActivity);
        Object rTo = e.eval(expr);
        if (rTo instanceof Integer) {
            int vFrom = ((Integer) rTo).intValue();
            try {
                int vCur = loadIntVarFromRefOrPrefs(name);
                int vTo = vFrom | vCur;
                Log.i(LOG_ID, "or: " + vFrom + " | " + vCur + " = " + (new Integer(vTo)));
                saveVarToRefOrPrefs(name, new Integer(vTo));
            }
            catch (Exception ex) {
                Log.i(LOG_ID, "doAction: idref = " + name + ", target NOT FOUND");
                return;
            }
        }
    }

    /**
     * Same flow with bitwise and. Example: current 6 and operand 3 store 2, and a missing "+"
     * variable stays 0.
     */
    private void doAction_andvar(JSONArray a) throws Exception {
        String name = a.getString(1);
        Object expr = a.get(2);

        Log.i(LOG_ID, "doAction: idref = " + name + " , value = " + expr.toString());
        Eval e = new Eval(this, mActivity);
        Object rTo = e.eval(expr);
        if (rTo instanceof Integer) {
            int vFrom = ((Integer) rTo).intValue();
            try {
                int vCur = loadIntVarFromRefOrPrefs(name);
                int vTo = vFrom & vCur;
                Log.i(LOG_ID, "and: " + vFrom + " & " + vCur + " = " + (new Integer(vTo)));
                saveVarToRefOrPrefs(name, new Integer(vTo));
            }
            catch (Exception ex) {
                Log.i(LOG_ID, "doAction: idref = " + name + ", target NOT FOUND");
                return;
            }
        }
    }

    /**
     * Same flow with addition. Example: current 3 and operand 5 store 8; int arithmetic wraps, so
     * Integer.MAX_VALUE plus 1 stores Integer.MIN_VALUE.
     */
    private void doAction_addvar(JSONArray a) throws Exception {
        String name = a.getString(1);
        Object expr = a.get(2);

        Log.i(LOG_ID, "doAction: idref = " + name + " , value = " + expr.toString());
        Eval e = new Eval(this, mActivity);
        Object rTo = e.eval(expr);
        if (rTo instanceof Integer) {
            int vFrom = ((Integer) rTo).intValue();
            try {
                int vCur = loadIntVarFromRefOrPrefs(name);
                int vTo = vFrom + vCur;
                Log.i(LOG_ID, "add: " + vFrom + " + " + vCur + " = " + (new Integer(vTo)));
                saveVarToRefOrPrefs(name, new Integer(vTo));
            }
            catch (Exception ex) {
                Log.i(LOG_ID, "doAction: idref = " + name + ", target NOT FOUND");
                return;
            }
        }
    }

    /**
     * Same flow with multiplication. Example: current 4 and operand 3 store 12, while a missing
     * "+" variable reads as 0 and so stays 0.
     */
    private void doAction_mulvar(JSONArray a) throws Exception {
        String name = a.getString(1);
        Object expr = a.get(2);

        Log.i(LOG_ID, "doAction: idref = " + name + " , value = " + expr.toString());
        Eval e = new Eval(this, mActivity);
        Object rTo = e.eval(expr);
        if (rTo instanceof Integer) {
            int vFrom = ((Integer) rTo).intValue();
            try {
                int vCur = loadIntVarFromRefOrPrefs(name);
                int vTo = vFrom * vCur;
                Log.i(LOG_ID, "add: " + vFrom + " * " + vCur + " = " + (new Integer(vTo)));
                saveVarToRefOrPrefs(name, new Integer(vTo));
            }
            catch (Exception ex) {
                Log.i(LOG_ID, "doAction: idref = " + name + ", target NOT FOUND");
                return;
            }
        }
    }

    /**
     * The operand order is reversed from the others: the current value is divided by the operand.
     * Example: current 7 and operand 3 store 1, and current -7 gives -1, since Java's remainder
     * keeps the dividend's sign. An operand of 0 throws ArithmeticException, which lands in the
     * not-found branch.
     */
    private void doAction_modvar(JSONArray a) throws Exception {
        String name = a.getString(1);
        Object expr = a.get(2);

        Log.i(LOG_ID, "doAction: idref = " + name + " , value = " + expr.toString());
        Eval e = new Eval(this, mActivity);
        Object rTo = e.eval(expr);
        if (rTo instanceof Integer) {
            int vFrom = ((Integer) rTo).intValue();
            try {
                int vCur = loadIntVarFromRefOrPrefs(name);
                Log.i(LOG_ID, "mod: " + vCur + " % " + vFrom + " = " + (new Integer(vCur % vFrom)));
                saveVarToRefOrPrefs(name, new Integer(vCur % vFrom));
            }
            catch (Exception ex) {
                Log.i(LOG_ID, "doAction: idref = " + name + ", target NOT FOUND");
                return;
            }
        }
    }

    /**
     * Index 1 sets a runtime orientation such as "landscape_sensor"; leaving it out removes the
     * override, so the definition's orientation applies again. The change takes effect at once.
     */
    private void doAction_setOrientation(JSONArray a) throws Exception {
        String orientation = a.optString(1, null);
        if (orientation != null) {
            mSceneProps.put("orientation", orientation);
        }
        else {
            mSceneProps.remove("orientation");
        }
        this.setOrientation();
    }

    /**
     * Fetches the url from the object at index 1 and, on the UI thread, writes the status code (-1
     * with no response) and the body (empty string when absent) into the objects named at indexes
     * 2 and 3. Each write has its own catch, so a failure on the first target doesn't block the
     * second.
     */
    private void doAction_tmoHttpPing(JSONArray a) throws Exception {
        JSONObject response = a.getJSONObject(1);
        final String httpStatusCodeVar = a.optString(2, null);
        final String httpResultVar = a.optString(3, null);
        String url = response.getString("url");
        Log.i(LOG_ID, "HTTP PING: " + url);
        HTTPMisc.loadFromUrl(url, new HTTPMisc.Callback() {
            @Override
            public void onHTTPMiscFetchComplete(String url, final HTTPMisc.Response resp) {
                Log.i(LOG_ID, "HTTP COMPLETE: " + url + ", --> " + (resp != null ? Integer.valueOf(resp.statusCode) : "N/A"));
                if (httpStatusCodeVar != null || httpResultVar != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                getObject(httpStatusCodeVar).setVar(new Integer(resp != null ? resp.statusCode :  -1));
                            }
                            catch (Exception e) {
                                Log.e(LOG_ID, "Caught exception: ", e);
                            }
                            try {
                                getObject(httpResultVar).setVar(resp != null && resp.obj != null ? resp.obj :  "");
                            }
                            catch (Exception e) {
                                Log.e(LOG_ID, "Caught exception: ", e);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Writes 1 to the target when the status is below the limit at index 3 (default 400), else 0,
     * and no response also gives 0. Example: 302 gives 1 and 404 gives 0. The target name at index
     * 2 is required here.
     */
    private void doAction_HttpPing(JSONArray a) throws Exception {
        JSONObject response = a.getJSONObject(1);
        final String httpStatusCodeVar = a.getString(2);
        final int respCodeMax = a.optInt(3, 400);

        String url = response.getString("url");
        Log.i(LOG_ID, "HTTP PING: " + url);
        HTTPMisc.loadFromUrl(url, new HTTPMisc.Callback() {
            @Override
            public void onHTTPMiscFetchComplete(String url, final HTTPMisc.Response resp) {
                Log.i(LOG_ID, "HTTP COMPLETE: " + url + ", --> " + (resp != null ? Integer.valueOf(resp.statusCode) : "N/A"));
                if (httpStatusCodeVar != null) {
                  mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DAContent target = getObject(httpStatusCodeVar);
                            if (resp==null) {
                              target.setVar(new Integer(0));
                            }
                            else if (new Integer(resp.statusCode).intValue() < respCodeMax) {
                              target.setVar(new Integer(1));
                            }
                            else {
                              target.setVar(new Integer(0));
                            }
                        }
                        catch (Exception ex) {
                          ex.printStackTrace();
                        }
                    }
                  });
                }
            }
        });
    }

    /**
     * true returns the controller's shared player; false reuses the scene's own player, reset so a
     * new data source can be set, or creates one on the music stream.
     */
    private MediaPlayer openAudioPlayer(boolean bUseController) {
        if (bUseController) {
            return mController.openAudioPlayer();
        }
        else if (mp == null) {
            Log.i(LOG_ID, "new MediaPlayer()");
            mp = new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        else {
            mp.reset();
        }

        return mp;
    }

    /**
     * Gives focus back only on permanent or transient loss while focus is held; playback itself is
     * not paused here.
     */
    public void onAudioFocusChange(int focusChange) {
        Log.i(LOG_ID, "onAudioFocusChange(): " + focusChange);
        if ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
             focusChange == AudioManager.AUDIOFOCUS_LOSS) && hasAudioFocus) {
          AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
          hasAudioFocus = false;
          am.abandonAudioFocus(this);
        }
    }

    /**
     * Index 1 names a public external storage directory (default "Music"); its .mp3 files are
     * listed, shuffled and played in turn, and the actions at index 2 run once the queue is empty.
     * Playback starts whether or not focus was granted.
     */
    private void doAction_playMusicShuffle(final JSONArray a) throws Exception {
        String path = a.optString(1, "Music");
        final JSONArray oncomplete = a.optJSONArray(2);
        songs = MiscHelper.listFilesInDir(Environment.getExternalStoragePublicDirectory(path), ".mp3");
        songs = MiscHelper.shuffle(songs);

        Log.i(LOG_ID, "**** music files: " + songs.toString());

        AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        if (1 == am.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
            hasAudioFocus = true;
        }
        playNextSong(oncomplete);
    }

    /**
     * Each call takes the first remaining song, prepares it asynchronously and starts it when
     * ready. Completion or an error resets the player and recurses, so a failing file moves on to
     * the next. With the queue empty the oncomplete actions run; with songs null, as after
     * stop_music, the chain ends without them.
     */
    private void playNextSong(final JSONArray oncomplete) throws Exception {
        if (songs == null) {
            return;
        }
        // Always the scene's own player, so shuffle never uses the controller's.
        MediaPlayer mp = openAudioPlayer(false);
        if (!songs.isEmpty()) {
            File song = songs.remove(0);
            Log.i(LOG_ID, "*** music shuffle: next song = " + song.toString());
            if (Config.isDebugMode()) {
                Toast toast = Toast.makeText( mActivity , "** shuffle: " +  song.getName(),  Toast.LENGTH_LONG);
                toast.show();
            }
            mp.setDataSource(song.getAbsolutePath());

            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    try {
                        mediaPlayer.reset();
                        playNextSong(oncomplete);
                    }
                    catch (Exception ex) {
                      Log.e(LOG_ID, "Caught exception: ", ex);
                    }
                }
            });

            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int more) {
                    try {
                        mediaPlayer.reset();
                        playNextSong(oncomplete);
                    }
                    catch (Exception ex) {
                      Log.e(LOG_ID, "Caught exception: ", ex);
                    }
                    return true;
                }
            });
            mp.prepareAsync();
        }
        else {
            doAction(oncomplete);
        }
    }

    /**
     * Form ["play_audio", path, oncomplete, useController]. The player is fetched (the scene's own
     * one is reset) even without a path, in which case nothing plays. Completion actions run 2 s
     * after playback ends and are posted directly, so clear() doesn't cancel them.
     */
    private void doAction_playAudio(JSONArray a) throws Exception {
        boolean bUseController = a.optBoolean(3, false);

        MediaPlayer mp= openAudioPlayer(bUseController);

        String path = a.optString(1, null);
        final JSONArray oncomplete = a.optJSONArray(2);

        if (path != null) {
            mp.setDataSource(PackageContainer.resolveAssetPath(path));
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            final Scene me = this;
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    try {
                        mediaPlayer.reset();
                        if (oncomplete != null) {
                          Runnable r = new Runnable() {
                              @Override
                              public void run() {
                                  doAction(oncomplete);
                              }
                          };
                          me.postDelayed(r, 2000);
                        }
                    }
                    catch (Exception ex) {
                      Log.e(LOG_ID, "Caught exception: ", ex);
                    }
                }
            });
            mp.prepareAsync();
        }
    }

    /**
     * Clearing the queue first ends the completion chain; only the scene's own player is stopped,
     * not the controller's.
     */
    private void doAction_stopMusic(JSONArray a) throws Exception {
        songs = null;
        if (mp != null) {
            mp.stop();
            mp.reset();
        }
    }

    /**
     * A second start while a thread exists is ignored. The thread records 16 kHz mono 16-bit PCM
     * from the microphone with a buffer eight times the minimum size, reading chunks four times
     * the minimum until interrupted; the bytes are counted and logged, then discarded.
     */
    private void doAction_audioRecordingStart(JSONArray a) throws Exception {
      if (mAudioThread != null) {
          Log.i(LOG_ID, "audio recording already in progress");
          return;
      }
      mAudioThread = new Thread(new Runnable() {
        public void run() {
          Log.i(LOG_ID, "new audio record thread");
          AudioRecord record = null;
          try {
            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
            int sampleRateInHz = 16000;
            int source = MediaRecorder.AudioSource.MIC;
            int bundleSize = AudioRecord.getMinBufferSize(
              sampleRateInHz, channelConfig, audioEncoding);
            int recordBufferSizeInBytes = bundleSize * 8;
            // May need some care about the state of the recorder
            record = new AudioRecord(source, sampleRateInHz,
              channelConfig, audioEncoding, recordBufferSizeInBytes);
            // Recording starts only if the state check passes; otherwise the thread just releases
            // the recorder.
            if (record.getState()==1) {
              Log.i(LOG_ID, "audio recording start");
              record.startRecording();
              byte[] audioData = new byte[bundleSize * 4];
              long bytesInStream = 0;
              while (!Thread.interrupted()) { // Note: clears interrupt flag
                int qty = record.read(audioData,0,audioData.length);
                bytesInStream += qty;
                Log.i(LOG_ID, "audio recording: #" + bytesInStream);
              }
              record.stop();
              Log.i(LOG_ID, "audio recording stop");
            }
          }
          catch (Exception ex) {
            Log.e(LOG_ID, "Caught exception: ", ex);
          }
          finally {
            if (record != null) record.release();
          }
        }
      });
      mAudioThread.start();
    }

    private void doAction_audioRecordingStop(JSONArray a) throws Exception {
    	stopAudioRecording();
    }

    /**
     * Interrupts and forgets the thread; the loop notices on its next check and then stops and
     * releases the recorder itself, so a new start may overlap the old thread's shutdown.
     */
    private void stopAudioRecording() {
      try {
        if (mAudioThread!=null) {
          mAudioThread.interrupt();
          mAudioThread = null;
         }
      }
      catch (Exception e) {
      }
    }

    /**
     * The MIME type is encoded as US-ASCII, and the record carries an empty id.
     */
    public NdefRecord createMimeRecord(String mimeType, byte[] payload) {
        byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
        NdefRecord mimeRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes,new byte[0], payload);
        return mimeRecord;
    }

    /**
     * With a message, push completion runs the index 2 actions, and each push sends the message
     * (default-charset bytes) as an app-specific MIME record plus an application record for this
     * package. Without a message, only the completion callback is removed. With no adapter or NFC
     * switched off, the index 3 actions run, but only when a message was given.
     */
    private void doAction_setNfcPresenceCallback(JSONArray a) throws Exception {
        final String message = a.optString(1, null);
        final JSONArray onsuccess = a.optJSONArray(2);
        final JSONArray onerror = a.optJSONArray(3);

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mActivity);
        if (adapter !=null && adapter.isEnabled()) {
            if (message != null) {
                adapter.setOnNdefPushCompleteCallback((new NfcAdapter.OnNdefPushCompleteCallback() {
                    public void onNdefPushComplete(NfcEvent event) {
                        Log.i(LOG_ID, "NDEF PUSH COMPLETE");
                        doAction(onsuccess);
                    }}), mActivity);
                adapter.setNdefPushMessageCallback((new NfcAdapter.CreateNdefMessageCallback() {
                    public NdefMessage createNdefMessage(NfcEvent event) {
                       return new NdefMessage(new NdefRecord[] {
                           createMimeRecord(
                               "application/com.welvatro.nfcdemo",message.getBytes()),
                            NdefRecord.createApplicationRecord(SystemConfig.packageId)
                            });
                    }
                  }), mActivity);
            }
            else {
                Log.i(LOG_ID, "NDEF UNREGISTER");
                adapter.setOnNdefPushCompleteCallback(null, mActivity);
            }
        }
        else if (message != null) {
            doAction(onerror);
        }
    }

    /**
     * Proximity state; the listener is non-null only between startSensors and stopSensors.
     */
    SensorManager mSensorManager;
    Sensor mProximitySensor;
    SensorEventListener mProximityListener;

    /**
     * Registers a proximity listener when ongesture has proximity actions, and resumes the
     * orientation listener if one exists.
     */
    private void startSensors() {
        JSONObject gestureDef = mSceneDef.optJSONObject("ongesture");
        if (gestureDef == null) return;
        try {
            if (gestureDef.has("proximity")) {
                final JSONArray actions = gestureDef.getJSONArray("proximity");
                mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                mProximityListener = new SensorEventListener() {
                    public void onSensorChanged(SensorEvent event) {
                        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                            float maxRange = mProximitySensor.getMaximumRange();
                            // Fires when the reading is below a quarter of the sensor's maximum
                            // range. Example: range 5 with reading 0 fires, while reading 5 gives
                            // 1.0 and only logs. The actions are posted to the UI thread.
                            if ((event.values[0]/maxRange) < 0.25) {
                                Log.i(LOG_ID, "++ proximity: " + event.values[0] + "  /   " + maxRange);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        doAction(actions);
                                    }
                                });
                            }
                            else {
                                Log.i(LOG_ID, "-- proximity: " + event.values[0] + "  /   " + maxRange);
                            }
                        }
                    }
                    public void onAccuracyChanged(Sensor sensor, int arg1) {
                    }

                };
                mSensorManager.registerListener(mProximityListener, mProximitySensor, 3);
            }
        }
        catch (Exception ex) {
            Log.e(LOG_ID, "Caught exception: ", ex);
        }
        if (this.orientationListener != null) this.orientationListener.startListening();
    }

    /**
     * Undoes startSensors; the orientation listener is only paused here, while setOrientation
     * decides whether it is kept.
     */
    private void stopSensors() {
        if (mProximityListener != null) {
            mSensorManager.unregisterListener(mProximityListener);
            mProximityListener = null;
        }
        if (this.orientationListener != null) this.orientationListener.stopListening();
    }

/*** EvalScope interface ***/

    public Object eval(JSONArray expr) {
        // Scope hook for Eval: ["obj", id, member] asks the object to evaluate member,
        // ["obj_value", id, key] reads one of its variables, and any other operator goes to the
        // controller. A missing object gives null, for obj_value by way of the caught exception.
        try {
            String op = expr.optString(0);

            if (op.equals("obj")) {
                String idref = expr.optString(1);
                Object member = expr.opt(2);
                DAContent obj = getObject(idref);
                if (obj != null) return obj.doEval(member);
            }
            else if (op.equals("obj_value")) {
                String idref = expr.optString(1);
                String key = expr.optString(2);
                return getObject(idref).getVar(key);
            }
            else {
                return mController.eval(expr);
            }
        }
        catch (Exception ex) {
            Log.e(LOG_ID, "Caught exception: ", ex);
        }
        return null;
    }

/*** ConnectionWatcher.EventHandler ***/

    public boolean isValid() {
        return mActive;
    }

    @Override
    public boolean canReceiveEvent(String key, String event) {
        // Accepts only connectivity events, and only while the scene is active.
        if ("connectivity".equals(key) && isValid()) {
            return true;
        }
        return false;
    }

    @Override
    public void onEvent(String key, String event, JSONObject handlerGroup,
            Bundle args) {
        // An event that arrives after deactivation is logged and dropped.
        if (!isValid()) {
            Log.w(LOG_ID, "Received event when not valid: " + key + " " + event);
            return;
        }

        // Runs the handler group's array for the event name; events the group doesn't list are
        // ignored.
        if ("connectivity".equals(key) && handlerGroup != null
            && handlerGroup.has(event)) {
            doAction(handlerGroup.optJSONArray(event));
        }
    }

    @Override
    public String toString()
    {
        // Identity hash, name and runtime props, used throughout the logs to tell instances apart.
        return "Scene " + Integer.toHexString(hashCode())
            + " " + mSceneName + " {" + mSceneProps + "}";
    }
}
