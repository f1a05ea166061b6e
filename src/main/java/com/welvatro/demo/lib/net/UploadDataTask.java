/*
 * Keeps a queue of HTTP POST uploads that survives restarts, because each upload is saved as a
 * file before it is queued. init must run before postInit, which needs the stored context to find
 * the task directory, reloads saved tasks and registers for connectivity events. taskCreate saves
 * a task and starts the queue. checkConnectionAndQueue takes the next task and runs it on a
 * background thread. onPostExecute then deletes the task's file and moves on to the next task, or
 * puts a copy back in the queue and stops until a connection event arrives.
 */
package com.welvatro.demo.lib.net;

import android.content.Context;
import android.os.Bundle;
import android.os.AsyncTask;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.welvatro.demo.lib.Config;
import com.welvatro.demo.lib.DemoActivity;
import com.welvatro.util.IOUtils;
import com.welvatro.util.Log;
import com.welvatro.util.TimeSync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is one upload, and the static members hold the shared queue, the run state and the
 * storage directory.
 */
public class UploadDataTask extends AsyncTask<Void, Void, Boolean> {

    private static final String LOG_ID = UploadDataTask.class.getSimpleName();

    /**
     * Each task file is named by its id plus this suffix, and restoreTasks recovers the id by
     * cutting the suffix off.
     */
    private static final String TASK_SUFFIX = ".task.txt";

    private final URL url;
    private final String id;
    private final String data;
    /**
     * This is filled during the background upload and passed on from onPostExecute after a
     * success.
     */
    private final Queue<JSONObject> logResponses = new LinkedList<>();

    private static Context ctx;
    private static File rootDir;
    /**
     * Holds the last connectivity state reported by ConnectionWatcher, and is cleared by
     * taskFailed until a new event sets it again.
     */
    private static boolean go;
    /**
     * True while a task started by checkConnectionAndQueue has not yet reached taskComplete or
     * taskFailed, so connection events don't start another one.
     */
    private static boolean active;

    private static final Queue<UploadDataTask> tasks = new LinkedList<>();

    private static final ConnectionWatcher.EventHandler connHandler = new ConnectionWatcher.EventHandler() {
        @Override
        public boolean canReceiveEvent(@NonNull String eventId, @Nullable String detail) {
            // Only connectivity events get through this filter; other events never reach onEvent.
            return ConnectionWatcher.EVENT_TYPE.equals(eventId);
        }

        @Override
        public void onEvent(@NonNull String eventId, @Nullable String detail, @Nullable JSONObject data, @Nullable Bundle extra) {
            go = ConnectionWatcher.isConnected();
            // If a task is already running, its completion will pull the next one, so this only
            // restarts a queue that has stopped.
            if (go && !active) {
                checkConnectionAndQueue();
            }
        }
    };

    private UploadDataTask(String id, URL url, String data) {
        this.id = id;
        this.url = url;
        this.data = data;
    }

    @SuppressWarnings("unused")
    public static UploadDataTask queuePost(@NonNull String url, @NonNull String postData) throws IOException {
        return queuePost(new URL(url), postData);
    }

    public static UploadDataTask queuePost(@NonNull URL url, @NonNull String postData) throws IOException {
        return taskCreate(url, postData);
    }

    // Early initialization
    public static void init(Context context) {
        // The Application context remains available for the lifetime of the process, so hold that.
        if (ctx == null) {
            ctx = context.getApplicationContext();
        }
    }

    // Late initialization: sets up the task directory, restores stored tasks and watches connectivity.
    public static void postInit() {
        if (rootDir == null) {
            // ctx comes from init; if init was not called first, this line throws.
            rootDir = new File(ctx.getFilesDir(), "upload_tasks");
            if (!rootDir.exists()) {
                if (!rootDir.mkdir()) {
                    Log.e(LOG_ID, "Couldn't create upload_tasks queue directory! Attempting to continue anyway...");
                }
            }
            // Tasks from earlier runs are queued before the connection handler is bound, so the
            // first connection event can start them.
            restoreTasks();
            ConnectionWatcher.bind(connHandler, null);
        }
    }


    /**
     * AsyncTask.execute must be called on the main thread, so every caller has to be there too.
     */
    @MainThread
    protected static void checkConnectionAndQueue() {
        if (tasks.isEmpty()) {
            active = false;
        } else if (go) {
            try {
                // A task that is polled is removed from the queue, so after a failure only the
                // copy added by taskFailed remains in it.
                UploadDataTask task = tasks.poll();
                task.execute();
                active = true;
            } catch (Exception e) {
                Log.e(LOG_ID, "Couldn't poll a task from the non-empty queue (concurrent modification?): ", e);
            }
        } else {
            Log.i(LOG_ID, "Not connected; " + tasks.size() + " tasks delayed.");
            active = false;
        }
    }

    protected static void taskComplete(String id) {
        // The file is deleted only after a success, so a failed or interrupted upload is found
        // again by restoreTasks on the next start.
        File inFile = new File(rootDir, id + TASK_SUFFIX);
        if (!inFile.delete()) {
            Log.e(LOG_ID, "Couldn't delete persistence file for " + id);
        }

        checkConnectionAndQueue();
    }

    protected static void taskFailed(UploadDataTask task) {
        // An AsyncTask instance can run only once, so a new instance with the same id, URL and
        // data goes to the back of the queue.
        tasks.add(task.cloneTask());

        // stop the queue until the connection has been tested again
        active = false;
        go = false;
        // The queue stays stopped until this test produces a connection event that sets go to true
        // again.
        ConnectionWatcher.getInstance().testConnection(null, false);
    }

