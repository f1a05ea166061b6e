/*
 * Connects a host activity's lifecycle to the demo content engine. The host first calls
 * bindActivity and then forwards its create, start, resume, pause, stop and destroy callbacks
 * here, along with key, menu, intent, result and configuration callbacks. On resume, the code sets
 * up the window and either unpacks bundled packages or initializes the remote config. The config
 * listener then drives configChanged into evaluateConfig, which prunes package folders, syncs
 * packages through a PackageMirrorListener and calls buildContent to install a SceneStack as the
 * content view. Time-tick, dock and SIM receivers trigger re-evaluation, scheduled restarts, wipes
 * and delayed rebuilds. mState (0 destroyed, 1 created or stopped, 2 started or paused, 3 resumed)
 * gates evaluation, and many static fields carry state across instances in the same process.
 */
package com.welvatro.demo.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.VpnService;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Toast;

import androidx.window.WindowManager;

import com.welvatro.demo.ActivityInterface;
import com.welvatro.demo.lib.actions.DeviceWipe;
import com.welvatro.demo.lib.actions.EnsureDeviceUnlocked;
import com.welvatro.demo.lib.actions.GetStemFromCMX;
import com.welvatro.demo.lib.analytics.AppAnalytics;
import com.welvatro.demo.lib.analytics.ConnectivityAnalytics;
import com.welvatro.demo.lib.analytics.DeviceAnalytics;
import com.welvatro.demo.lib.analytics.FocusAnalytics;
import com.welvatro.demo.lib.analytics.SessionAnalytics;
import com.welvatro.demo.lib.fragments.AlertDialogFragment;
import com.welvatro.demo.lib.fragments.DialogListener;
import com.welvatro.demo.lib.fragments.PromptDialogFragment;
import com.welvatro.demo.lib.net.UploadDataTask;
import com.welvatro.demo.lib.services.BlockServiceImpl;
import com.welvatro.demo.lib.services.HealthServiceImpl;
import com.welvatro.demo.lib.utils.InvocationHelper;
import com.welvatro.demo.lib.wear.WearHelper;
import com.welvatro.demo.lib.ApkConfig;
import com.welvatro.util.Log;
import com.welvatro.util.Persistence;
import com.welvatro.util.SystemConfig;
import com.welvatro.util.TimeSync;
import com.welvatro.util.ZipExpander;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.motorola.mod.IModManager;
import com.motorola.mod.ModManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ActivityInterface so a host activity can delegate to it, and DialogListener so the
 * location and configuration-prompt fragments can report back. onAttachFragment makes this object
 * the listener of those fragments, after which their buttons, cancels and dismissals arrive in
 * onButtonPressed, onCancel and onDismiss.
 */
public class DemoActivity implements ActivityInterface, DialogListener {

    public static final String LOG_ID = "DemoActivity";

    /**
     * Fallback for the periodic restart period when ApkConfig has no value. checkShouldRestartDemo
     * only acts when the period is greater than zero, so this default of -1 turns periodic
     * restarts off.
     */
    public static final int DEFAULT_DEMO_RESTART_PERIOD_MINUTES = -1;

    /**
     * The 'what' code of the delayed message that onStart posts. If the message is still queued
     * when onStop runs, the session counts as fleeting and the message is dropped. Otherwise the
     * handler delivers it, and it triggers appAnalytics and ends the analytics session.
     */
    private static final int MESSAGGE_ANALYTICS_DELAY = 1;

    private Activity    boundActivity;

    private static long configLoadedTime;
    /**
     * Static, so the package's config and the record of built content outlive any one instance.
     * builtPackage names the package whose scenes are on screen. Setting it to null (onPause,
     * onStop, onNewIntent) makes the next unforced buildContent rebuild instead of returning
     * early.
     */
    public static JSONObject sceneConfig;
    public static PackageContainer builtPackage;
    /**
     * Set by bindActivity. CheckAppUpdate passes this activity to the update flow, so the flow is
     * started from whichever activity was bound most recently.
     */
    public static Activity _latestActivity;
    /**
     * Lifecycle marker: 0 after onDestroy, 1 after onCreate or onStop, 2 after onStart or onPause,
     * 3 after onResume. evaluateConfig treats any value below 3 as not active, and hideLocRequest
     * only removes its fragment while the value is 3.
     */
    public int     mState;
    /**
     * Scene hierarchy used as the content view. It is created lazily by the first buildContent
     * that finds all required packages ready. It is discarded after explore() in onStop,
     * onNewIntent and onDestroy, so the next build creates a fresh one.
     */
    private SceneStack stack;
    public Menu menu;
    /**
     * Last dock states seen from the standard and the vendor dock broadcasts, with -1 meaning none
     * yet. onStop and onDestroy reset both, so the first event after a restart always counts as a
     * change and triggers a rebuild.
     */
    public int androidDockState = -1;
    public int motorolaDockState = -1;
    int dockWatcherId = 0;
    /**
     * Static, so the ping URL is queued at most once per process, even across several instances
     * and repeated config updates.
     */
    private static boolean pingChecked;
    private static boolean _assetsExpanded;
    /**
     * Created in onCreate on the thread that runs it, which is normally the main thread. onStart
     * and onStop use it for the analytics message, so onCreate must run before them.
     */
    private Handler handler;
    /**
     * Screen requested by the invoking intent. A completed buildContent consumes it (sets it to
     * null), so only the first build after a launch or onNewIntent honours it. The
     * orientationReload path in onConfigurationChanged sets it to "main".
     */
    private String startScreen;
    /**
     * Intent from onNewIntent that is waiting to be handed to the next newly created SceneStack.
     * buildContent clears it once a stack has taken it.
     */
    public Intent _updatedIntent;
    private boolean extendedmodeDialogActive = false;

    /**
     * Times in milliseconds: 600,000 ms is ten minutes and 240,000 ms is four minutes.
     * MY_EXPLORE_VALUE is the default "explore_timeout" that onStop and onDestroy pass to
     * exploreThePhone as the restart delay.
     */
    public static final int MY_START_ATTRACT_VALUE = 10 * 60 * 1000; //10 min.
    public static final int MY_EXPLORE_VALUE = 4 * 60 * 1000; //4 min.

    public static NfcAdapter _nfcAdapter;
    public static PendingIntent _nfcPendingIntent;
    public static PendingIntent myExplorePendingIntent;
    public String _nfcIntentName;
    public BroadcastReceiver _nfcReceiver;
    public HashMap<String, Object> stackPrefs;
    /**
     * Static and starting at -1, so the first UI mode reading always differs and is processed by
     * adjustUiModeType.
     */
    static int lastUiModeType = -1;
    public static DemoActivity _latestDemoActivity;
    /**
     * -2 means no override. exploreThePhone uses this value only when it is -1 or more; otherwise
     * it uses the configured "explore_idle_time". onResume resets it to -2 to cancel any pending
     * override.
     */
    public static long mOverrideIdleRestartDelay = -2;
    UiModeManager uiModeManager;

    private static final String FORCE_ZOOM_MODE = "force_zoom_mode";

    /**
     * Must be called before any lifecycle method is forwarded, because nearly every method here
     * dereferences boundActivity without a null check. The static _latestActivity is updated at
     * the same time.
     */
    public void bindActivity(Activity ctx){
        boundActivity = ctx;
        _latestActivity = ctx;
        Log.i(LOG_ID, "##### bindActivity: libver = " + LibVersion.version);
    }

    public int version(){ return LibVersion.intVersion; }

    /**
     * Called on every resume. The toast appears only when Config reports debug mode.
     */
    public void showVersion() {
        if (Config.isDebugMode())
            Toast.makeText(boundActivity, "DemoActivity bind ver=" + LibVersion.version + ", intVer=" + LibVersion.intVersion, Toast.LENGTH_LONG ).show();
    }

