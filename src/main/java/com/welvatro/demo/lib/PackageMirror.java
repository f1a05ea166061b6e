/*
 * Keeps local copies of content packages in step with a remote manifest and reports progress,
 * completion or errors to a caller's MirrorListener. sync checks a per-package busy set and a
 * cooldown, resolves the manifest URL from config, then starts a Session that fetches the manifest
 * through JSONLoader. When the manifest arrives, SessionDownloadCallback deletes archives the
 * manifest no longer lists, picks files whose stored etags differ, caches the manifest and hands
 * those files to a DownloadFilesTask together with a PackageMirrorSessionListener. That listener
 * persists the manifest etag, runs onchanged actions and passes events back through the Session to
 * the caller. The busy set and refresh times are shared by reference across all these objects, and
 * a package URL change broadcast cancels every session.
 */
package com.welvatro.demo.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvatro.common.lib.eval.Eval;
import com.welvatro.demo.lib.net.ConnectionWatcher;
import com.welvatro.demo.lib.net.DownloadFilesTask;
import com.welvatro.util.Log;
import com.welvatro.util.Persistence;
import com.welvatro.util.SystemConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the shared state; Session callbacks reach the session set and the Activity through the
 * static inst, whichever instance created them.
 */
public class PackageMirror
{
    protected static final String LOG_ID = "PackageMirror";

    /**
     * Guards init so the broadcast receiver is registered at most once per instance.
     */
    private boolean didInit;
    /**
     * Set by the Activity-taking constructor and by the four-argument sync; the three-argument
     * sync and init read it.
     */
    private Activity mActivity;
    /**
     * Sessions started by sync and not yet ended; a session leaves when its own package completes
     * or fails, or all at once in cancelAllSessions.
     */
    private HashSet<Session> sessions = new HashSet<Session>();

    // map of package names known to be busy getting downloaded
    // (or presumed to be busy)
    private HashSet<String> busyPackages = new HashSet<String>();

    // map of package names -> last timestamp they were seen as valid
    // (must match sdcard *and* http 304 to qualify as valid)
    private HashMap<String,Long> lastRefresh = new HashMap<String,Long>();

    /* singleton */
    public static PackageMirror inst = new PackageMirror();

    /* ctor */
    public PackageMirror()
    {
    }
    
    /**
     * Registers the URL-change receiver right away; the no-argument constructor used by inst
     * defers that until sync is given an Activity.
     */
    public PackageMirror(Activity act)
    {
        mActivity = act;
        init();
    }

    /**
     * LocalBroadcastManager needs a Context, so this must run only after mActivity is set.
     */
    private void init()
    {
        if (!didInit) {
            didInit = true;
            LocalBroadcastManager.getInstance(mActivity).registerReceiver(bReceiver,
                    new IntentFilter(LibConstants.ACTION_PACKAGE_URL_CHANGED));
        }
    }
    
    /**
     * Callbacks for one sync; besides statuses from the manifest fetch, onError receives -1 when
     * sync refuses a request and -999 when a session is cancelled.
     */
    public interface MirrorListener
    {
        public void onProgress(String packageName, int bytesTotal, int bytesRecv, int segsApplied);
        public void onComplete(String packageName, boolean allFilesOk);
        public void onError(String packageName, int responseCode);
    }
    