    protected static UploadDataTask taskCreate(URL url, String postData) throws IOException {
        // The loop ends only when createNewFile makes a new file, and then it returns. An
        // IOException, for example from a missing directory, goes to the caller.
        for (int index=0; ; index++) {
            // For example, the id looks like "<millis>_host-0". If that file exists, the next pass
            // builds "<new millis>_host-1", because the clock is read again on every pass.
            String id = String.format(Locale.CANADA, "%d_%s-%d", System.currentTimeMillis(),
                    url.getHost(), index);

            File outFile = new File(rootDir, id + TASK_SUFFIX);
            if (!outFile.createNewFile()) {
                continue;
            }

            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8");
            // File layout: the URL, a newline, then the raw POST body. restoreTasks reads the URL
            // from the first line, taking the text before any tab.
            out.write(url.toString() + '\n' + postData);
            out.close();

            UploadDataTask task = new UploadDataTask(id, url, postData);
            tasks.add(task);
            // The task is on disk before it joins the queue, so it survives a restart even if it
            // never runs.
            checkConnectionAndQueue();
            return task;
        }
    }

    private static void restoreTasks() {
        try {
            for (File inFile : rootDir.listFiles()) {
                if (inFile.isFile() && inFile.getName().endsWith(TASK_SUFFIX)) {
                    try {
                        String id = inFile.getName();
                        id = id.substring(0, id.length() - TASK_SUFFIX.length());

                        InputStream fis = new FileInputStream(inFile);
                        String fileStr = IOUtils.readStreamToString(fis);
                        int end = fileStr.indexOf('\n');
                        // Only the first tab-separated field of the header line is used, as the
                        // URL.
                        String[] split = fileStr.substring(0, end).split("\t");
                        URL url = new URL(split[0]);
                        // The rest after the first newline is the body, newlines included, as
                        // taskCreate wrote it.
                        fileStr = fileStr.substring(end+1, fileStr.length());

                        UploadDataTask task = new UploadDataTask(id, url, fileStr);

                        tasks.add(task);

                    } catch (MalformedURLException e) {
                        Log.e(LOG_ID, "Stored task is invalid, deleting: ", e);
                        if (!inFile.delete()) {
                            // The bad file stays on disk and is tried again on each restore.
                            Log.e(LOG_ID, "... or not.");
                        }
                    } catch (IOException e) {
                        Log.e(LOG_ID, "Couldn't find/read task file " + inFile.getName(), e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_ID, "Unexpected exception while restoring tasks; Some are not loaded: ", e);
        }
    }

    protected UploadDataTask cloneTask() {
        return new UploadDataTask(id, url, data);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean responseOk = false;
        try {
            Log.i(LOG_ID, "------------------------------- " + id + " starting data upload to: " + url);
            Log.d(LOG_ID, "------------------------------- data (prev. actionString): " + data);

            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Reads the timeout in milliseconds from the config, with a default of 60 000 (one
            // minute).
            conn.setConnectTimeout(Config.getInt("logConnectTimeout", 60 * 1000));
            conn.setDoOutput(true);

            // ul and el are taken just before and just after connect, so TimeSync gets a time
            // window around the moment the server stamped its Date header.
            final long ul = System.currentTimeMillis();
            conn.connect();
            final long el = System.currentTimeMillis();

            OutputStream os = conn.getOutputStream();
            byte[] dataBytes = data.getBytes();
            int dataLen = dataBytes.length;
            os.write(dataBytes, 0, dataLen);
            try {
                os.close();
            } catch (Exception ignored) {
            }

            //read the response
            int responseCode = conn.getResponseCode();

            // Returns -1 when the response has no Date header, and then no clock adjustment is
            // made.
            long serverTime = conn.getHeaderFieldDate("Date", -1);
            if (serverTime > 0) {
                TimeSync.adjustError(ul, serverTime, el);
            }

            // Only a 200 counts as success. If the body is missing or not JSON, the task still
            // succeeds. Any other code, or any exception, returns false and leads to taskFailed.
            if (responseCode == 200) {
                try {
                    InputStream inputStream = conn.getInputStream();
                    parseJSONResult(inputStream);
                } catch (Exception ignored) {
                }
                responseOk = true;
            }

            Log.i(LOG_ID, "------------------------------- upload complete, response: " + responseCode);
        } catch (Exception e) {
            Log.w(LOG_ID, "------------------------------- upload error: " + e.toString());
        }
        return responseOk;
    }

    private void parseJSONResult(InputStream is) throws Exception {
        // read the response from server
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            result.append(line);
            // Each line keeps a newline after it, so the text passed to JSONObject has the same
            // line breaks.
            result.append('\n');
        }

        is.close();

        // parse into json
        try {
            JSONObject json = new JSONObject(result.toString());
            logResponses.add(json);
        } catch (JSONException e) {
            Log.e(LOG_ID, "Error parsing data " + e.toString());
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Log.i(LOG_ID, "------ *^*^*^*^*^*^*^*^*^*^*^*^   onPostExecute, result = " + result);

        if (result) {
            // Deletes the file and starts the next task before the responses are handed on, so an
            // error in processLogResponses cannot stop the queue.
            taskComplete(id);
            try {
                DemoActivity.processLogResponses(logResponses);
            } catch (Exception ignored) {}
        } else {
            taskFailed(this);
        }
    }

}
