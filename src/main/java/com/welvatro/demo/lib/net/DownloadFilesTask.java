package com.welvatro.demo.lib.net;

import android.content.Context;
import android.os.AsyncTask;

import com.welvatro.demo.lib.Config;
import com.welvatro.demo.lib.LibVersion;
import com.welvatro.demo.lib.PackageContainer;
import com.welvatro.demo.lib.PackageMirror;
import com.welvatro.demo.lib.RemoteFile;
import com.welvatro.util.Log;
import com.welvatro.util.ZipExpander;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handle downloading of package files in background
 */
public class DownloadFilesTask extends AsyncTask<Void, Integer, Boolean> {

    private final static String LOG_ID = DownloadFilesTask.class.getSimpleName();

    private final String _baseUrl;
    private final String _packageName;
    private final Context _ctx;
    String mPackage;
    File mTargetFile;

    private ArrayList<JSONObject> _files;
    private final ConcurrentLinkedQueue<JSONObject> _downloadedFiles;
    private final JSONObject mManifest;

    private final PackageMirror.MirrorListener _listener;

    int percentLast = -1;

    /**
     * Constructor
     * @param ctx A context used to interact with the platform.
     * @param baseUrl The top-level package URL.
     * @param packageName Name of the package to act on.
     * @param files A list of file objects to sync.
     * @param downloadedFiles A concurrent list of files that the code has finished downloading.
     * @param listener An optional listener for registering progress updates.
     * @param manifest Object representation of the manifest that describes above files.
     */
    public DownloadFilesTask(Context ctx, String baseUrl, String packageName, ArrayList<JSONObject> files,
                             ConcurrentLinkedQueue<JSONObject> downloadedFiles, JSONObject manifest,
                             PackageMirror.MirrorListener listener) {
        this._ctx = ctx.getApplicationContext();
        this._baseUrl = baseUrl;
        this._packageName = packageName;
        this._files = files;
        this._downloadedFiles = downloadedFiles;
        this._listener = listener;
        this.mManifest = manifest;
    }

    private void doExtractJarLibs(JSONObject fileInfo) {
        try {
            String libDir = fileInfo.getString("name");
            String libDirAbsPath = PackageContainer.resolveAssetFilename(this.mPackage, libDir, true);
            ZipExpander.expandLibs(_ctx, libDirAbsPath, "override-");
        } catch (Exception e) {
            Log.e(LOG_ID,"Exception extracting upgrade libs: ",e);
        }
    }
    /**
     * Unzip the downloaded file into the destination named in its "unzip" info.
     * @param fileInfo the download data for this file.
     */
    private void doFileUnzip(JSONObject fileInfo) throws Exception {
        try {
            JSONObject unzipInfo = fileInfo.getJSONObject("unzip");
            String name = unzipInfo.getString("dest");
            String targetDirPath = PackageContainer.resolveAssetPath(this.mPackage, name, true);
            if (!targetDirPath.endsWith("/"))
                targetDirPath += "/";
            File targetDir = new File(targetDirPath);

            Log.i(LOG_ID,"doFileUnzip(): "+targetDir.getAbsolutePath()+" <-- "+mTargetFile.getAbsolutePath());
            ZipExpander.expandZip(new BufferedInputStream(new FileInputStream(mTargetFile)),targetDir);
        } catch (Exception e) {
            Log.e(LOG_ID,"Caught exception: ",e);
            // The file fails its sync and is fetched and unpacked again.
            mTargetFile.delete();
            throw e;
        }
    }