    /**
     * Reacts to a downloaded config that carries an "ext_lib" section. Only when its "lib_version"
     * is greater than the running LibVersion.intVersion does it record the install time and
     * restart. For example, 12 against 11 restarts, while 11, or a missing value read as 0, does
     * nothing. appAnalytics later reads the stored "libInstallTime" as the library install time.
     */
    public static void downloadComplete(final Context ctx, JSONObject config) {
        try {
            Log.i(LOG_ID, "downloadComplete(): " + config.toString() + ", " + ctx.toString());
            JSONObject libBundle = config.optJSONObject("ext_lib");
            if(libBundle != null) {
                int libVer = libBundle.optInt("lib_version", 0);
                if( libVer > LibVersion.intVersion) {
                    // store the time for GA reporting
                    SharedPreferences sp = ctx.getSharedPreferences("app_meta", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong("libInstallTime", TimeSync.currentTimeMillis());
                    editor.apply();

                    // The acknowledgement dialog needs an Activity context. Any other context, or
                    // a config without force_user_ack, takes the toast path and restarts at once.
                    if(libBundle.optBoolean("force_user_ack", false) && ctx instanceof Activity) {
                        Activity boundActivity = (Activity) ctx;
                        AlertDialog alert = new AlertDialog.Builder(boundActivity).create();
                        alert.setTitle(libBundle.optString("force_title", "Upgrade"));
                        alert.setMessage(libBundle.optString("force_message", "A new version is available and will update after this restart."));
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                MiscHelper.restartSoon(ctx, 5000L, "upgrade");
                                // A restart is scheduled 5,000 ms ahead before the process is
                                // killed, so the app comes back and loads the newer library.
                                // Without System.exit the old code would keep running.
                                System.exit(0);
                            }
                        });
                        alert.show();
                    } else {
                        Toast.makeText(ctx, libBundle.optString("passive_message", "UPGRADE, restarting now."), Toast.LENGTH_LONG ).show();
                        MiscHelper.restartSoon(ctx,5000L,"upgrade");
                        System.exit(0);
                    }
                }
            }
        } catch (Exception exc){
            Log.e(LOG_ID,"Caught exception: ", exc);
        }
    }

    private static boolean receiversRegistered;

    /**
     * Registers once per process, once the config is ready, until onDestroy clears the static flag,
     * though it is called on every resume. Every configured intent name goes to mDockReceiver. A failing SIM registration
     * does not stop the flag from being set, while a failure earlier in the block leaves it unset
     * so the next call retries.
     */
    private void registerReceivers() {
        Log.i(LOG_ID, "------------------------------ registerReceivers");
        try {
            // The intent-name array is read before the registration guard, so this lookup also
            // runs on the calls that register nothing.
            JSONArray receivers = Config.getArray("intent_receivers");
            if( !receiversRegistered && Config.isReady() ){
                if( receivers != null ){
                    for(int ii = 0; ii < receivers.length(); ii++) {
                        String intentName = receivers.getString(ii);
                        IntentFilter filter = new IntentFilter(intentName);
                        // Every configured action name is routed to the same receiver.
                        // mDockReceiver tells them apart by the intent action and only toasts the
                        // ones it does not recognise.
                        boundActivity.registerReceiver(mDockReceiver, filter);

                    }
                }

                // TIME_TICK arrives once a minute and is the only driver of the periodic
                // evaluateConfig, restart and wipe checks in mTickReceiver.
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_TIME_TICK);
                boundActivity.registerReceiver(mTickReceiver, ifilter);
                try {
                    boundActivity.registerReceiver(simStateReceiver, new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));
                } catch(Exception ex) {
                    Log.e(LOG_ID, "Can't listen for SIM state changes: ", ex);
                }

                receiversRegistered = true;
            }
        } catch (Exception exc){
            Log.e(LOG_ID,"Caught exception: ", exc);
        }
    }

    /**
     * Offers a store upgrade when the config advertises a newer version code. For example,
     * "upgrade_new_versionCode" 205 against installed 204 shows the dialog, and 204 or lower shows
     * nothing. OK opens "upgrade_intent_uri" with ACTION_VIEW. A "later" button is added only when
     * "upgrade_forced" is false, so a forced upgrade offers OK alone. Lookup failures propagate to
     * the caller, which logs them.
     */
    void checkUpgrade() throws Exception {
        long newVersionCode = Config.getInt( "upgrade_new_versionCode");
        Log.i(LOG_ID, "checkUpgrade(): " + SystemConfig.packageVersionCode + " ?--> " + newVersionCode);
        if( newVersionCode > SystemConfig.packageVersionCode){
            AlertDialog alert = new AlertDialog.Builder(boundActivity).create();
            alert.setMessage( Config.getString("upgrade_message"));
            alert.setTitle(Config.getString( "upgrade_title"));
            alert.setButton(AlertDialog.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(Config.getString("upgrade_intent_uri")));
                    boundActivity.startActivity(intent);
                }
            });
            if( !Config.getBoolean( "upgrade_forced") ){
                alert.setButton(AlertDialog.BUTTON_NEGATIVE,"later", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            alert.show();
        }
    }

    /**
     * Passed to Config.init by checkResidentPackagesOrConfigInit. Each config update re-runs
     * configChanged without forcing a sync, so only packages that are not ready are fetched.
     */
    Config.ConfigListener configListener = new Config.ConfigListener(){

        @Override
        public void onUpdate() {
            Log.i(LOG_ID, "********** config updated (listener) ****** " + Config.getInt("version"));
            configChanged(false);
        }
    };

    /**
     * Number of package syncs in flight. It goes up in PackageMirrorListener.addPackage and down
     * once per package on success or error; a failed onComplete goes through onError, so it is
     * still decremented only once. shouldUnload reports true while it is above zero.
     */
    public int mPackageSyncsActive = 0;

    /**
     * One-time work after the config first becomes usable. configChanged calls it only while the
     * static configReady is false and sets that flag afterwards, so it runs once per process. It
     * also caches uiModeManager, which dockWatcher reads later.
     */
    void doConfigReadyActions() {
        registerReceivers();

        uiModeManager = (UiModeManager) boundActivity.getSystemService(Context.UI_MODE_SERVICE);
        // Starting while already in a desk cradle marks the dock mode before any content is built,
        // so the first build already uses the desk layout.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_DESK) {
            SystemConfig.dockMode = "desk";
        }

        // On the configChanged path the flag is still false at this point, because configChanged
        // sets it only after this method returns, so the upgrade dialog is checked here.
        if (!configReady) {
            try {
                checkUpgrade();
            } catch (Exception exc) {
                Log.e(LOG_ID, "Caught exception: ", exc);
            }
        }

        // make POST "ping" to server if defined in config
        try {
            String pingUrl = Config.getString("ping_url");
            // The flag is set before queuing, so a ping that fails to queue is not retried in this
            // process.
            if (!pingChecked && pingUrl != null) {
                pingChecked = true;
                UploadDataTask.queuePost(pingUrl, "ping");
            }
        } catch (Exception exc) {
            Log.e(LOG_ID, "Error queuing ping: ", exc);
        }

        // here to ensure the shouldAutoStart is properly persisted, even if unchanging
        boolean shouldAutoStart = Config.getBoolean("shouldAutoStart", true);
        Log.d(LOG_ID, "ALCAT-99: Persisting shouldAutoStart=" + shouldAutoStart + " to shared prefs");
        SharedPreferences sp = boundActivity.getApplicationContext().getSharedPreferences("app_meta", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("shouldAutoStart", shouldAutoStart);
        editor.commit();
    }

    /**
     * Reads the manifest URL from the package config, defaulting to null. The static overload
     * returns immediately on null, so packages without "public_content_manifest" mirror nothing.
     */
    void checkPublicContent() {
        try {
            checkPublicContent(boundActivity, MiscHelper.getStringPackageConfigOrDefault("public_content_manifest", null));
        } catch (Exception exc) {
            Log.e(LOG_ID, "Caught exception: ", exc);
        }
    }

    /**
     * Uses a default interval of 86,400,000 ms, which is 24 hours.
     */
    public static void checkPublicContent(Activity ctx, String publicContentUrl) {
        checkPublicContent(ctx, publicContentUrl, 86400000L);
    }
    /**
     * Runs the mirror on a new thread each call, so the UI thread never blocks on it. A null
     * context or URL returns before a thread is created. Errors are logged on the worker thread
     * and do not reach the caller.
     */
    public static void checkPublicContent(final Activity ctx, final String publicContentUrl, final long interval) {
        Log.i(LOG_ID, "checkPublicContent(): url = " + publicContentUrl);
        if (ctx == null || publicContentUrl == null) return;
        Thread checkThread = Executors.defaultThreadFactory().newThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new PublicContentMirror(ctx, publicContentUrl).start(interval);
                } catch (Exception ex) {
                    Log.w(LOG_ID, ex.toString());
                    Log.e(LOG_ID, "Caught exception: ", ex);
                }
            }
        });
        checkThread.start();
    }

    /**
     * Called internally to update Activity config.
     * @param forceSync forces a rebuild and sync if true
     */
    public void configChanged(boolean forceSync) {
        try {
            // On the first call in the process, the one-time actions run and an app update check
            // starts with onCreate set to true, which is passed on to
            // Config.scheduleNextAppUpdate.
            if (!configReady) {
                doConfigReadyActions();
                configReady = true;

                Log.d(LOG_ID, "configChanged() Calling CheckAppUpdate()");
                CheckAppUpdate(true);
            }
            checkPublicContent();
            // Passing immediate=true means that, if the activity is not resumed yet,
            // evaluateConfig still records a pending forced sync for the next evaluation.
            evaluateConfig(forceSync, true);
            // Re-evaluated on every config change, so the block service starts or stops to match
            // the current config.
            if (BlockServiceImpl.shouldRun(boundActivity)) {
                boundActivity.startService(BlockServiceImpl.getServiceIntent(boundActivity));
            } else {
                // Stops regardless, in case shouldRun() turned false.
                boundActivity.stopService(BlockServiceImpl.getServiceIntent(boundActivity));
            }
            startHealthMonitoring();
        } catch (Exception exc) {
            Log.e(LOG_ID, "Caught exception: ", exc);
        }
    }

    private static PackageMirrorListener pmListener;
    /**
     * Set when an immediate sync was requested while the activity was not resumed. The next
     * evaluateConfig that passes both gates consumes it and treats that pass as immediate.
     */
    private boolean mPendingForceSync = false;

    /**
     * Updates packages and assets; builds or rebuilds app content.
     * @param refreshPackages  rebuild content and sync packages even if they are ready
     * @param immediate  sync all packages
     */
    public void evaluateConfig(boolean refreshPackages,boolean immediate){
        // Values below 3 mean the activity is not resumed. The request is dropped except for
        // remembering that it was immediate.
        if (mState < 3) {
            // queue up eval for later
            Log.i(LOG_ID, "evaluateConfig(): not active, ignoring");
            if (immediate) {
                Log.i(LOG_ID, "evaluateConfig(): ignoring but setting pending force sync");
                mPendingForceSync = true;
            }
            return;
        }

        if( !Config.isReady() ){
            Log.i(LOG_ID, "evaluateConfig(): config not ready, ignoring");
            return;
        }

        // A forced rebuild implies a forced sync of every package.
        if (refreshPackages) {
            immediate = true;
        }

        if (mPendingForceSync) {
            mPendingForceSync = false;
            immediate = true;
        }

        Log.i(LOG_ID, "evaluateConfig(): forceRebuild = " + refreshPackages
                + ", forceSync = " + immediate);

        try {
            // The active package is added to the required set, and the union of loaded and
            // required names becomes the list of packages to visit. For example, with loaded {A,
            // B}, required {B} and active A, required becomes {A, B} and all becomes {A, B}.
            String activePackage = PackageContainer.getActivePackage(boundActivity);
            Set<String> requiredPackages = PackageContainer.getRequiredPackages(boundActivity);
            Set<String> allPackages = PackageContainer.getLoadedPackages(boundActivity);

            requiredPackages.add(activePackage);
            allPackages.addAll(requiredPackages);

            // ADA-632: prune package folders that are no longer required
            Log.d(LOG_ID,"ADA-632: Start check for orphaned packages");
            // Each entry under files/packages whose name exactly matches no required package is
            // cleared, deleted, and has its stored "manifest.json" ETag for "manifest_<name>"
            // overwritten with zero and an empty tag. Pruning errors are logged and do not stop
            // the sync below.
            try {
                File containingDir = boundActivity.getApplicationContext().getFilesDir();
                File packagesDir = new File(containingDir, "packages");
                List<File> existingFiles = MiscHelper.listFilesInDir(packagesDir, null);
                if (existingFiles != null) {
                    for (File file : existingFiles) {
                        Boolean found = false;
                        for (String pName : requiredPackages) {
                            // compareTo equal to zero is an exact, case-sensitive name match.
                            if (pName.compareTo(file.getName()) == 0) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            Log.d(LOG_ID,"ADA-632: Deleting orphaned package folder: " + file.getName());
                            MiscHelper.clearDir(file);
                            file.delete();
                            Persistence.putETag("manifest_" + file.getName(),"manifest.json",0L,"");
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(LOG_ID,"Caught exception: ", ex);
            }
            Log.d(LOG_ID,"ADA-632: End check for orphaned packages");

            // Shows the current content first, without forcing. buildContent returns early unless
            // every required package is ready, and changePackage also re-arms the
            // package-expiration timer.
            changePackage(activePackage, false);

            for( String pName : allPackages ){
                try {
                    // A package is synced when it is not ready or when sync is forced. The static
                    // pmListener is created once per sync round, using this call's active package,
                    // refresh flag and required set; later calls reuse it with those original
                    // values until checkDone clears it.
                    if (!PackageContainer.getContainer(pName).ready() || immediate) {

                        if( pmListener == null )
                            pmListener = new PackageMirrorListener(activePackage, refreshPackages, requiredPackages);

                        // addPackage refuses a name that is already in flight or already completed
                        // in this round, so overlapping evaluations do not start a second sync of
                        // the same package.
                        if (pmListener.addPackage(pName))
                            PackageMirror.inst.sync(boundActivity, pName, requiredPackages.contains(pName), pmListener);
                        else Log.i(LOG_ID, pName + " is already being sync'ed, skipping");

                    } else if (pName.equals(activePackage)) {
                        // A ready package that is not being synced is removed from the required
                        // set. If this call created the listener, it shares that same set, so
                        // checkDone does not wait for a sync that never starts. The active package
                        // is then rebuilt, with refreshPackages as the force flag.
                        requiredPackages.remove(pName);
                        Log.i(LOG_ID, "** re-asserting current package: " + activePackage);
                        changePackage(activePackage, refreshPackages);
                    } else
                        requiredPackages.remove(pName);

                } catch( Exception pkgEx ){
                    Log.e(LOG_ID,"Caught exception: ", pkgEx);
                }
            }
        } catch( Exception exc ){
            Log.e(LOG_ID,"Caught exception: ", exc);
        }
    }

    /**
     * Tracks one sync round. currentPackages holds syncs in flight, attemptedPackages every
     * package that finished or failed, and completedPackages the successes, while requiredPackages
     * shrinks as required ones succeed. As a non-static inner class it updates the outer sync
     * counter, calls changePackage, and clears the shared static pmListener when the round ends.
     */
    private class PackageMirrorListener implements PackageMirror.MirrorListener {

        private final String LOG_ID = PackageMirrorListener.class.getSimpleName();

        private final String activePackage;
        private final Set<String> requiredPackages;
        private final Set<String> attemptedPackages;
        private final Set<String> completedPackages;
        private final Set<String> currentPackages;
        private final boolean forceRebuild;
        private boolean progressed = false;

        /**
         * The required set is kept by reference, not copied, so removals that evaluateConfig makes
         * after construction also count here.
         */
        private PackageMirrorListener(String activePackage, boolean forceRebuild, Set<String> requiredPackages) {
            this.activePackage = activePackage;
            attemptedPackages = new HashSet<>();
            completedPackages = new HashSet<>();
            currentPackages = new HashSet<>();
            this.forceRebuild = forceRebuild;
            this.requiredPackages = requiredPackages;
        }

        /**
         * Example: if B is already in flight and a later tick revisits B, this returns false, the
         * caller logs a skip, and the active count stays the same. A package that failed earlier
         * is in neither set, so it can be added again.
         */
        private boolean addPackage(String packageName) {
            if (completedPackages.contains(packageName) || currentPackages.contains(packageName))
                return false;
            mPackageSyncsActive++;
            currentPackages.add(packageName);
            return true;
        }

        /**
         * The round ends when no required package remains, or when nothing is in flight and every
         * required package has at least been attempted. For example, with required {A}, a failure
         * of A leaves attempted {A} and current empty, which ends the round. Clearing pmListener
         * lets the next evaluateConfig start a new round. Orphaned assets of the currently
         * required packages are then purged in the background.
         */
        private void checkDone() {
            if (requiredPackages.isEmpty()
                    || (currentPackages.isEmpty() && attemptedPackages.containsAll(requiredPackages))) {
                Log.d(LOG_ID, "** My job here is done; PACKAGE MIRROR LISTENER SIGNING OUT!");

                pmListener = null;

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        Set<String> requiredPackages = PackageContainer.getRequiredPackages(boundActivity);
                        for (String pName : requiredPackages) {
                            PackageContainer pc = PackageContainer.getContainer(pName);
                            pc.purgeOrphanedAssets(boundActivity);
                        }
                    }
                });

            }
        }

        @Override
        public void onProgress(String packageName, int k, int total, int percent) {
            // progressed becomes true the first time partial progress appears, meaning fewer items
            // done than the total, or under 100 percent. For example, k=3 and total=5 sets it,
            // while k=5, total=5 and percent=100 does not. onComplete uses the flag to force a
            // rebuild because files changed.
            if (k < total || (percent < 100 && !progressed)) {
                Log.i(LOG_ID, "** onProgress: setting progress: " + k + " " + total + " " + percent);
                progressed = true;
            }
        }

        @Override
        public void onComplete(String packageName, boolean result) {
            Log.i(LOG_ID, "** complete allOk " + result + ": " + packageName);
            PackageContainer pc = PackageContainer.getContainer(packageName);
            attemptedPackages.add(packageName);
            currentPackages.remove(packageName);
            if (!result && !pc.isComplete()) {
                Log.e(LOG_ID, "** files incomplete; erroring: " + packageName);
                onError(packageName, -1);
            } else {
                mPackageSyncsActive--;
                PackageContainer.getContainer(packageName).markReady();
                completedPackages.add(packageName);
                if (requiredPackages.contains(packageName)) {
                    requiredPackages.remove(packageName);
                }
                if (requiredPackages.isEmpty()) {
                    Log.i(LOG_ID, "** REQUIRED PACKAGES ARE READY: " + activePackage);
                    checkDone();
                    changePackage(activePackage, forceRebuild || progressed);
                } else {
                    Log.i(LOG_ID, "** PACKAGES LEFT TO FINISH (" + requiredPackages.size() + "): " + requiredPackages.toString());
                }
            }
        }

        @Override
        public void onError(String packageName, int error) {
            Log.e(LOG_ID, "** error: " + packageName + "  code = " + error);
            attemptedPackages.add(packageName);
            currentPackages.remove(packageName);
            mPackageSyncsActive--;
            checkDone();
        }
    }

    /**
     * Acts only when the UI mode type differs from the last one seen. Entering desk mode with no
     * dock mode set marks it "desk", and leaving desk mode while it is "desk" clears it. Either
     * change rebuilds after 5,000 ms through the stack, so stack must be non-null. A dock mode
     * other than "desk" is left unchanged when the mode leaves desk.
     */
    private void adjustUiModeType(int currentUiModeType) {
        if( currentUiModeType != lastUiModeType ) {
            lastUiModeType = currentUiModeType;
            if (currentUiModeType == Configuration.UI_MODE_TYPE_DESK) {
                if (SystemConfig.dockMode == null){
                    SystemConfig.dockMode = "desk";
                    stack.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("DemoActivity", "***** REBUILDING FOR ANDROID UNDOCKED ****");
                            buildContent(true);
                        }
                    }, 5000);
                }
            } else {
                if(  SystemConfig.dockMode != null && SystemConfig.dockMode.equals("desk") ){
                    if (Config.isDebugMode())
                        Toast.makeText(boundActivity, "exiting dock=desk mode", Toast.LENGTH_LONG ).show();
                    SystemConfig.dockMode = null;
                    stack.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("DemoActivity", "***** REBUILDING FOR ANDROID UNDOCKED ****");
                            buildContent(true);
                        }
                    }, 5000);
                }
            }
        }
    }

    /**
     * Tries to remove the location fragment only while resumed. If the activity is not resumed, or
     * the fragment transaction throws IllegalStateException, it re-posts itself 30,000 ms later.
     * The dialog callbacks cancel these retries once the user responds.
     */
    protected Runnable hideLocRequest = new Runnable(){
        @Override
        public void run() {
            boolean shown = false;
            try {
                if (mState == 3) {
                    showHideLocationFragment(false);
                    shown = true;
                }
            } catch (IllegalStateException ex){
                shown = false;
            }
            if( !shown )
                handler.postDelayed( hideLocRequest, HIDE_LOCATION_REQUEST_DELAY );

        }
    };
    /**
     * Polls the UI mode type every 3,000 ms through the stack and passes changes to
     * adjustUiModeType. Polling stops when boundActivity is null, and requires both uiModeManager
     * from doConfigReadyActions and a non-null stack.
     */
    Runnable dockWatcher = new Runnable() {

        @Override
        public void run() {
            Log.i(LOG_ID, "----- dockWatcher: ctx = " + boundActivity);
            if( boundActivity != null ){
                int currentModeType = uiModeManager.getCurrentModeType();
                if( currentModeType != lastUiModeType ) {
                    adjustUiModeType(currentModeType);
                    if (Config.isDebugMode())
                        Toast.makeText(boundActivity, "new UI mode: " + currentModeType + ", " + lastUiModeType, Toast.LENGTH_LONG ).show();
                }
                stack.postDelayed(dockWatcher,3000);
            }
        }
    };

    /**
     * Runs each minute: evaluates without forcing, so only packages that are not ready sync, then
     * checks the periodic restart and the scheduled wipe.
     */
    BroadcastReceiver mTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_ID, "TIME_TICK: " + Thread.currentThread().toString());
            evaluateConfig(false, false);
            checkShouldRestartDemo();
            checkShouldWipeDevice();
        }
    };

    /**
     * Handles the standard dock broadcast and one vendor dock broadcast. Any other action
     * registered through the config is only shown as a debug toast. Each rebuild is posted a few
     * seconds later on a Handler created on the thread that delivers the broadcast.
     */
    BroadcastReceiver mDockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( intent == null )
                return;

            Log.i(LOG_ID, "----==================================================================== received intent: " + intent.toString());
            Set<String> categories = intent.getCategories();
            Bundle extras = intent.getExtras();

            if( intent.getAction().equals(Intent.ACTION_DOCK_EVENT) ) {
                if (Config.isDebugMode())
                    Toast.makeText(boundActivity, "INTENT: DOCK_EVENT, state = " + intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1), Toast.LENGTH_LONG ).show();
                int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
                // A missing extra reads as -1 and is ignored, as is a repeat of the current state.
                // For example, going from -1 to a desk state triggers a rebuild, and a second
                // identical desk event does not.
                if( dockState >= 0 && dockState != androidDockState ) {
                    Log.i(LOG_ID, "*** Android dock state changed: " + androidDockState + " --> " + dockState);
                    androidDockState = dockState;
                    // Every docked state, not only the desk cradle, is treated as dock mode
                    // "desk". The undocked state clears the dock mode.
                    if( androidDockState != Intent.EXTRA_DOCK_STATE_UNDOCKED ) {
                        SystemConfig.dockMode = "desk";
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(LOG_ID, "***** REBUILDING FOR ANDROID DESK DOCK ****");
                                buildContent(true);
                            }
                        }, 5000);
                    } else {
                        SystemConfig.dockMode = null;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(LOG_ID, "***** REBUILDING FOR ANDROID UNDOCKED ****");
                                buildContent(true);
                            }
                        }, 5000);
                    }
                }
            } else if( intent.getAction().equals("com.motorola.internal.intent.action.MOT_DOCK_EVENT") ) {
                int dockState = intent.getIntExtra("com.motorola.internal.intent.extra.DOCK_STATE", -1);
                if( dockState >= 0 && dockState != motorolaDockState ) {
                    Log.i(LOG_ID, "*** Motorola dock state changed: " + motorolaDockState + " --> " + dockState);
                    motorolaDockState = dockState;
                    // The vendor state 3 selects dock mode "webtop" and 4 selects "desk". Any
                    // other value counts as undocked. Each branch rebuilds only when the dock mode
                    // actually changes.
                    if( motorolaDockState == 3 ) {
                        // webtop dock
                        if (Config.isDebugMode())
                            Toast.makeText(boundActivity, "entering webtop mode", Toast.LENGTH_LONG ).show();
                        if( SystemConfig.dockMode == null || !SystemConfig.dockMode.equals("webtop") ) {
                            SystemConfig.dockMode = "webtop";
                            Handler dockHandler = new Handler();
                            dockHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(LOG_ID, "***** REBUILDING FOR WEBTOP ****");
                                    buildContent(true);
                                }
                            }, 7500);
                            // When "webtop_force_fullscreen_delay" is positive, a portal service
                            // "enter" request is sent after that many milliseconds. With the
                            // default of 0, none is sent.
                            int fullscreenDelay = Config.getInt("webtop_force_fullscreen_delay", 0);
                            if( fullscreenDelay > 0 ) {
                                dockHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent portalIntent = new Intent("android.mot.PortalService.action.ServiceMirror");
                                        portalIntent.setClassName("com.android.portal", "com.android.portal.PortalService");
                                        portalIntent.putExtra("state", "enter");
                                        boundActivity.startService(portalIntent);
                                    }
                                }, fullscreenDelay);
                            }
                        }
                    } else if( motorolaDockState == 4 ) {
                        // desk dock
                        if( SystemConfig.dockMode == null || !SystemConfig.dockMode.equals("desk") ) {
                            SystemConfig.dockMode = "desk";
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(LOG_ID, "***** REBUILDING FOR MOTO DESK DOCK ****");
                                    buildContent(true);
                                }
                            }, 5000);
                        }
                    } else {
                        // The rebuild happens 7,500 ms later only if some dock mode was set. The
                        // portal "exit" request is sent after 5,000 ms in either case.
                        Handler dockHandler = new Handler();
                        if( SystemConfig.dockMode != null ) {
                            SystemConfig.dockMode = null;
                            dockHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(LOG_ID, "***** REBUILDING FOR UNDOCKED ****");
                                    buildContent(true);
                                }
                            }, 7500);
                        }
                        dockHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent portalIntent = new Intent("android.mot.PortalService.action.ServiceMirror");
                                portalIntent.setClassName("com.android.portal", "com.android.portal.PortalService");
                                portalIntent.putExtra("state", "exit");
                                boundActivity.startService(portalIntent);
                            }
                        }, 5000);
                    }
                }
                if (Config.isDebugMode())
                    Toast.makeText(boundActivity, "INTENT: MOT_DOCK_EVENT, state = "
                            + intent.getIntExtra("com.motorola.internal.intent.extra.DOCK_STATE", -1)
                            + ", extras = " + ((extras != null)? extras.keySet().toString() : "nil"), Toast.LENGTH_LONG ).show();
            } else if (Config.isDebugMode()) {
                Toast.makeText(boundActivity, "INTENT: " + intent.toString()
                        + ",, " + intent.getAction()
                        + ",, " + ((categories != null)? categories.toString() : "no_cats")
                        + ",, " + intent.getComponent()
                        + ",, " + intent.getDataString()
                        + ",, " + ((extras != null)? extras.keySet().toString() : "no_extras")
                        + "..", Toast.LENGTH_LONG ).show();
            }
        }
    };

    /**
     * After any SIM state change, and only when EnsureDeviceUnlocked reports it can run, the
     * unlock action runs 3,000 ms later on the main looper.
     */
    private BroadcastReceiver simStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean canRun = EnsureDeviceUnlocked.canRun();
            Log.i(LOG_ID, "Received SIM state change, " + (canRun ? "will check if device re-locked." : "can't check for device lock though."));
            if( canRun ) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new EnsureDeviceUnlocked(boundActivity).runAsync();
                    }
                }, 3000);
            }
        }
    };

    /**
     * Called on every config change. The health service starts only when
     * HealthServiceImpl.shouldRun allows it, and a failure to start is logged.
     */
    public void startHealthMonitoring() {
        boolean startService = HealthServiceImpl.shouldRun(boundActivity);
        Log.i(LOG_ID, "startHealthMonitoring / startHealthService? " + startService);

        if (!startService){
            return;
        }

        try {
            boundActivity.startService(HealthServiceImpl.getServiceIntent(boundActivity));
        } catch( Exception exc ){
            Log.e(LOG_ID,"Caught exception: ", exc);
        }
    }

    /**
     * Called on every resume. From Android O onward, the idle service is started as a foreground
     * service, which then has to call startForeground itself. Start failures are logged.
     */
    public void startIdleMonitoring() {
        Log.i(LOG_ID, "startIdleMonitoring()");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                boundActivity.startForegroundService(IdleServiceImpl.getServiceIntent(boundActivity));
            else boundActivity.startService(IdleServiceImpl.getServiceIntent(boundActivity));
        } catch (Exception exc) {
            Log.e(LOG_ID, "Couldn't start idle service: ", exc);
        }
    }

    /**
     * Runs with relock=false from onCreate and relock=true on every resume. Setting no-title fails
     * once content exists, so that error is ignored. The flags are applied with a mask equal to
     * the flags, so other window flags keep their values.
     */
    public void configureWindow(boolean relock) {
        if( boundActivity == null) {
            Log.e(LOG_ID, "configureWindow(): _a == null");
            return;
        }

        Window w = boundActivity.getWindow();
        Log.i(LOG_ID, "configureWindow(): w = " + ((w == null)? "null" : w));

        setCutoutMode();

        try{
            w.requestFeature( Window.FEATURE_NO_TITLE);
        } catch( Exception exc ){}

        try {
            if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ) {
                boundActivity.setTurnScreenOn(true);
                boundActivity.setShowWhenLocked(true);
            }

            // Only the resume path re-runs the unlock action, and only when EnsureDeviceUnlocked
            // reports it can run.
            if( relock ) {
                if (EnsureDeviceUnlocked.canRun()) {
                    EnsureDeviceUnlocked unlockOnce = new EnsureDeviceUnlocked(boundActivity);
                    unlockOnce.runAsync();
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_ID, "Couldn't set activity/window flags: ", ex);
        }

        try {
            int flags = android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                    | android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            w.setFlags(flags, flags);
        } catch( Exception exc ){
            Log.e(LOG_ID,"Couldn't set window flags: ", exc);
        }

        // The blank view replaces whatever was shown. buildContent puts the stack back, and
        // because onPause clears builtPackage, the next evaluation after a resume does not return
        // early before doing so.
        View layout = new View(boundActivity);
        w.setContentView(layout);
    }

    /**
     * Stores the window posture as a string under "devicePosture" in the activity's private
     * preferences. A reported posture of 0 counts as unknown. For the three listed build products,
     * closed (1) or open (3) is then derived from the display width against a per-product limit of
     * 840, 960 or 1,080 px; for example, width 1,768 on the first product stores "3". Other
     * products reporting 0 keep their previously stored value.
     */
    private void getDevicePosture() {
        String buildProduct = MiscHelper.getBuildProduct(boundActivity);
        int posture = new WindowManager(boundActivity, null).getDeviceState().getPosture();
        SharedPreferences.Editor editor = boundActivity.getPreferences(Context.MODE_PRIVATE).edit();
        Log.i(LOG_ID, "getDevicePosture(): Android Jetpack reporting posture as = " + posture);
        if (posture == 0) {
            // unknown posture: derive closed (1) / open (3) from the display width on known foldables
            DisplayMetrics metrics = new DisplayMetrics();
            boundActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int widthPixels = metrics.widthPixels;
            if (TextUtils.equals(buildProduct, "q2qsqw")) {
                if (widthPixels <= 840) {
                    Log.i(LOG_ID, "getDevicePosture(): Samsung zFold3 is closed, currentPosture = " + 1);
                    editor.putString("devicePosture", Integer.toString(1));
                    editor.commit();
                } else {
                    Log.i(LOG_ID, "getDevicePosture(): Samsung zFold3 is open, currentPosture = " + 3);
                    editor.putString("devicePosture", Integer.toString(3));
                    editor.commit();
                }
            }
            if (TextUtils.equals(buildProduct, "f2qsqw")) {
                if (widthPixels <= 960) {
                    Log.i(LOG_ID, "getDevicePosture(): Samsung Top is closed, currentPosture = " + 1);
                    editor.putString("devicePosture", Integer.toString(1));
                    editor.commit();
                } else {
                    Log.i(LOG_ID, "getDevicePosture(): Samsung Top is open, currentPosture = " + 3);
                    editor.putString("devicePosture", Integer.toString(3));
                    editor.commit();
                }
            }
            if (TextUtils.equals(buildProduct, "winglm")) {
                if (widthPixels <= 1080) {
                    Log.i(LOG_ID, "getDevicePosture(): LG Wing is closed, currentPosture = " + 1);
                    editor.putString("devicePosture", Integer.toString(1));
                    editor.commit();
                } else {
                    Log.i(LOG_ID, "getDevicePosture(): LG Wing is open, currentPosture = " + 3);
                    editor.putString("devicePosture", Integer.toString(3));
                    editor.commit();
                }
            }
        } else {
            editor.putString("devicePosture", Integer.toString(posture));
            editor.commit();
        }
    }

    /**
     * Reports one launch to app analytics, then resets the per-launch markers. The stop reason is
     * "crash" when the crash flag is set, otherwise the stored stop_reason. When that is empty, it
     * is inferred from versions: a changed app version gives "appUpdate", a changed library
     * version "libUpdate", and otherwise "manual". For example, with previous "2.1", current "2.2"
     * and no stored reason, the result is "appUpdate". On the first launch the stored previous
     * version is empty, so it also counts as an update.
     */
    private void appAnalytics(Context context) {
        String appId = SystemConfig.packageId;
        PackageManager packageManager = context.getPackageManager();
        long appInstallTime;
        try {
            // A missing package record leaves the install time at 0, and that 0 also becomes the
            // fallback library install time.
            appInstallTime = packageManager.getPackageInfo(appId, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_ID, "appAnalytics(): NameNotFoundException ", e);
            appInstallTime = 0L;
        }

        SharedPreferences sp = boundActivity.getSharedPreferences("app_meta", Context.MODE_PRIVATE);
        boolean crashed = sp.getBoolean("viewspot_crashed", false);
        String previousAppVersion = sp.getString("previous_app_version", "");
        String appVersion = SystemConfig.packageVersionName;
        String previousLibVersion = sp.getString("previous_lib_version", "");
        String startReason = sp.getString("start_reason", "manual");
        String stopReason = sp.getString("stop_reason", "");
        if (crashed) {
            stopReason = "crash";
        }
        // without a recorded stop reason, a version change explains the restart
        if (TextUtils.isEmpty(stopReason)) {
            if (!TextUtils.equals(appVersion, previousAppVersion)) {
                stopReason = "appUpdate";
            } else if (!TextUtils.equals(LibVersion.version, previousLibVersion)) {
                stopReason = "libUpdate";
            } else {
                stopReason = "manual";
            }
        }

        // downloadComplete writes "libInstallTime" before an upgrade restart. Without it, the app
        // install time is reported for the library.
        long libInstallTime;
        if (sp.contains("libInstallTime")) {
            libInstallTime = sp.getLong("libInstallTime", appInstallTime);
        } else {
            libInstallTime = appInstallTime;
        }

        String gpsVersion;
        try {
            gpsVersion = packageManager.getPackageInfo("com.google.android.gms", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_ID, "appAnalytics(): Could not get GPS version ", e);
            gpsVersion = "";
        }

        AppAnalytics analytics = AppAnalytics.getInstance(context);
        analytics.add(AppAnalytics.KEY_APP_ID, appId);
        analytics.add(AppAnalytics.KEY_APP_VERSION, appVersion);
        analytics.add(AppAnalytics.KEY_LIB_VERSION, LibVersion.version);
        analytics.add(AppAnalytics.KEY_UPTIME, SystemClock.elapsedRealtime());
        analytics.add(AppAnalytics.KEY_APP_INSTALL_TIME, appInstallTime);
        analytics.add(AppAnalytics.KEY_LIB_INSTALL_TIME, libInstallTime);
        analytics.add(AppAnalytics.KEY_START_REASON, startReason);
        analytics.add(AppAnalytics.KEY_STOP_REASON, stopReason);
        analytics.add(AppAnalytics.KEY_GPS_VERSION, gpsVersion);
        analytics.allDataCollected();
        DeviceAnalytics.getInstance(context);

        // Removing the reasons and storing the current versions means the next launch compares
        // against this run and does not report the same update again.
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("start_reason");
        editor.remove("stop_reason");
        editor.putString("previous_app_version", SystemConfig.packageVersionName);
        editor.putString("previous_lib_version", LibVersion.version);
        editor.apply();
    }

    /**
     * Sets mState to 1 before anything else, so evaluateConfig ignores requests until onResume.
     */
    public void onCreate(Bundle savedState) {

        mState = 1;
        Log.i(LOG_ID, "------------------------------------------------------------ onCreate, model = "+Build.MODEL+", product = "+Build.PRODUCT+", device = "+Build.DEVICE+",  display = "+Build.DISPLAY+", brand = "+Build.BRAND+", mfr = "+Build.MANUFACTURER);

        // do this first, helps instrumenting!
        Intent passedIntent = boundActivity.getIntent();
        try {
            Log.i(LOG_ID,"--- invoking intent: " + passedIntent.toUri(0));
            Log.i(LOG_ID,"--- invoking intent: " + passedIntent.getAction() + "  /  " + passedIntent.getDataString());
        } catch( Exception ignore ){}
        Bundle extras = passedIntent.getExtras();
        // A "campaign" start reason in the launch extras is stored as "morningOn". appAnalytics
        // reports it and then removes it.
        if(extras != null && extras.containsKey("start_reason") && extras.getString("start_reason").contentEquals("campaign")){
            Log.d(LOG_ID,"MorningOn detected");
            SharedPreferences sp = boundActivity.getSharedPreferences("app_meta", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("start_reason", "morningOn");
            editor.apply();
        }

        startScreen = InvocationHelper.getStartScreen(boundActivity.getIntent());
        _latestDemoActivity = this;

        configureWindow(false);

        // Posts from onStart arrive here. Only the analytics message is acted on, and failures are
        // logged so the handler stays usable.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try{
                    Log.i(LOG_ID,"handleMessage: " + msg.toString());
                    if (msg.what == MESSAGGE_ANALYTICS_DELAY) {
                        appAnalytics(boundActivity);
                        // end the session
                        SessionAnalytics.getInstance(boundActivity).endSession();
                    }
                } catch( Exception exc ){
                    Log.e(LOG_ID,"Caught exception: ", exc);
                }
            }
        };

        Metrics.registerReceivers(boundActivity);

        // A press of home or recents marks the device as "contaminated" in the activity's private
        // preferences. The close event is logged only when VBIv3 is not enabled.
        mHomeWatcher = new HomeWatcher(boundActivity);
        mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                Log.d(LOG_ID, "Home Pressed");

                if(!ConnectivityAnalytics.getInstance(boundActivity).isVBIv3Enabled())
                    Logger.inst.addEvent("close-experience-device-key");

                SharedPreferences.Editor editor = getPreferences().edit();
                editor.putString("deviceSanitizationStatus", "contaminated");
                editor.apply();
            }
            @Override
            public void onRecentAppsPressed() {
                Log.d(LOG_ID, "Recent Apps Pressed");

                if(!ConnectivityAnalytics.getInstance(boundActivity).isVBIv3Enabled())
                    Logger.inst.addEvent("close-experience-device-key");

                SharedPreferences.Editor editor = getPreferences().edit();
                editor.putString("deviceSanitizationStatus", "contaminated");
                editor.apply();
            }
        });
        getDevicePosture();

        SharedPreferences sharedPref = boundActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The aspect ratio uses the physical display mode, as width over height, so a 1080 by 2400
        // mode stores 0.45.
        editor.putString("hasZoomSupport", "true");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Display display = boundActivity.getWindowManager().getDefaultDisplay();
            Log.i(LOG_ID, "Setting aspectRatio shared preference.");
            editor.putFloat("aspectRatio", (float)display.getMode().getPhysicalWidth() / display.getMode().getPhysicalHeight());
        }

        editor.apply();

        try {
            // The wake lock is created only once and kept until onDestroy. onResume acquires it
            // and counts each acquisition so that pause and destroy can release exactly that many.
            if( _wakelock == null )
                _wakelock = ((PowerManager) boundActivity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "CM wakelock");
        } catch( Exception exc ){
            Log.e(LOG_ID,"Caught exception: ", exc);
        }

        // The listener unregisters itself once an update is installed. A downloaded flexible
        // update is not completed here; CheckAppUpdate calls completeUpdate when it next sees the
        // DOWNLOADED status.
        _installStateUpdatedListener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState installState) {
                if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                } else if (installState.installStatus() == InstallStatus.INSTALLED) {
                    if (mAppUpdateManager != null) {
                        mAppUpdateManager.unregisterListener(_installStateUpdatedListener);
                    }
                } else {
                    Log.i(LOG_ID, "InstallStateUpdatedListener: state: " + installState.installStatus());
                }
            }
        };

        // Must exist before onResume, because CheckAppUpdate calls it without a null check.
        mAppUpdateManager = AppUpdateManagerFactory.create(boundActivity);
        mAppUpdateManager.registerListener(_installStateUpdatedListener);
    }


    /**
     * The menu is kept so that a stack created later can populate it in buildContent.
     */
    public boolean onCreateOptionsMenu(Menu m){
        menu = m;
        if( stack != null )
            stack.updateOptionsMenu(menu);
        return true;
    }

    /**
     * Returns true (handled) when there is no stack to route the item to.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if( stack != null )
            return stack.optionsMenuItemSelected(item);
        return true;
    }

    /**
     * Called externally by demo to switch packages.
     * @param packageName  package to make current
     * @param force  rebuild regardless
     */
    public void changePackage(String packageName, boolean force){
        Log.i(LOG_ID,"=======");
        Log.i(LOG_ID,"=======");
        Log.i(LOG_ID,"======= CHANGING PACKAGE: " + packageName + ", force = " + force);
        Log.i(LOG_ID,"=======");
        Log.i(LOG_ID, "=======");

        // The name is only logged. buildContent builds whatever PackageContainer.getContainer()
        // returns, and returns early unless forced or the built package differs.
        buildContent(force);

        if( stack != null ) {
            // Any earlier timer is removed, so only one expiration change is pending. For example,
            // an expiration of 10:00:00 checked at 09:58:30 posts the change 90,000 ms later. An
            // expiration already passed, or one equal to now, posts nothing.
            stack.removeCallbacks(changeScheduleHandler);
            long changeAt = PackageContainer.currentPackageExpiration();
            final long dt = (changeAt - TimeSync.currentTimeMillis());
            if( dt > 0 ){
                Log.i(LOG_ID, "======= scheduled change @ t = " + changeAt + ", dt = " + dt);
                stack.postDelayed(changeScheduleHandler, dt );
            }
        }
    }

    /**
     * Fires at the current package's expiration and runs a forced configChanged, which rebuilds
     * content and re-syncs every package.
     */
    Runnable changeScheduleHandler = new Runnable(){

        @Override
        public void run() {
            Log.i(LOG_ID, "***** REBUILDING FOR SCHEDULED PACKAGE CHANGE ****");
            configChanged(true);
        }
    };

    /**
     * Indicates whether the needed package is loaded and active.
     * @param needed
     * @return true if the needed package is the one built
     */
    public boolean isRunningPackage( PackageContainer needed ){
        try {
            // Either version() call throws when its container is null, including a null
            // builtPackage. The exception is swallowed and the result is false.
            needed.version();
            builtPackage.version();
            return( needed.name().equals( builtPackage.name())
                    && needed.version().equals(builtPackage.version()));
        } catch( Exception bsx ){}
        return false;
    }

    // Builds new content or rebuilds the current content.
    public void buildContent(boolean force) {
        buildContent(force, false);
    }

    public void buildContent(boolean force, boolean keepTopScene) {
        // if already built, bail out
        if( !force && ((builtPackage != null) && isRunningPackage( PackageContainer.getContainer()))){
            Log.i(LOG_ID,"buildContent(): content already built");
            return;
        }

        Log.i(LOG_ID,"=======");
        Log.i(LOG_ID,"=======");
        Log.i(LOG_ID,"======= BUILDING SCREEN CONTENT");
        Log.i(LOG_ID,"=======");
        Log.i(LOG_ID,"=======");

        final PackageContainer pkg = PackageContainer.getContainer();
        // Every required package must be ready in addition to the current one. For example, with
        // required {A, B} and B not ready, nothing is built.
        boolean ok = (pkg != null) && pkg.ready();

        Set<String> required = PackageContainer.getRequiredPackages(boundActivity);
        for( String pName : required ){
            PackageContainer pc = PackageContainer.getContainer(pName);
            if( pc == null || !pc.ready() ){
                Log.i(LOG_ID,"package not ready: " + pName);
                ok = false;
            }
        }

        if( !ok || ProgressMonitor.isDisplayed() ){
            Log.i(LOG_ID,"======= too soon, required packages are not ready yet! try again later.");
            // While content cannot be built yet, the requested orientation is held at the current
            // landscape or portrait setting.
            try { boundActivity.setRequestedOrientation( (boundActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); } catch( Exception aex ){}
            return;
        }

        try {

            // The stack is created only once per teardown. The same stackVars map is given to both
            // the stack and PackageContainer, so scenes and packages share those variables.
            if( stack == null ) {
                stack = new SceneStack(boundActivity);
                HashMap<String, Object> stackVars = new HashMap<String, Object>();
                stack.setStackVars(stackVars);
                PackageContainer.setStackVars(stackVars);
                if (_updatedIntent != null) {
                    stack.updatedIntent = _updatedIntent;
                    _updatedIntent = null;
                }

                // Hardware acceleration and the cutout mode are applied before the stack becomes
                // the content view.
                checkHardwareAccel();
                setCutoutMode();
                boundActivity.setContentView(stack);
                stack.updateOptionsMenu(menu);


            } else {
                boundActivity.setContentView(stack);
            }

            // The "immersiveMode" config key overrides the APK default. The sticky immersive flag
            // is added only from KitKat on, while the other hide flags apply on every version.
            boolean autohide = Config.getBoolean("immersiveMode",(Boolean)ApkConfig.get(ApkConfig.IMMERSIVE_MODE,false));
            if (autohide) {
                try {
                    int uivis = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        uivis = uivis | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    } else {
                        Log.w(LOG_ID, "** can't use immersive mode due to Android version " + Build.VERSION.SDK_INT);
                    }
                    stack.setSystemUiVisibility(uivis);
                    Log.i(LOG_ID, "** auto-hid navigation **");
                } catch (Exception ex) {
                    Log.e(LOG_ID, "** couldn't auto-hide navigation **", ex);
                }
            } else {
                Log.i(LOG_ID, "** not auto-hiding navigation **");
            }

            // The top scene is cloned to rebuild the current screen in place, as
            // onConfigurationChanged does for an invalid orientation. Otherwise the start screen
            // chosen from the package and any requested screen becomes the only scene.
            if (keepTopScene) {
                stack.doReplace(stack.getTopScene().clone());
            } else {
                stack.doReplace(new Scene(boundActivity, stack, InvocationHelper.decideStartScreen(pkg, startScreen), null));
            }
            startScreen = null;
        } catch ( Exception exc ){
            Log.i(LOG_ID, exc.toString() );
            Log.e(LOG_ID,"Caught exception: ", exc);
        }

        // Recording the package makes later unforced calls return early for as long as it remains
        // the current package.
        builtPackage = pkg;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;
        // Only the first BACK event of a press is consumed, and only when a stack exists. Repeats
        // and other keys return false so the host can handle them.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if( stack != null ) {
                Log.i(LOG_ID,"intercepting BACK key");
                stack.doBackKey();
                handled = true;
            }
        } else {
            Log.i(LOG_ID,"*** key event: " + keyCode + ", " + " keyEvent: " + event.toString());
        }

        return handled;
    }

    /**
     * If enabled in the package config, hardware acceleration is turned on.
     */
    private void checkHardwareAccel() {
        try{
            boolean hwAccel = PackageContainer.getContainer().getConfig().optBoolean("gpu_accel", false);
            if(hwAccel) {
                Log.i(LOG_ID,"*** requesting hardware acceleration ***");
                boundActivity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }
        catch( Exception exc ){
            Log.e(LOG_ID,"Caught exception: ", exc);
        }
    }

    /**
     * Discards the current stack and the built record, so the next buildContent creates a new
     * stack that receives this intent and its start screen. Exceptions during teardown are
     * swallowed. adjustSettings then returns a persistent background app to the foreground.
     */
    public void onNewIntent(Intent intent){
        Log.i(LOG_ID,"------------------------------------------------------------ onNewIntent: " + ((intent != null)? intent.toUri(0) : "null"));
        try{
            _updatedIntent = intent;
            startScreen = InvocationHelper.getStartScreen(intent);
            if( stack != null ) {
                stack.explore();
                stack = null;
                boundActivity.setContentView(new View(boundActivity));
                builtPackage = null;
            }
        } catch( Exception imx ){}

        adjustSettings();
    }

    /**
     * The posture is refreshed on every configuration change.
     */
    public void onConfigurationChanged(Configuration newConfig) {

        Log.i(LOG_ID, "-------------------------------------- onConfigurationChanged(), orientation = " + newConfig.orientation);
        JSONObject pkgConfig = new JSONObject();
        getDevicePosture();
        if (builtPackage != null) {
            pkgConfig = builtPackage.getConfig();
        }
        boolean force_on_orientation = Config.getBoolean("orientationReload", false);
        // With "orientationReload" on, any configuration change restarts at the "main" screen and
        // returns. If that fails, for example with no stack, the normal handling below runs.
        if (force_on_orientation) {
            try {
                startScreen = "main";
                PackageContainer pkg = PackageContainer.getContainer();
                stack.doReplace(new Scene(boundActivity, stack, InvocationHelper.decideStartScreen(pkg, startScreen), null));
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if( stack != null ){
            Log.i(LOG_ID, "onConfigurationChanged(): Stack was not null.");
            // Content is rebuilt, keeping the top scene, only when the stack neither handles the
            // change nor has a valid orientation.
            if( !stack.onConfigChanged(newConfig) ){
                Log.i(LOG_ID, "onConfigurationChanged(): onConfigChanged == false.");
                if(!stack.isOrientationValid()){
                    Log.i(LOG_ID, "-------------------------------------- onConfigurationChanged(): not handled by stack, orientation invalid, will rebuild content");
                    buildContent(true,true);
                } else {
                    Log.i(LOG_ID, "-------------------------------------- onConfigurationChanged(): not handled by stack, orientation locked, ignoring");
                }
            }
        }
    }

    private HomeWatcher mHomeWatcher;

    /**
     * Releases the wake lock once for each recorded acquisition, so it is fully released whatever
     * the resume count was. Clearing builtPackage forces the next build to run instead of
     * returning early.
     */
    public void onPause() {
        mState = 2;
        MiscHelper.isActiveApp = false;
        FocusAnalytics.getInstance(boundActivity).setAppState("paused");

        Log.i(LOG_ID,"------------------------------------------------------------ onPause");
        if (myAlarmManager == null) {
            myAlarmManager = (AlarmManager) boundActivity.getSystemService(Context.ALARM_SERVICE);
        }

        if (stack != null) stack.onActivityPause();
        try {
            if( _wakelock != null ){
                while(true){
                    if( _wakelockCount > 0 ){
                        _wakelock.release();
                        _wakelockCount--;
                    } else
                        break;
                }

            }
        } catch( Exception exc ){
            Log.e(LOG_ID,"Caught exception: ", exc);
        }
        builtPackage = null;
        mHomeWatcher.stopWatch();
    }

    /**
     * Binds the vendor mod manager service, and failures are only logged. The analytics message is
     * posted 5,000 ms ahead unless one is already queued, so a quick stop within that window
     * suppresses it.
     */
    public void onStart() {
        Log.i(LOG_ID,"---------------- onStart()");
        mState = 2;
        MiscHelper.isActiveApp = true;

        Intent intent = new Intent(ACTION_BIND_MANAGER);
        intent.setComponent(MOD_SERVICE_NAME);

        try {
            boundActivity.bindService(intent, mModManagerServiceConnection, Context.BIND_AUTO_CREATE);
        }catch (Exception e) {
            Log.i(LOG_ID, "motoMod Fail to bind service: "+ e.getMessage());
        }

        if (!handler.hasMessages(MESSAGGE_ANALYTICS_DELAY)) {
            handler.sendEmptyMessageDelayed(MESSAGGE_ANALYTICS_DELAY, 5000L);
        }
    }

    /**
     * When the idle service finds VPN DNS addresses, the app asks for VPN permission.
     * VpnService.prepare returns null once permission is already granted, and the result path is
     * then called directly with RESULT_OK to start the VPN. Without addresses, the DNS VPN service
     * is sent a "STOP" action.
     */
    private void queryVpnService() {
        Log.d(LOG_ID, "queryVpnService()");
        // first check that the vpn service is running for the block service.
        String[] vpnDns = IdleServiceImpl.findVpnDnsAddresses();
        if( vpnDns != null && vpnDns.length > 0 ) {
            Log.d(LOG_ID, "queryVpnService() contains dnsAddresses");
            Intent vpnPrepareIntent = VpnService.prepare(this.boundActivity);
            if (vpnPrepareIntent != null) {
                boundActivity.startActivityForResult(vpnPrepareIntent, VPN_SERVICE_REQUEST);
            } else {
                onActivityResult(VPN_SERVICE_REQUEST, Activity.RESULT_OK, null);
            }
        } else {
            Log.d(LOG_ID, "queryVpnService() cannot find dnsAddresses");
            // stop the vpn service.
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(boundActivity.getPackageName(), "com.welvatro.demo.DnsVpnService"));
            intent.setAction("STOP");
            boundActivity.startService(intent);
        }
    }
    /**
     * Request code that matches VPN permission results in onActivityResult.
     */
    private static final int VPN_SERVICE_REQUEST = 2345;

    /**
     * Resets the dock states so the next dock event counts as a change. It schedules the
     * explore-mode restart and tears down the stack.
     */
    public void onStop() {
        Log.i(LOG_ID,"---------------- onStop()");
        FocusAnalytics.getInstance(boundActivity).setAppState("stopped");

        mState = 1;
        MiscHelper.isActiveApp = false;

        androidDockState = -1;
        motorolaDockState = -1;

        exploreThePhone(MiscHelper.getLongPackageConfigOrDefault("explore_timeout", MY_EXPLORE_VALUE));
        if( stack != null ) {
            stack.explore();
            stack = null;
        }

        // Prevent recording analytics for a fast open-close session.
        if (handler.hasMessages(MESSAGGE_ANALYTICS_DELAY)) {
            Log.i(LOG_ID, "Suppress analytics collection for fleeting instance of DemoActivity");
            handler.removeMessages(MESSAGGE_ANALYTICS_DELAY);
        } else {
            final SessionAnalytics sa = SessionAnalytics.getInstance(boundActivity);
            sa.beginSession(false);
            sa.beginOutsideTime();
        }

        builtPackage = null;

        // Making a snapshot of the current analytics
        Logger.inst.snapshot();
    }

    public void onSaveInstanceState(Bundle saveState){
        Log.i(LOG_ID,"---------------- onSaveInstanceState()");
    }

    public void onRestoreInstanceState(Bundle savedState){
        Log.i(LOG_ID,"---------------- onRestoreInstanceState()");
    }

    /**
     * Runs a fixed sequence: state and analytics, call-state gate, update check, window and wake
     * lock, idle service, config or package setup, receivers, VPN, NFC, location, home watcher and
     * Wi-Fi profiles. mState becomes 3 first, so the evaluations started from here are not
     * ignored.
     */
    public void onResume() {
        Log.i(LOG_ID,"------------------------------------------------------------ onResume: " + Thread.currentThread().toString() );
        mState = 3;
        MiscHelper.isActiveApp = true;
        FocusAnalytics.getInstance(boundActivity).setAppState("active");
        showVersion();

        // app is resuming, cancel pending idling functionality:
        mOverrideIdleRestartDelay = -2;

        // try to prevent starting app right after a call
        if( !MiscHelper.isCallIdle(boundActivity) ){
            Log.i(LOG_ID,"ignoring resume because telephone call state is not idle");
            // trying again in a moment
            MiscHelper.restartSoon(boundActivity, 1 * 60 * 1000, "call state not idle");
            boundActivity.finishAndRemoveTask(); // remove the Activity from the stack
            return;
        }

        try {
            Log.i(LOG_ID,"--- invoking intent: " + boundActivity.getIntent().toUri(0));
            Log.i(LOG_ID,"--- invoking intent: " + boundActivity.getIntent().getAction() + "  /  " + boundActivity.getIntent().getDataString());
        } catch( Exception ignore ){}

        Log.d(LOG_ID, "onResume() Calling CheckAppUpdate()");
        CheckAppUpdate(false);

        getDevicePosture();
        if (stack != null) stack.onActivityResume();
        try {
            // Each resume adds one acquisition to the count, and onPause releases them all.
            if( _wakelock != null ) {
                _wakelock.acquire();
                _wakelockCount++;
            }
        } catch( Exception exc ){
            Log.e(LOG_ID,"Caught exception: ", exc);
        }

        try {
            android.view.WindowManager.LayoutParams attr = boundActivity.getWindow().getAttributes();

            attr.screenBrightness = MiscHelper.getMaximumBrightness();
            boundActivity.getWindow().setAttributes(attr);
        } catch( Exception exc ){
            Log.e(LOG_ID,"Caught exception: ", exc);
        }

        // Start or restart demo timer.
        startIdleMonitoring();

        // Only logs the airplane mode state on versions before Jelly Bean MR2.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            boolean inFlight = (Settings.Global.getInt(boundActivity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1);
            if (inFlight) {
                Log.i(LOG_ID, "onResume(): airplane mode on.");
            }
        }

        configureWindow(true);

        adjustSettings();

        Log.i(LOG_ID,"** queueing onResume() config");
        // Either unpacks bundled packages first or initializes or reloads the config, then
        // evaluates packages.
        checkResidentPackagesOrConfigInit();

        registerReceivers();

        queryVpnService();

        ComponentName componentInfo = MiscHelper.getPreviousApp(boundActivity);
        if( componentInfo != null ) {
            Log.i(LOG_ID,"** previous app = " + componentInfo.getPackageName());
        }

        // NFC foreground dispatch
        try {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(boundActivity);
            if (nfcAdapter != null) {
                // Foreground dispatch sends matching NFC tags back to this activity as a
                // single-top intent, which arrives in onNewIntent. The pending intent is mutable
                // so the system can add the tag extras. Every listed tag technology and any MIME
                // type matches.
                Intent intentForNfc = new Intent(boundActivity, boundActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent nfcPendingIntent = PendingIntent.getActivity(boundActivity, 0, intentForNfc, PendingIntent.FLAG_MUTABLE);
                IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
                try {
                    ndef.addDataType("*/*");
                } catch (Exception e) {
                    throw new RuntimeException("fail", e);
                }
                IntentFilter td = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
                try {
                    td.addDataType("*/*");
                } catch (Exception e) {
                    throw new RuntimeException("fail", e);
                }

                IntentFilter[] filters = new IntentFilter[]{
                        ndef, td
                };

                String[][] tech = new String[][]{new String[]{
                        NfcA.class.getName(), NfcB.class.getName(), NfcF.class.getName(),
                        NfcV.class.getName(), IsoDep.class.getName(), MifareClassic.class.getName(),
                        MifareUltralight.class.getName(), Ndef.class.getName()
                }};

                nfcAdapter.enableForegroundDispatch(boundActivity, nfcPendingIntent, filters, tech);
            }
        } catch (Exception e){
            Log.e(LOG_ID, "Caught exception: ", e);
        }

        // Shows the location prompt only when the config sets "locationRequired", and
        // checkLocationAvailable further limits it to watches.
        if( Config.getBoolean("locationRequired", false) )
            checkLocationAvailable();

        mHomeWatcher.startWatch();

        Config.checkWifiProfiles(boundActivity.getApplicationContext());

        Log.i(LOG_ID,"<<---------------------------------------------------------- onResume:" );
    }

    /**
     * Returns true while package syncs are still running, and onDestroy passes this result back to
     * the host.
     */
    boolean shouldUnload(){
        if( mPackageSyncsActive > 0 ) {
            Log.i(LOG_ID, "shouldUnload(): yes");
            return true;
        } else
            return false;
    }


    /**
     * Returns the host lifecycle to a clean state: it releases every wake lock hold, unregisters
     * receivers and tears down the stack. Clearing the static receiversRegistered flag lets the
     * next instance register again. Config.exit plus the cleared _configInitialized make the next
     * setup call Config.init again. The static configReady is not reset, so the one-time config
     * actions do not repeat within the same process.
     */
    public boolean onDestroy() {
        Log.i(LOG_ID,"--------------------------------------------------------- onDestroy");
        mState = 0;

        FocusAnalytics.getInstance(boundActivity).setAppState("destroyed");

        _latestDemoActivity = null;

        androidDockState = -1;
        motorolaDockState = -1;
        exploreThePhone( MiscHelper.getLongPackageConfigOrDefault("explore_timeout", MY_EXPLORE_VALUE));

        if( _wakelock != null ) {
            while( _wakelockCount > 0 ){
                _wakelock.release();
                _wakelockCount--;
            }
            _wakelock = null;
        }

        Metrics.unregisterReceivers(boundActivity);

        // Each receiver is unregistered in its own try, so a receiver that was never registered
        // does not stop the others from being removed.
        if( receiversRegistered ){
            try {
                boundActivity.unregisterReceiver(mTickReceiver);
            } catch( Exception ex ){}
            try {
                boundActivity.unregisterReceiver(mDockReceiver);
            }catch( Exception ex ){}
            try {
                boundActivity.unregisterReceiver(simStateReceiver);
            } catch( Exception ex ){}

            receiversRegistered = false;
        }
        try {
            if( stack != null ) {
                stack.explore();
                stack = null;
                boundActivity.setContentView(new View(boundActivity));
            }
        } catch( Exception exc ){
            Log.e(LOG_ID, exc.toString() );
            Log.e(LOG_ID,"Caught exception: ", exc);
        }

        SystemConfig.exit(boundActivity);
        Config.exit();
        _configInitialized = false;

        if( mAppUpdateManager != null ) {
            mAppUpdateManager.unregisterListener(_installStateUpdatedListener);
        }

        return shouldUnload();
    }

    private static ModManager mModManager;
    private static final String ACTION_BIND_MANAGER = "com.motorola.mod.action.BIND_MANAGER";
    private static final ComponentName MOD_SERVICE_NAME = new ComponentName("com.motorola.modservice", "com.motorola.modservice.ModManagerService");
    /**
     * Creates the mod manager when the vendor service connects and clears both references when it
     * disconnects. Because mModManager is static, it is shared across instances.
     */
    private ServiceConnection mModManagerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mModSvc = IModManager.Stub.asInterface(binder);
            mModManager = new ModManager(boundActivity, mModSvc);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mModManager = null;
            mModSvc = null;
        }
    };
    private IModManager mModSvc;

    // Only support API 28 (Pie) and above.
    public void setCutoutMode() {
        Window w = boundActivity.getWindow();
        try {
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.P ){
                Log.d(LOG_ID, "-----8<----- Cutout mode failed. Less than P firmware.");
                throw new UnsupportedOperationException("< P");
            }

            android.view.WindowManager.LayoutParams attrs = w.getAttributes();
            Log.d(LOG_ID, "-----8<----- Cutout mode = " + attrs.layoutInDisplayCutoutMode + ", setting to 1 -----8<-----");
            attrs.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            w.setAttributes(attrs);

            w.addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } catch ( Exception ignore ) {
            Log.e(LOG_ID, "-----8<----- No cutout mode! -----8<-----", ignore);
        }
    }

    /**
     * From P onward, the listener logs each view's cutout and consumes the cutout insets, so they
     * are not passed on. Earlier versions only log.
     */
    public void listenForInsetInfoOn(View view) {
        try {
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.P ){
                throw new UnsupportedOperationException("< P");
            }
            view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    try {
                        Log.d(LOG_ID, "-----8<----- Got cutout/inset info: " + insets.getDisplayCutout() + " for view " + view + " -----8<-----");
                    } catch (Exception ignore) {
                        Log.e(LOG_ID, "-----8<----- No cutout/inset info! -----8<-----", ignore);
                    }
                    return insets.consumeDisplayCutout();
                }
            });
        } catch (Exception ignore) {
            Log.e(LOG_ID, "-----8<----- No inset info! -----8<-----", ignore);
        }
    }

    /**
     * True once Config.init succeeds. After that, checkResidentPackagesOrConfigInit reloads the
     * config instead of initializing it again, until onDestroy clears the flag.
     */
    private boolean _configInitialized = false;

    /**
     * For the location dialog, the retry timer is cancelled and a positive answer opens system
     * Settings. For the configuration prompt, the entered email or ID is fetched in the
     * background; success re-runs setup, and failure shows the prompt again with the task's error
     * message and identifier.
     */
    @Override
    public void onButtonPressed(DialogFragment frag, DialogInterface dialog, int action) {
        if( TAG_FRAG_LOCATION.equals(frag.getTag())) {
            handler.removeCallbacks( hideLocRequest );
            if( action == DialogInterface.BUTTON_POSITIVE ) {
                boundActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        } else if( TAG_FRAG_STEM_URL.equals(frag.getTag()) ) {
            PromptDialogFragment prompt = (PromptDialogFragment)frag;
            String response = prompt.getResponse();
            String toastString = "Downloading info for " + response;
            Toast.makeText(boundActivity, toastString, Toast.LENGTH_SHORT ).show();
            new GetStemFromCMX(boundActivity, response) {
                @Override
                protected void onPostExecute(Boolean result) {
                    if( result != null && result ) {
                        checkResidentPackagesOrConfigInit();
                    } else {
                        showHideStemUrlPrompt(true, errorMessage, identifier);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onCancel(DialogFragment frag, DialogInterface dialog) {
        if( TAG_FRAG_LOCATION.equals(frag.getTag()))
            handler.removeCallbacks( hideLocRequest );
        else if( TAG_FRAG_STEM_URL.equals(frag.getTag()) ) {
            Toast.makeText(boundActivity, "Configuration required; Cannot continue.", Toast.LENGTH_SHORT ).show();
            boundActivity.finish();
        }
    }

    @Override
    public void onDismiss(DialogFragment frag, DialogInterface dialog) {
        if( TAG_FRAG_LOCATION.equals(frag.getTag()))
            handler.removeCallbacks( hideLocRequest );
    }
    /**
     * Retry interval for removing the location fragment, 30,000 ms.
     */
    protected static final int HIDE_LOCATION_REQUEST_DELAY = 30 * 1000;
    /**
     * Fragment tags used to find existing dialogs and to tell their callbacks apart.
     */
    protected static final String TAG_FRAG_LOCATION = "cmFragLocationRequest";
    protected static final String TAG_FRAG_STEM_URL = "cmFragStemUrlPrompt";

    protected void checkLocationAvailable()
    {
        // Only on a watch, and only when location is off, the prompt is shown and its timed
        // removal is scheduled.
        if( WearHelper.isWatch && !MiscHelper.checkLocationEnabled( boundActivity ) ){
            showHideLocationFragment( true );
            handler.postDelayed( hideLocRequest, HIDE_LOCATION_REQUEST_DELAY );
        }
    }

    /**
     * Adds the dialog only when no fragment with the tag exists, and otherwise shows the existing
     * one, so repeated calls never stack dialogs. Commits after the activity state is saved throw
     * IllegalStateException, which hideLocRequest catches.
     */
    protected void showHideLocationFragment(boolean show) throws IllegalStateException
    {
        FragmentManager fm = boundActivity.getFragmentManager();
        Fragment existing = fm.findFragmentByTag(TAG_FRAG_LOCATION);
        if( show ) {
            if( existing == null ){
                AlertDialogFragment newFragment = AlertDialogFragment.newInstance(
                        "Location access needed.",
                        String.format("%s won't work until you turn on Location in Settings.", MiscHelper.getAppName(boundActivity, false) ),
                        "Settings", "CANCEL");
                fm.beginTransaction().add(newFragment, TAG_FRAG_LOCATION).commit();
            } else {
                fm.beginTransaction().show(existing).commit();
            }
        } else {
            if( existing != null )
                fm.beginTransaction().remove(existing).commit();
        }
    }

    /**
     * If the prompt already exists, it is only shown again. A new error message or identifier is
     * not applied to it, apart from a logged warning.
     */
    protected void showHideStemUrlPrompt(boolean show, String errorMessage, String identifier) throws IllegalStateException
    {
        FragmentManager fm = boundActivity.getFragmentManager();
        Fragment existing = fm.findFragmentByTag(TAG_FRAG_STEM_URL);
        if( show ) {
            if (existing == null) {

                PromptDialogFragment newFragment = PromptDialogFragment.newInstance(
                        "No configuration",
                        "App not configured:\nPlease enter your Express account email address OR APK ID (short version acceptable i.e. everything after the last / in the APK short URL):",
                        "Download configuration", null, errorMessage, identifier);
                fm.beginTransaction().add(newFragment, TAG_FRAG_STEM_URL).commit();
            } else {
                if( errorMessage != null || identifier != null )
                    Log.w(LOG_ID, "Attempting to update existing fragment!");
                fm.beginTransaction().show(existing).commit();
            }
        } else {
            if( existing != null )
                fm.beginTransaction().remove(existing).commit();
        }
    }

    /**
     * Makes this object the listener of any fragment attached with either tag, including one the
     * fragment manager restores, so its button callbacks reach this object.
     */
    public void onAttachFragment(Fragment fragment) {
        if( TAG_FRAG_LOCATION.equals(fragment.getTag())) {
            AlertDialogFragment frag = (AlertDialogFragment)fragment;
            frag.setListener(this);
        } else if( TAG_FRAG_STEM_URL.equals(fragment.getTag())) {
            PromptDialogFragment frag = (PromptDialogFragment)fragment;
            frag.setListener(this);
        }
    }

    /**
     * Activity-private preferences, which are separate from the application-wide "app_meta" file
     * used elsewhere.
     */
    SharedPreferences getPreferences()
    {
        return boundActivity.getPreferences( Context.MODE_PRIVATE );
    }

    /**
     * Blocks a second unpack while one is running, for example when onResume runs again before the
     * background expansion ends.
     */
    boolean _packagesExpanding = false;

    /**
     * Bundled packages are unpacked once: the timestamp stored afterwards makes later calls skip
     * to config setup. Expansion runs on a new thread behind a blocking dialog. The timestamp is
     * recorded even if expansion failed, and the method then calls itself again to continue with
     * setup. The first setup call initializes Config with configListener and asks for a
     * configuration when that fails; later calls reload it.
     */
    void checkResidentPackagesOrConfigInit()
    {
        long resPkgsUnpacked = -1;
        try {
            SharedPreferences pref = getPreferences();
            // A missing preference reads as -1, meaning "never unpacked".
            resPkgsUnpacked = pref.getLong("_resident_packages_expanded", -1);
        } catch (Exception ignore){}
        Log.i(LOG_ID,"checkResidentPackagesOrConfigInit(): " + resPkgsUnpacked);
        // check for pre-loaded packages
        if( resPkgsUnpacked <= 0 && ZipExpander.countPackages(boundActivity) > 0) {
            if (!_packagesExpanding) { // protect against re-entrance
                _packagesExpanding = true;
                final AlertDialog dlg = new AlertDialog.Builder(boundActivity).create();
                dlg.setTitle("Please Wait");
                dlg.setMessage("Unpacking content. Demo will start automatically when complete.");
                dlg.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(LOG_ID, "expanding packages...");
                        try {
                            ZipExpander.expandPackages(boundActivity);
                        } catch (Exception ignore){
                            Log.e(LOG_ID,"Caught exception: ", ignore);
                        }
                        Log.i(LOG_ID, "expanding packages... done");

                        boundActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dlg.dismiss();
                                SharedPreferences.Editor editor = getPreferences().edit();
                                // don't unzip next time.
                                editor.putLong("_resident_packages_expanded", System.currentTimeMillis());
                                editor.commit();
                                _packagesExpanding = false;
                                checkResidentPackagesOrConfigInit();
                            }
                        });
                    }
                }).start();
            }
        }
        else {
            if( !_configInitialized ) {
                // Check that we have a config we can use
                if( !(_configInitialized = Config.init( boundActivity, configListener )) )
                    showHideStemUrlPrompt(true, null, null);
            } else
                Config.reloadConfig();

            // Runs an unforced evaluation, which does nothing until the config is ready and the
            // activity is resumed.
            evaluateConfig(false, false);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 200);

        }
    }

    /**
     * This method checks if it is time to restart the demo at its start screen.
     */
    void checkShouldRestartDemo() {
        SimpleDateFormat sdf = new SimpleDateFormat("mm");
        Calendar now = Calendar.getInstance();
        String timePastSomePeriod = sdf.format(now.getTime());
        int restartPeriod = ((Integer) ApkConfig.get(ApkConfig.DEMO_RESTART_PERIOD, DEFAULT_DEMO_RESTART_PERIOD_MINUTES));
        Log.i(LOG_ID, "Time past minute: " + timePastSomePeriod + ". Restart period: " + restartPeriod);
        if(restartPeriod > 0 && Integer.parseInt(timePastSomePeriod) % restartPeriod == 0) {
            Log.i(LOG_ID, "Periodic restart time met. Restarting demo at boot_screen. Time past hour: " + timePastSomePeriod + " Interval: " + restartPeriod);
            final PackageContainer pkg = PackageContainer.getContainer();
            if(stack != null && pkg != null && pkg.getConfig() != null) {
                Log.i(LOG_ID, "Replacing boot_screen element of config into screen stack.");
                stack.doReplace(new Scene(boundActivity, stack, pkg.getConfig().optString("boot_screen", "main"), null));
            }
        }
    }

    /**
     * This method checks if it is time to wipe the device.
     */
    void checkShouldWipeDevice() {
        // Compares the local hour and minute with the scheduled wipe time. The minute tick makes
        // each matching minute fire once, and the wipe thread starts only when a store login is
        // recorded.
        Pair<Integer, Integer> wipeTime = DeviceWipe.getScheduledTime();
        if (wipeTime != null) {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            int wipeHour = wipeTime.first;
            int wipeMinute = wipeTime.second;

            if (hour == wipeHour && minute == wipeMinute) {
                if (isLoggedInToStore()) {
                    (new Thread(new DeviceWipe(boundActivity))).start();
                }
                else {
                    Log.d(LOG_ID, "checkShouldWipeDevice: Not logged in to store - skipping wipe");
                }
            }
        }
    }

    /**
     * Only logs the running processes, marking those in the foreground, and up to 100 recent
     * tasks. Each part catches its own errors.
     */
    void updateRunningApp(){
        try {
            ActivityManager am = (ActivityManager) boundActivity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
            if (procInfos != null) {
                for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                    Log.i(LOG_ID, "running processes = " + procInfo.processName + " / " + procInfo.importance);
                    if (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        Log.i(LOG_ID, "ACTIVE: " + procInfo.processName);
                    }
                }
            } else {
                Log.i(LOG_ID, "no running procs");
            }
        } catch( Exception exc ){
            Log.e(LOG_ID,"Caught exception: ", exc);
        }
        try {
            ActivityManager am = (ActivityManager) boundActivity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(100, 0);

            if( recentTasks != null ) {
                for (ActivityManager.RecentTaskInfo task : recentTasks) {
                    ComponentName cm = task.baseIntent.getComponent();
                    String myPackage = cm.getPackageName();
                    String myClass = cm.getClassName();
                    Log.i(LOG_ID, "recent tasks: " + task.baseIntent + " / " + task.description + " / " + myPackage + " / " + myClass);
                }
            } else {
                Log.i(LOG_ID, "no recent tasks");
            }
        } catch( Exception exc ){
            Log.e(LOG_ID,"Caught exception: ", exc);
        }
    }

    /**
     * A granted VPN permission starts the VPN service. An update flow result clears
     * "SettingsTriggeredAppUpdate", so the next check does not reopen the flow, and a failed or
     * cancelled flow is logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(LOG_ID, "onActivityResult(): " + ((data != null)? data.toString() : "nil"));

        if (requestCode == VPN_SERVICE_REQUEST && resultCode == Activity.RESULT_OK) {
            IdleServiceImpl.startVpnService(boundActivity);
        }

        if (requestCode == APP_UPDATE_REQUEST_CODE) {
            SharedPreferences sp = boundActivity.getSharedPreferences("app_meta", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("SettingsTriggeredAppUpdate");
            editor.commit();

            if (resultCode != Activity.RESULT_OK) {
                Log.e(LOG_ID, "onActivityResult: app download failed");
            }
        }
    }

    /**
     * Uses the override when it is -1 or more, otherwise the configured "explore_idle_time" with a
     * default of 60,000 ms. For example, an override of -2 yields 60,000 ms, while -1 is passed
     * through unchanged.
     */
    private void exploreThePhone(long exploreInterval){
        long defaultIdleRestartDelay = MiscHelper.getLongPackageConfigOrDefault("explore_idle_time", 60000L);
        long idleRestartDelay = (mOverrideIdleRestartDelay >= -1)? mOverrideIdleRestartDelay : defaultIdleRestartDelay;
        exploreThePhone(exploreInterval, idleRestartDelay );
    }

    /**
     * Only a persistent background app is moved to the background with the idle delay and
     * scheduled to restart after exploreInterval, which is 240,000 ms by default from onStop.
     */
    private void exploreThePhone(long exploreInterval, long idleRestartDelay){
        Log.i(LOG_ID, "------------------------------------ exploreThePhone: "+exploreInterval+", "+idleRestartDelay);
        if(MiscHelper.isPersistentBackgroundApp(boundActivity)){
            SystemConfig.setBackground(boundActivity, idleRestartDelay);
            MiscHelper.restartSoon(boundActivity,exploreInterval, "exploreThePhone");
        }
    }

    /**
     * The reverse of exploreThePhone: a persistent background app is returned to the foreground
     * and its watchdog is re-armed.
     */
    private void adjustSettings(){
        if( MiscHelper.isPersistentBackgroundApp(boundActivity)){
            SystemConfig.setForeground(boundActivity);
            MiscHelper.rearmWatchdog( boundActivity );
        }
    }

    public static AlarmManager myAlarmManager;
    private PowerManager.WakeLock _wakelock;
    /**
     * Number of acquisitions that have not been released yet. Pause and destroy release it down to
     * zero.
     */
    private int _wakelockCount;
    /**
     * Static, so the one-time config-ready work runs once per process, even across instances.
     */
    private static boolean configReady;

    /**
     * Delivers log-server responses to the most recent instance. Once onDestroy has cleared that
     * instance, responses are dropped.
     */
    public static void processLogResponses(Queue<JSONObject> responses){
        if( _latestDemoActivity != null )
            _latestDemoActivity._processLogResponses(responses);
    }

    /**
     * Drains the whole queue. Each response's "actions" array runs on the stack when one exists.
     * An exception stops only that response, and polling continues with the next until the queue
     * is empty.
     */
    public void _processLogResponses(Queue<JSONObject> responses){

        Log.i(LOG_ID,"processLogResponses()");
        while(true){
            try {
                JSONObject resp = responses.poll();
                if( resp != null ) {
                    JSONArray actions = resp.optJSONArray("actions");
                    if(actions != null) {
                        if( stack != null )
                            stack.doAction(actions);
                    }
                }
                else break;

            } catch( Exception ex ){
                Log.e(LOG_ID, "Exception executing action from log response: ", ex);
            }
        }
    }

    /**
     * For the one override ID compared by name, a non-empty "storeID" is also required. Any other
     * non-empty override counts as logged in, and an empty override does not.
     */
    private boolean isLoggedInToStore() {
        SharedPreferences pref = getPreferences();
        String packageOverrideId = pref.getString("_package_override", "");
        Log.i(LOG_ID, "isLoggedInToStore(): _package_override = '" + packageOverrideId + "'");

        // Only need to check storeID if it's ViewSpot
        if (!TextUtils.isEmpty(packageOverrideId) && packageOverrideId.contentEquals("viewspot_experience")) {
            String storeId = pref.getString("storeID", "");
            return !storeId.isEmpty();
        }
        else {
            // If there's anything here... we're good.
            return !packageOverrideId.isEmpty();
        }
    }
    private InstallStateUpdatedListener _installStateUpdatedListener;
    private AppUpdateManager mAppUpdateManager;
    /**
     * Request code for the update flow, matched in onActivityResult.
     */
    private static final int APP_UPDATE_REQUEST_CODE = 11;

    /**
     * Clears the analytics update fields first so that no stale availability is reported, then
     * queries update info asynchronously. A downloaded flexible update is installed. When an
     * update is available and Settings requested it, the immediate flow starts if allowed and the
     * flexible flow otherwise. When an update is available without that request, it is flagged and
     * the next prompt is scheduled. "No update" clears the flag, and an update already in progress
     * resumes its flow. mAppUpdateManager must already exist from onCreate.
     */
    private void CheckAppUpdate(final boolean onCreate){

        // clear the GA update availability flag
        final AppAnalytics gaEvent = AppAnalytics.getInstance(boundActivity);
        gaEvent.add(AppAnalytics.KEY_UPDATE_AVAILABLE, false);
        gaEvent.add(AppAnalytics.KEY_DAYS_UPDATE_DETECTED, 0L);
        gaEvent.add(AppAnalytics.KEY_LAST_UPDATE_ALERT, "");

        final Task<AppUpdateInfo> appUpdateInfoTask = mAppUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                Log.d(LOG_ID, "AppUpdateManager onSuccess: " + appUpdateInfo.toString());

                SharedPreferences sp = boundActivity.getSharedPreferences("app_meta", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();

                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    Log.d(LOG_ID, "AppUpdateManager onSuccess: FLEXIBLE UPDATE: DOWNLOAD complete, calling completeUpdate()");
                    mAppUpdateManager.completeUpdate();
                } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    Log.d(LOG_ID, "AppUpdateManager onSuccess: UPDATE_AVAILABLE");
                    gaEvent.add(AppAnalytics.KEY_UPDATE_AVAILABLE, true);
                    if(appUpdateInfo.clientVersionStalenessDays() != null ) {
                        gaEvent.add(AppAnalytics.KEY_DAYS_UPDATE_DETECTED, appUpdateInfo.clientVersionStalenessDays().intValue());
                    }
                    // Set elsewhere when the update was requested from Settings. onActivityResult
                    // removes it after the flow returns.
                    boolean startUpdateImmediate = sp.getBoolean("SettingsTriggeredAppUpdate", false);
                    if (startUpdateImmediate) {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                            Date lastAlert = new Date(TimeSync.currentTimeMillis());
                            gaEvent.add(AppAnalytics.KEY_LAST_UPDATE_ALERT, sdf.format(lastAlert));
                            boolean updateIsImmediate = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);
                            if (updateIsImmediate){
                                // Request the immediate update type.
                                // User can not use the app until update is complete.
                                Log.d(LOG_ID, "AppUpdateManager calling startUpdateFlowForResult() for IMMEDIATE update");

                                mAppUpdateManager.startUpdateFlowForResult(
                                    // Pass the intent that is returned by 'getAppUpdateInfo()'.
                                    appUpdateInfo,
                                    AppUpdateType.IMMEDIATE,
                                    // The current activity making the update request.
                                    _latestActivity,
                                    // Include a request code to later monitor this update request.
                                    APP_UPDATE_REQUEST_CODE);
                            } else {
                                // Request flexible update type.
                                Log.d(LOG_ID, "AppUpdateManager calling startUpdateFlowForResult() for FLEXIBLE update");
                                mAppUpdateManager.startUpdateFlowForResult(
                                    // Pass the intent that is returned by 'getAppUpdateInfo()'.
                                    appUpdateInfo,
                                    AppUpdateType.FLEXIBLE,
                                    // The current activity making the update request.
                                    _latestActivity,
                                    // Include a request code to later monitor this update request.
                                    APP_UPDATE_REQUEST_CODE);
                            }
                        }catch (IntentSender.SendIntentException e){
                            e.printStackTrace();
                        }
                    } else {
                        editor.putBoolean("AppUpdateAvailable", true);
                        // Updates newer than the configured minimum staleness are only flagged.
                        // For example, 2 days against a minimum of 5 is ignored, while a null
                        // staleness or 5 or more days schedules the next prompt.
                        if (appUpdateInfo.clientVersionStalenessDays() != null &&
                            appUpdateInfo.clientVersionStalenessDays() < Config.getMinClientVersionStalenessDays()) {
                            Log.w(LOG_ID, "checkForAppUpdateAvailability: Ignoring for clientVersionStalenessDays = " + appUpdateInfo.clientVersionStalenessDays());
                        }else {
                            Config.scheduleNextAppUpdate(onCreate);
                        }
                        editor.commit();
                    }
                } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
                    Log.w(LOG_ID, "checkForAppUpdateAvailability: UPDATE_NOT_AVAILABLE");
                    editor.remove("AppUpdateAvailable");
                    editor.commit();
                } else if (appUpdateInfo.updateAvailability()
                    == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    Log.w(LOG_ID, "checkForAppUpdateAvailability: DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS");
                    try {
                        boolean updateIsImmediate = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);
                        if (updateIsImmediate){
                            // Request the immediate update type.
                            // User can not use the app until update is complete.
                            Log.d(LOG_ID, "AppUpdateManager calling startUpdateFlowForResult() for IMMEDIATE update");
                            mAppUpdateManager.startUpdateFlowForResult(
                                // Pass the intent that is returned by 'getAppUpdateInfo()'.
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                // The current activity making the update request.
                                _latestActivity,
                                // Include a request code to later monitor this update request.
                                APP_UPDATE_REQUEST_CODE);
                        } else {
                            // Request flexible update type.
                            Log.d(LOG_ID, "AppUpdateManager calling startUpdateFlowForResult() for FLEXIBLE update");
                            mAppUpdateManager.startUpdateFlowForResult(
                                // Pass the intent that is returned by 'getAppUpdateInfo()'.
                                appUpdateInfo,
                                AppUpdateType.FLEXIBLE,
                                // The current activity making the update request.
                                _latestActivity,
                                // Include a request code to later monitor this update request.
                                APP_UPDATE_REQUEST_CODE);
                        }
                    }catch (IntentSender.SendIntentException e){
                        e.printStackTrace();
                    }
                } else {
                    Log.e(LOG_ID, "checkForAppUpdateAvailability: updateAvailability() = "
                        + appUpdateInfo.updateAvailability());
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(LOG_ID, "onStart(): checkForAppUpdateAvailability: Failure checking.  Exception = " + e.getMessage());
            }
        });
    }

}