    /**
     * One manifest-then-files sync for one package; it is the JSONLoader callback and the listener
     * given to SessionDownloadCallback, so every result for the package passes through it before
     * reaching the caller.
     */
    private static class Session
        implements MirrorListener, JSONLoader.Callback
    {
        private static final String LOG_ID = "PackageMirrorSession";
        
        // -----------------
        
        private final MirrorListener listener;
        /**
         * Package this session was created for; events for other names are forwarded but do not
         * end the session.
         */
        private final String packageName;
        
        // -----------------
        
        private final HashSet<String> busyPackages;
        
        // -----------------
        
        private DownloadFilesTask downloadFilesTask;

        // -----------------
        
        private AsyncTask manifestDownloadTask;

        // -----------------
        
        private SessionDownloadCallback downloadCallback;
        
        // -----------------
        
        Session(Activity act, HashSet<String> busyPackages,
                    HashMap<String,Long> lastRefresh,
                    String packageName, boolean showDialog,
                    MirrorListener listener)
        {
            this.busyPackages = busyPackages;
            this.listener = listener;
            this.packageName = packageName;
            
            // The callback gets this session as its listener, which routes all download events
            // back here.
            downloadCallback = new SessionDownloadCallback(act, busyPackages,
                                                            lastRefresh,
                                                            packageName,
                                                            showDialog,
                                                            this);
        }
        
        // -----------------
        
        public void cancel()
        {
            // Tracks whether either task was actually stopped, to decide whether the caller hears
            // about the cancellation.
            boolean mIsCancelled = false;
            boolean dIsCancelled = false;
            
            try {
                // Tasks already FINISHED are left alone; cancel(true) may also interrupt a running
                // background thread.
                if (manifestDownloadTask != null &&
                    manifestDownloadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    manifestDownloadTask.cancel(true);
                    mIsCancelled = true;
                }
            }
            catch (Exception e) {
                Log.e(LOG_ID, "Couldn't cancel manifestDownloadTask: ", e);
            }
            
            try {
                if (downloadFilesTask != null &&
                    downloadFilesTask.getStatus() != AsyncTask.Status.FINISHED) {
                    downloadFilesTask.cancel(true);
                    dIsCancelled = true;
                }
            }
            catch (Exception e) {
                Log.e(LOG_ID, "Couldn't cancel downloadFilesTask: ", e);
            }
            
            try {
                // Also reports when neither task was stopped but the package is still marked busy;
                // cancelAllSessions clears that set only after calling this, so the check sees the
                // state from before the cancel.
                if (mIsCancelled || dIsCancelled || busyPackages.contains(packageName)) {
                    Log.i(LOG_ID, String.format(Locale.CANADA,
                                                    "!!! Cancelled sync() tasks: %b %b !!!",
                                                    mIsCancelled, dIsCancelled));
                    // This calls the caller's listener directly, not this session's onError, so
                    // removal from the session set is left to cancelAllSessions.
                    listener.onError(packageName, -999);
                }
                else {
                    Log.i(LOG_ID, "!!! sync() tasks not cancelled and " +
                                    packageName + " is not busy, assuming done !!!");
                }
            }
            catch (Exception e) {
                // Listener failures are only logged, so cancelAllSessions goes on to cancel the
                // remaining sessions.
                Log.e(LOG_ID, "Couldn't notify listener of package cancellation: ", e);
            }
        }
        
        // -----------------
        
        public void start(String tag, String manifestUrl)
        {
            // The tag is the same key PackageMirrorSessionListener uses when it stores the
            // manifest etag; the returned task is kept only so cancel can stop it.
            manifestDownloadTask = JSONLoader.loadFromUrl(tag, manifestUrl, this);
        }
        
        // -----------------
        
        @Override
        public void onProgress(String packageName, int bytesTotal, int bytesRecv, int segsApplied)
        {
            listener.onProgress(packageName, bytesTotal, bytesRecv, segsApplied);
        }

        @Override
        public void onComplete(String packageName, boolean allFilesOk)
        {
            // Did we fail to download at least one file?
            if (!allFilesOk) {
                // The connection is checked only after a partial failure; the alert needs both no
                // connection and a container that is still incomplete, so a usable earlier copy
                // keeps the dialog away.
                ConnectionWatcher.State connectionState = ConnectionWatcher.getConnectionState();
                Log.d(LOG_ID, "onComplete() !allFilesOk  ConnectionWatcher.getConnectionState() = " + connectionState);
                if (connectionState != ConnectionWatcher.State.CONNECTED) {
                    // Did we have a container or not?  We have to prioritize getting the
                    // configured experience on the screen then updates after that
                    if (!PackageContainer.getContainer(packageName).isComplete()) {
                        // We aren't connected...
                        showWifiAlert(inst.mActivity);
                    }
                }
            }
            
            // The caller is told before the session is removed, whatever allFilesOk says.
            this.listener.onComplete(packageName, allFilesOk);
            
            // Only an event for this session's own package ends it, and removal goes through inst.
            if (this.packageName.equals(packageName)) {
                inst.sessions.remove(this);
            }
        }

        @Override
        public void onError(String packageName, int responseCode)
        {
            this.listener.onError(packageName, responseCode);
            
            if (this.packageName.equals(packageName)) {
                inst.sessions.remove(this);
            }
        }
        
        // --- JSONLoader.Callback ---
        
        @Override
        public void onJSONLoaderFetchComplete(String url, JSONLoader.Response resp)
        {
            // Keeps the file task so cancel can stop it; it is null when no download was started.
            downloadFilesTask = downloadCallback.onJSONLoaderFetchComplete(url, resp);
        }
    }