    /**
     * Run the post-install actions for a downloaded file: unzip it, or extract its libs.
     * @param fileInfo the download data for this file.
     */
    private void doFilePostInstallActions(JSONObject fileInfo) throws Exception {
        // Check for unzip flag
        if (fileInfo.has("unzip")) {
            doFileUnzip(fileInfo);
        } else if (fileInfo.optJSONObject("ext_lib") != null) {
            JSONObject extLibInfo = fileInfo.optJSONObject("ext_lib");
            if (extLibInfo.optInt("lib_version", 0) > LibVersion.intVersion) {
                doExtractJarLibs(fileInfo);
            }
        }
    }
    /**
     *
     * @param fileInfo a JSONObject containing the download data for this file.
     * @param current zero-indexed current file number.
     * @param total number of files to process.
     * @return the result of the sync; {@code false} if there was an error.
     */
    protected boolean downloadFile(JSONObject fileInfo, int current, int total) {
        try {
            percentLast = -1;
            this.publishProgress(current, total, 0);

            this.mPackage = fileInfo.optString("force_package", this._packageName);

            final String name = fileInfo.getString("name");
            this.mTargetFile = new File(PackageContainer.resolveAssetPath(this.mPackage, name, true));
            final RemoteFile remoteFile = new RemoteFile(this.mTargetFile);
            remoteFile.setAttrs(fileInfo);
            remoteFile.setSources(this.mManifest.optJSONObject("source"));
            remoteFile.setDefaultUrl(new URL(PackageMirror.fileUrl(this._baseUrl, fileInfo)));
            remoteFile.setProgressListener(
                    new RemoteFile.ProgressListener() {
                        @Override
                        public void onProgress(final long loaded, final long size) {
                            int percent = (int) (100L * loaded / size);
                            if (percent == 100) {
                                if (loaded != size) {
                                    percent = 99;
                                }
                            }

                            if (percent != percentLast) {
                                percentLast = percent;
                                DownloadFilesTask.this.publishProgress(current, total, percent);
                            }
                        }
                    });

             boolean result = remoteFile.sync();

            // Only run post-install actions and record the file when the sync actually changed it.
            if (result && remoteFile.getModified()) {
                this.doFilePostInstallActions(fileInfo);
                this._downloadedFiles.add(fileInfo);
            }

            return result;

        } catch (Exception e) {
            Log.e(LOG_ID,"Caught exception: ",e);
            return false;
        }
    }

    /**
     * Perform sync of the files, retrying and falling back to alternates as configured.
     */
    @Override
    protected Boolean doInBackground(Void... args) {
        Log.i(LOG_ID,"doInBackground(): "+this._packageName);
        boolean wholeSuccess = true;
        int current = 0;
        ArrayList<JSONObject> downloadFiles = this._files;
        int fileTotal = downloadFiles.size();
        for (JSONObject fileInfo : downloadFiles) {
            if (this.isCancelled())
                break;
            int attempts = Config.getInt("download_attempts",1);
            boolean okay = false;
            while (attempts-- > 0) {
                if (okay || this.isCancelled())
                    break;
                okay = this.downloadFile(fileInfo,current,fileTotal);
                if (!okay) {
                    // Attempt to download from mirrors that are listed (if any)
                    try {
                        if (fileInfo.has("alts")) {
                            JSONArray arr = fileInfo.getJSONArray("alts");
                            Log.i(LOG_ID,"--- download failed, trying alts: "+fileInfo.toString());
                            for (int i=0; !okay && i<arr.length(); i++) {
                                if (this.isCancelled())
                                    break;
                                okay = this.downloadFile(arr.getJSONObject(i),current,fileTotal);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(LOG_ID,"Caught exception: ",e);
                        okay = false;
                    }
                }
            }

            // Rollup status
            wholeSuccess = wholeSuccess & okay;

            current++;
        }
        if (this.isCancelled()) {
            Log.i(LOG_ID,"doInBackground(): Task cancelled for package "+this._packageName);
        }
        return wholeSuccess;
    }

    /**
     * Callback to update the progress of a download
     * @param values The current progress: a 3-tuple as follows: [0] the current file number (starting with 0); [1]
     *               the total number of files in the update; [2] the download progress of the current file, from
     *               0-100.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        if (_listener != null)
            _listener.onProgress(this._packageName,values[0],values[1],values[2]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Log.i(LOG_ID,"-------- downloading finished, package: "+this._packageName+", result = "+result);
        if (_listener != null)
            _listener.onComplete(this._packageName,result);
    }

}