    /**
     * Listener handed to DownloadFilesTask for one package; it finishes a download by updating
     * busy state, the container, stored etags and the progress monitor, then forwards to
     * mListener, which SessionDownloadCallback sets to the Session.
     */
    private static class PackageMirrorSessionListener
            implements MirrorListener
    {
        private final String mPackageName;
        private final JSONLoader.Response jsonResp;
        private final ProgressMonitor progressMonitor;
        private final JSONObject manifest;
        /**
         * Manifest entries of files actually received, filled by DownloadFilesTask and drained in
         * onComplete, so each entry's actions run once.
         */
        private final ConcurrentLinkedQueue<JSONObject> downloadedFiles;
        /**
         * Used only in the completion log; it is the URL the manifest fetch reported.
         */
        private final String manifestUrl;
        private final HashSet<String> busyPackages;
        private final MirrorListener mListener;
        private final Activity mAct;

        public PackageMirrorSessionListener(Activity act, HashSet<String> busyPackages,
                                            String packageName, MirrorListener listenerExt,
                                            ConcurrentLinkedQueue<JSONObject> downloadedFiles,
                                            JSONObject manifest, String manifestUrl,
                                            ProgressMonitor progressMonitor,
                                            JSONLoader.Response jsonResp)
        {
            this.mAct = act;
            this.busyPackages = busyPackages;
            mPackageName = packageName;
            mListener = listenerExt;
            this.downloadedFiles = downloadedFiles;
            this.manifest = manifest;
            this.manifestUrl = manifestUrl;
            this.progressMonitor = progressMonitor;
            this.jsonResp = jsonResp;
        }

        @Override
        public void onProgress(String packageName, int bytesTotal, int bytesRecv, int segsApplied)
        {
            // mListener may be null, so every forward is guarded; the monitor tracks under this
            // listener's package name, not the one in the event.
            if (mListener != null) {
                mListener.onProgress(packageName, bytesTotal, bytesRecv, segsApplied);
            }
            
            if (progressMonitor != null)
                progressMonitor.trackProgress(mPackageName, bytesTotal, bytesRecv);
        }

        @Override
        public void onComplete(String packageName, boolean allFilesOk)
        {
            // Cleared first, so a new sync for the package is accepted even if a later step
            // throws.
            busyPackages.remove(packageName);

            // tell container to do a flush
            PackageContainer.flushContainer(packageName);

            Log.i(LOG_ID, "onComplete(): " + packageName + " , allFilesOk = " + allFilesOk +
                ", etag = " + jsonResp.etag + ", manifestUrl = " + manifestUrl +
                ", # downloaded files = " +
                downloadedFiles.size() );

            // update etag on successful completion
            if (allFilesOk && jsonResp.etag != null) {
                // Stored only when allFilesOk, so after a partial download the previous manifest
                // etag stays in place.
                Persistence.putETag("manifest_" + mPackageName, "manifest.json", jsonResp.mtime, jsonResp.etag);

                // mark the package's archive files for purging
                Log.d(LOG_ID, "ADA-632: Setting pending purge for package: " + packageName);
                // Flags the package in the private "vars" preferences for a later purge of its
                // archives; commit writes synchronously before downloaded files are processed.
                SharedPreferences sp =  mAct.getApplicationContext().getSharedPreferences("vars", Context.MODE_PRIVATE);
                if(sp != null) {
                    SharedPreferences.Editor e = sp.edit();
                    e.putBoolean("pending_package_purge_" + packageName, true);
                    e.commit();
                }
            }

            boolean hadDownloads = false;
            JSONObject dloaded;
            // poll empties the queue as it goes; each file's onchanged actions run before
            // DemoActivity.downloadComplete for that file, and an action failure is logged without
            // stopping the loop.
            while ((dloaded = downloadedFiles.poll()) != null) {
                hadDownloads = true;
                
                // submit per-file onchanged actions
                try {
                    JSONArray onChanged = dloaded.optJSONArray("onchanged");
                    if (onChanged != null) {
                        Eval eval = new Eval(new MiscHelper(mAct));
                        eval.eval(onChanged);
                    }
                }
                catch (Exception e) {
                    Log.e(LOG_ID, "Caught exception: ", e);
                }

                DemoActivity.downloadComplete(mAct, dloaded);
            }

            // Manifest-level actions run only when at least one file was received in this pass.
            if (hadDownloads) {
                // submit manifest-level onchanged actions
                try {
                    JSONArray onChanged = manifest.optJSONArray("onchanged");
                    if (onChanged != null) {
                        Log.i(LOG_ID, "onChanged: " + onChanged);
                        Eval eval = new Eval(new MiscHelper(mAct));
                        eval.eval(onChanged);
                    }
                }
                catch (Exception e) {
                    Log.e(LOG_ID, "Caught exception: ", e);
                }
            }

            // With a monitor, it is closed and, after a partial failure, the network alert shown
            // before the listener is told; every path ends by calling mListener.onComplete when it
            // is set.
            if (progressMonitor != null) {
                    progressMonitor.complete(mPackageName);

                // if some downloads failed then show wifi alert
                    if (!allFilesOk) {
                        PackageMirror.showWifiAlert(mAct);
                        if (mListener != null) {
                            mListener.onComplete(packageName, allFilesOk);
                        }
                    }
                    else {
                        if (mListener != null) {
                            mListener.onComplete(packageName, allFilesOk);
                        }
                    }
            }
            else {
                if (mListener != null) {
                    mListener.onComplete(packageName, allFilesOk);
                }
            }
        }

        @Override
        public void onError(String packageName, int responseCode)
        {
            // Frees the package for a new sync; the caller hears the error before the monitor is
            // closed.
            busyPackages.remove(packageName);
            
            if (mListener != null) {
                mListener.onError(packageName, responseCode);
            }

            // dummy up an onComplete event for local listeners
            if (progressMonitor != null) {
                progressMonitor.complete(mPackageName);
            }
        }
    }

    /**
     * Turns the manifest fetch result into either a started DownloadFilesTask or an immediate
     * completion or error for the Session; mShowDialog can be switched off per manifest.
     */
    private static class SessionDownloadCallback
    {
        private boolean mShowDialog;
        private final Context ctx;
        private final String mPackageName;
        private final Activity mAct;
        private final HashSet<String> busyPackages;
        private final HashMap<String,Long> lastRefresh;
        private final MirrorListener mListener;

        SessionDownloadCallback(Activity act, HashSet<String> busyPackages,
                HashMap<String,Long> lastRefresh,
                String packageName, boolean showDialog,
                MirrorListener listener)
        {
            mAct = act;
            ctx = act.getApplicationContext();
            this.busyPackages = busyPackages;
            this.lastRefresh = lastRefresh;
            mPackageName = packageName;
            mShowDialog = showDialog;
            mListener = listener;
        }
        
        // --- JSONLoader.Callback ---
        public DownloadFilesTask onJSONLoaderFetchComplete(String url, JSONLoader.Response resp)
        {
            // A null response becomes -1, which later falls into the unexpected-response branch.
            int responseCode = resp != null ? resp.statusCode : -1;
            Log.i(LOG_ID, "=== sync(): " + mPackageName + ": manifest -> HTTP " + responseCode);
            
            JSONObject manifest = null;
            ArrayList<JSONObject> dreckFiles = new ArrayList<>();
            
            // Same rule as getManifestUrl: the selected source's url, or packagesUrl plus the
            // package name when selectPackage throws, matches nothing or the source has no url.
            String baseUrl = null;
            try {
                baseUrl = selectPackage(mAct, mPackageName).optString("url", null);
            }
            catch (Exception e) {
                baseUrl = null;
            }
            finally {
                if (baseUrl == null) {
                    baseUrl = Config.getString("packagesUrl") + "/" + mPackageName;
                }
            }

            // check for pre-production
            // Get active config
            String configFilePart = Config.getUrl();
            // With a pre-production config, every /production/ segment is replaced, e.g.
            // host/c/production/pkg becomes host/c/pre-production/pkg; this matches the rewrite in
            // getManifestUrl.
            if(!TextUtils.isEmpty(configFilePart) && configFilePart.contains("config-pre-production.json")) {
                Log.i(LOG_ID, "VSPROD-1032.  onJSONLoaderFetchComplete() Pre-production " +
                        "detected.  Original baseUrl: " + baseUrl);
                if(baseUrl.contains("/production/")) {
                    baseUrl = baseUrl.replace("/production/", "/pre-production/");
                } else {
                    // Insert the pre-production folder
                    int index;
                    // Otherwise pre-production/ is inserted right after the slash found by
                    // Utils.ordinalIndexOf, whose ordinal is 5 or 4 depending on a marker in the
                    // URL; a non-positive index leaves the URL unchanged.
                    index = Utils.ordinalIndexOf(baseUrl, "/", baseUrl.contains("viewspot-studio-configs")?5:4);
                    if(index > 0) {
                        baseUrl = baseUrl.substring(0, index+1) + "pre-production/" + baseUrl.substring(index+1);
                    }
                }
                Log.i(LOG_ID, "VSPROD-1032.  onJSONLoaderFetchComplete() Pre-production " +
                        "detected.  New baseUrl: " + baseUrl);
            }

            String manifestJsonMungedName = null;
            try {
                PackageContainer pcon = PackageContainer.getContainer(mPackageName);
                // Computed before the status check so the fallback branch can look for an earlier
                // cached manifest.
                manifestJsonMungedName = pcon.getAssetsPath() + File.separator
                        + PackageContainer.mungedName(pcon, "manifest.json");
                // Only a 200 reply yields a manifest; if its files array is missing, the exception
                // is caught below and dreckFiles stays empty.
                if (responseCode == 200) {
                    JSONObject jsonPart = resp.obj;
                    manifest = jsonPart;
                    JSONArray files = jsonPart.getJSONArray("files");
                    // Look for ZIP files that are no longer valid
                    Log.d(LOG_ID, "ADA-632: Start check for orphaned zip files");
                    try {
                        File baseDir = ctx.getFilesDir();
                        File packageDir = new File(baseDir, "packages/" + mPackageName);
                        // Each .zip in files/packages/<package> whose name equals no entry's name
                        // is deleted; the match is exact and ignores alts, so with entries a.zip
                        // and b.zip an old c.zip goes. A failure ends the scan but not the sync.
                        List<File> archiveList = MiscHelper.listFilesInDir(packageDir, ".zip");
                        if(archiveList != null) {
                            for (File archiveFile : archiveList) {
                                boolean found = false;
                                for (int i = 0; !found && i < files.length(); i++) {
                                    JSONObject downloadJsonObj = files.getJSONObject(i);
                                    String archiveFileName = downloadJsonObj.getString("name");
                                    if (archiveFileName.compareTo(archiveFile.getName()) == 0) {
                                        found = true;
                                    }
                                }
                                if (!found) {
                                    Log.d(LOG_ID, "ADA-632: Deleting orphaned archive: " + archiveFile.getName());
                                    archiveFile.delete(); // Don't care if it fails
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(LOG_ID, "Caught exception: ", e);
                    }
                    Log.d(LOG_ID, "ADA-632: End check for orphaned zip files");

                    // Only top-level entries are tested here; alts are consulted inside
                    // isNeedingDownload.
                    for (int i = 0;  i < files.length();  i++) {
                        JSONObject jf = files.getJSONObject(i);
                        if (isNeedingDownload(baseUrl, jf)) {
                            dreckFiles.add(jf);
                        }
                    }

                    Log.i(LOG_ID, "onJSONLoaderFetchComplete() statusCode 200: manifest.json cache = " + manifestJsonMungedName);
                    // The manifest is cached only after its file list was read, so a reply without
                    // a files array is not cached.
                    JSONLoader.writeToFile(manifestJsonMungedName, manifest);
                }
            }
            catch ( Exception e ) {
                Log.e(LOG_ID, "Caught exception: ", e);
            }

            DownloadFilesTask downloadFilesTask = null;
            // A download starts only when the manifest arrived and at least one file needs it;
            // every other case falls to the status branches below.
            if (manifest != null && dreckFiles.size() > 0) {
                // map of <JSONObject> entries we received via download
                // filled in by DownloadFilesTask
                ConcurrentLinkedQueue<JSONObject> downloadedFiles = new ConcurrentLinkedQueue<JSONObject>();
                
                // quietUpdates drops the dialog only when the container is already ready.
                if (PackageContainer.getContainer(mPackageName).ready() &&
                        manifest.optBoolean("quietUpdates")) {
                    Log.i(LOG_ID, "manifest quiet update, no dialog");
                    mShowDialog = false;
                }

                // clear the config etag
                Config.clearETag();

                // turn off the network error dialog if it is showing so we can start a new download
                Config.dismissNetworkErrorDialog();
                
                // Without a dialog the listener gets a null monitor and skips all monitor calls.
                ProgressMonitor progressMonitor = (mShowDialog) ? ProgressMonitor.getProgressMonitor(mAct) : null;

                // resp.obj is the same object as manifest here.
                downloadFilesTask = new DownloadFilesTask(ctx, baseUrl, mPackageName, dreckFiles, downloadedFiles, resp.obj,
                        new PackageMirrorSessionListener(mAct, busyPackages, mPackageName, mListener, 
                                                        downloadedFiles, manifest, url, progressMonitor, resp));
                downloadFilesTask.execute();
            }
            else {
                // This is the only place a refresh time is recorded, which starts the cooldown
                // checked in sync.
                if (responseCode == 304) {
                    Log.i(LOG_ID, "=== sync(): HTTP_NOT_MODIFIED: " + mPackageName);
                    busyPackages.remove(mPackageName);
                    lastRefresh.put(mPackageName, new Long(System.currentTimeMillis()));
                    if (mListener != null) {
                        mListener.onComplete(mPackageName, true);
                    }
                }
                else if (responseCode >= 400){
                    // Busy is cleared before the error is reported, so the listener can call sync
                    // again at once.
                    busyPackages.remove(mPackageName);

                    Log.i(LOG_ID, "=== sync(): HTTP_ERROR: " + mPackageName + ", " + responseCode);
                    if (mListener != null) {
                        mListener.onError(mPackageName, responseCode);
                    }
                }
                else {
                    // Reached for any other status, including a 200 whose files all match and a
                    // null response; the alert appears only for the active package when no cached
                    // manifest can be read.
                    if (PackageContainer.getActivePackage(mAct).equals(mPackageName)) {
                        // show wifi dialog if no container is available from before
                        if (manifestJsonMungedName == null ||
                            JSONLoader.loadFromFile(new File(manifestJsonMungedName)) == null) {
                            PackageMirror.showWifiAlert(mAct);
                        }
                    }

                    busyPackages.remove(mPackageName);
                    
                    Log.w(LOG_ID, "=== sync(): unexpected response, trying to plow ahead anyway");
                    if (mListener != null) {
                        mListener.onComplete(mPackageName, false);
                    }
                }
            }

            return downloadFilesTask;
        }
    }
    
    // cancel all pending sessions and forget which packages are busy;
    // optionally forget the last refresh times as well
    public void cancelAllSessions(boolean clearRefresh)
    {
        Log.w(LOG_ID, "!!! Cancelling all active PackageMirror sessions (" +
                      sessions.size() + ") !!!");
        // Each session is cancelled before the busy set is cleared, because Session.cancel reads
        // that set to decide whether to notify its listener.
        for (Session sess: sessions) {
            sess.cancel();
        }
        sessions.clear();
        busyPackages.clear();
        // Clearing refresh times also lifts the cooldown for the next sync.
        if (clearRefresh)
            lastRefresh.clear();
    }

    public void sync(Activity act, String packageName, boolean showDialog, MirrorListener listener)
                throws Exception
    {
        // The stored Activity is replaced on every call; init registers the receiver only the
        // first time.
        mActivity = act;
        init();
        sync(packageName, showDialog, listener);
    }

    /**
     * Requests are refused with onError -1, not queued, when the package is busy or its last 304
     * was less than package_reload_min_period seconds ago.
     */
    public void sync(String packageName, boolean showDialog, MirrorListener listener)
            throws Exception
    {
        // rate-limit checks for upstream updates with a cooldown - regardless
        // of how many times the user clicks it
        if (busyPackages.contains(packageName)) {
            Log.i(LOG_ID, "=== sync(): " + packageName + " -- already running, ignoring extra request");
            if (listener != null)
                listener.onError(packageName, -1);
            return;
        }
        else {
            Long lastRefreshTime = lastRefresh.get(packageName);
            if (lastRefreshTime != null) {
                // Whole elapsed seconds; e.g. a 304 12.9 s ago gives 12, below the default 30, so
                // the request is refused.
                long tdiff = (System.currentTimeMillis() - lastRefreshTime) / 1000;

                // don't launch another session
                if (tdiff < Config.getInt("package_reload_min_period", 30)) {
                    Log.i(LOG_ID, "=== sync(): " + packageName + " -- skipping check, too recent: " + tdiff);
                    if (listener != null)
                        listener.onError(packageName, -1);
                    return;
                }
            }
        }
        
        Log.i(LOG_ID, "=== sync(): " + packageName);

        String manifestUrl = getManifestUrl(mActivity, packageName);
        Log.i(LOG_ID, "=== sync(): manifest = " + manifestUrl);

        if (manifestUrl.length() > 0) {
            // Registered and marked busy before start, so the manifest callback, which may clear
            // the mark or remove the session, finds them in place.
            Session sess = new Session(mActivity, busyPackages, lastRefresh,
                                       packageName, showDialog, listener);
            sessions.add(sess);
            busyPackages.add(packageName);
                    
            sess.start("manifest_" + packageName, manifestUrl);
        }
        else {
            // fire package completion immediately in the absence
            // of any config/manifest available
            listener.onComplete(packageName, true);
        }
    }

    /**
     * An explicit manifestUrl from the selected source wins and is returned untouched, bypassing
     * the pre-production rewrite; otherwise the base URL gets /manifest.json, e.g. packagesUrl P
     * and package x give P/x/manifest.json outside pre-production.
     */
    public static String getManifestUrl(Context context, String packageName)
    {
        // check for config override
        String baseUrl = null;
        String manifestUrl = null;
        try {
            JSONObject selPackage = selectPackage(context, packageName);
            baseUrl = selPackage.optString("url", null);
            manifestUrl = selPackage.optString("manifestUrl", null);
        }
        catch (Exception e) {
            // gobble, fall through
        }

        if (baseUrl == null) {
            baseUrl = Config.getString("packagesUrl") + "/" + packageName;
        }

        // check for pre-production
        // Get active config
        String configFilePart = Config.getUrl();
        if(!TextUtils.isEmpty(configFilePart) && configFilePart.contains("config-pre-production.json")) {
            Log.i(LOG_ID, "VSPROD-1032.  getManifestUrl() Pre-production " +
                    "detected.  Original baseUrl: " + baseUrl);
            if(baseUrl.contains("/production/")) {
                baseUrl = baseUrl.replace("/production/", "/pre-production/");
            } else {
                // Insert the pre-production folder
                int index;
                index = Utils.ordinalIndexOf(baseUrl, "/", baseUrl.contains("viewspot-studio-configs")?5:4);
                if(index > 0) {
                    baseUrl = baseUrl.substring(0, index+1) + "pre-production/" + baseUrl.substring(index + 1);
                }
            }
            Log.i(LOG_ID, "VSPROD-1032.  onJSONLoagetManifestUrl() Pre-production " +
                    "detected.  New baseUrl: " + baseUrl);
        }

        return manifestUrl == null ? baseUrl + "/manifest.json" : manifestUrl;
    }

    /**
     * A file needs downloading unless its etag matches the stored etag for its URL, or any of its
     * "alts" is up to date. Any exception counts as needing a download. A name containing "lib_vc"
     * whose number after "lib_vc" is not the current version code is then skipped regardless.
     */
    private static boolean isNeedingDownload(String baseUrl, JSONObject jf)
    {
        // ret stays true through the etag checks; etag and alt matches return early and so skip
        // the version-code rule below, which alone can set ret to false.
        boolean ret = true;
        
        // check if the most recent manifest entry seen for this file
        // matches our current etag in the manifest
        try {
            String furl = fileUrl(baseUrl, jf);
            String etag = jf.optString("etag", null);

            // An entry without an etag is never taken as current by its own etag.
            if (etag != null) {
                String letag = Persistence.getETag(furl);
                Log.i(LOG_ID, "  last_etag: " + letag + ",  cur_etag: " + etag);
                if (letag != null && letag.equals(etag)) {
                    Log.i(LOG_ID, " etag match: " + furl);
                    return false;
                }
            }

            // check alternate versions based on locality as well
            JSONArray jlarray = jf.optJSONArray("alts");
            // Alts are checked recursively with the same base URL, and the recursive call applies
            // the version-code rule too, so an alt skipped for its version also makes this entry
            // count as not needing download.
            if (jlarray != null) {
                for (int i = 0;  i < jlarray.length();  i++) {
                    JSONObject loc = jlarray.getJSONObject(i);
                    // as soon as any alternate is up to date, no download is needed
                    if (!isNeedingDownload(baseUrl, loc))
                        return false;
                }
            }
        }
        catch (Exception e) {
            // something bad when wrong, just mark as download
        }

        //Check if the package is for the correct library
            try {
                String fileName = jf.getString("name");
                if (fileName.contains("lib_vc")) {
                    //Check version code at end of name
                    if (!fileName.matches("(?s).*lib_vc" + SystemConfig.packageVersionCode + "(\\D.*)?")) {
                        Log.i(LOG_ID, "isNeedingDOwnload() Skipping file: " + fileName);
                        ret = false;
                    }
                }
            } catch (Exception e) {
                // A missing name is only logged and leaves ret unchanged.
                Log.d(LOG_ID, "isNeedingDOwnload() Exception processing" + jf.toString());
            }

        return ret;
    }

    /**
     * A per-file url wins; otherwise base and name are joined, e.g. B and a.zip give B/a.zip, and
     * a missing name gives B/. The result is the key for stored etags in isNeedingDownload.
     */
    public static String fileUrl(String baseUrl, JSONObject jsonObject)
    {
        // fully qualified URL per-file
        String fileUrl = jsonObject.optString("url", null);
        if (fileUrl == null) {
            fileUrl = baseUrl + "/" + jsonObject.optString("name", "");
        }
        
        return fileUrl;
    }
    
    public static void showWifiAlert(Context ctx)
    {
        // The dialog is shown only for an Activity context; any other context is just logged.
        if (ctx instanceof Activity) {
            Config.showNetworkErrorDialog(ctx, 3000L, "Error downloading content", "no connection (mirror)");
        }
        else {
            Log.w(LOG_ID, "Can't show network error dialog!");
        }
    }

    /**
     * With a package map, the first source in array order whose filter is absent or evaluates true
     * wins, and null is returned if none does; a package or sources list missing from the map
     * throws. Without a map, the legacy packages entry is returned, throwing if absent.
     */
    public static JSONObject selectPackage(Context context, String packageName)
            throws Exception
    {
        JSONObject matched = null;
        
        // check for package map in config;
        // if not present, fall back to the legacy packages map
        JSONObject packageMap = Config.getPackageMap();
        if (packageMap != null) {
            JSONObject pmEntry = packageMap.getJSONObject(packageName);
            JSONArray sources = pmEntry.getJSONArray("sources");

            // One Eval serves every filter tested in this call.
            Eval eval = new Eval(new MiscHelper(context));
            for (int ix = 0;  ix < sources.length();  ix++) {
                JSONObject pentry = sources.getJSONObject(ix);

                // an entry without a filter always matches
                JSONArray filter = pentry.optJSONArray("filter");
                if (filter == null) {
                    matched = pentry;
                    break;
                }
                else {
                    // check if entry matches; short-circuit on first match
                    if (eval.boolValue(eval.eval(filter))) {
                        matched = pentry;
                        break;
                    }
                }
            }
        }
        else {
            // fall back to legacy package map
            JSONObject packages = Config.getObject("packages");
            matched = packages.getJSONObject(packageName);
        }

        return matched;
    }
    
    /* broadcast content handling */
    private BroadcastReceiver bReceiver = new BroadcastReceiver()
    {
        // A package URL change cancels every session and clears refresh times, so the next sync is
        // not held back by the cooldown.
        public void onReceive(Context context, Intent intent)
        {
            if (LibConstants.ACTION_PACKAGE_URL_CHANGED.equals(intent.getAction())) {
                cancelAllSessions(true);
            }
        }
    };
}
