/*
 * Loads JSON objects from http(s) or file URLs and returns a Response holding the parsed object,
 * an etag, a last-modified time, a status code and a not-modified flag. Every synchronous
 * loadFromUrl overload ends in the three-argument version. It sends the stored etag as
 * If-None-Match, while file URLs go to loadFromFileUrl, which reads under _filesDir and makes its
 * etag from a CRC32 of the content. On success both paths add __etag, __mtime and __ltime keys to
 * the object. Callback overloads run the same load on an AsyncTask, and separate helpers write
 * JSON to files and read it from files or streams.
 */
package com.welvatro.demo.lib;

import android.os.AsyncTask;

import com.welvatro.util.Log;
import com.welvatro.util.Persistence;
import com.welvatro.util.TimeSync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONLoader {

    private static final String LOG_ID = "JSONLoader";

    //----------------------------------------------------------
    public static File _filesDir;

    public static void setFilesDir(File filesDir) {
        _filesDir = filesDir;
    }

    //-----------------------------------------------------------
    public static class Response {
        /**
         * Null when the body was absent, not a 200, or failed to parse.
         */
        public JSONObject   obj;
        public String       etag;
        public boolean      unmodified;
        public long         mtime;
        /**
         * Defaults to 200, so the JSONObject constructor yields a 200 response.
         */
        public int          statusCode = HttpURLConnection.HTTP_OK;

        public Response(int statusCode) {
            this.statusCode = statusCode;
        }

        public Response(JSONObject obj) {
            this.obj = obj;
        }
    }

    private static Response loadFromFileUrl(URL iurl, boolean restart) {
        Response response = null;
        String responseData;

        try {
            Log.i(LOG_ID, "---------- JSONLoader.loadFromFileUrl(): " + iurl.toString());

            String path = iurl.getPath();
            File f = new File(_filesDir, path);

            Log.i(LOG_ID, "--- file = " + f.toString());

            String line;

            try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
                StringBuilder stringBuilder = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }

                responseData = stringBuilder.toString();
            } catch (Exception eek) {
                Log.e(LOG_ID, "Error reading file " + eek.toString());
                // A read failure returns null; no Response is built.
                return response;
            }
        } catch (Exception eek) {
            Log.e(LOG_ID, eek.toString());
            Log.e(LOG_ID, "Caught exception: ", eek);
            return response;
        }

        try {
            long lastMtime = 0;
            // Looked up by the full URL string, while the HTTP path looks it up by name.
            String lastETag     = Persistence.getETag(iurl.toString());

            if (null != lastETag) {
                Log.i(LOG_ID, "------------------------------- last etag: " + lastETag + " for: " + iurl.toString());
            }

            // the file's etag is derived from a checksum of its contents
            CRC32 crc = new CRC32();
            crc.reset();
            crc.update(responseData.getBytes());
            // The etag is the prefix followed by the CRC32 value in decimal, so identical content
            // always gives the same etag.
            String newETag = "etag_crc_" + crc.getValue();

            // Parsed before the Response exists, so invalid JSON is caught below and null is
            // returned.
            JSONObject jobj = new JSONObject(responseData);

            response = new Response(HttpURLConnection.HTTP_OK); // fake it
            
            // An unchanged file gets status 304 and unmodified set, but unlike the HTTP path, obj
            // is still filled in.
            if (null != lastETag && newETag.equals(lastETag)) {
                // file has not changed - unmodified == true
                Log.i(LOG_ID, "---- file is unchanged: " + iurl.toString());
                response.statusCode = HttpURLConnection.HTTP_NOT_MODIFIED;
                response.unmodified = true;
            } else {
                Log.i(LOG_ID, "---- file is new: " + iurl.toString());
            }

            jobj.put("__etag", newETag);
            // Files have no modification header, so __mtime and mtime are always 0 here.
            jobj.put("__mtime", lastMtime);
            jobj.put("__ltime", TimeSync.currentTimeMillis());

            response.obj   = jobj;
            response.etag  = newETag;
            response.mtime = lastMtime;

        } catch (Exception eek) {
            Log.e(LOG_ID, "Error parsing file " + eek.toString());
        }

        return response;
    }

    //-------------------------------------------------------------------------------
    public static Response loadFromUrl(String name, boolean restart) {
        // The name serves as both the etag key and the URL.
        return loadFromUrl(name, name, restart);
    }

    public static Response loadFromUrl(String name, String url, boolean restart) {
        Response ret = null;
        HttpURLConnection conn = null;

        try {
            Log.i(LOG_ID, "---------- JSONLoader.loadFromUrl(): " + url + ",  " + restart);
            URL iurl = new URL(url);

            if (iurl.getProtocol().equals("file")) {
                return loadFromFileUrl(iurl, restart);
            }

            conn = (HttpURLConnection) iurl.openConnection();

            // With restart set, the etag stored under name is sent as If-None-Match, so the server
            // can answer 304 with no body.
            if (restart) {
                String lastETag = Persistence.getETag(name);

                if (null != lastETag) {
                    Log.i(LOG_ID, "------------------------------- last etag: " + lastETag + " for: " + url + "  /  " + name);
                    conn.setRequestProperty("If-None-Match", lastETag);
                }
            }

            UrlHelper.configureForDownload(conn);

            long t1 = System.currentTimeMillis();
            conn.connect();
            long t2 = System.currentTimeMillis();
            // The server's Date header, with the times taken just before and after connect, lets
            // TimeSync correct its clock offset; -1, meaning no header, skips that.
            long serverTimestamp = conn.getHeaderFieldDate("Date", -1);
            if (0 < serverTimestamp) {
                TimeSync.adjustError(t1, serverTimestamp, t2);
            }

            // Built for any status code; statuses other than 200 and 304 return this Response with
            // obj null and only a warning logged.
            ret = new Response(conn.getResponseCode());

            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                String responseData = null;
                String lastETag     = conn.getHeaderField("etag");
                // -1 when the header is absent.
                long lastMtime = conn.getHeaderFieldDate("last-modified", -1);

                // grab the bytes as a string

                try {
                    conn.getContentLength();
                } catch ( Exception ex ) {
                    // never mind
                }

                InputStream inputStream = conn.getInputStream();

                String line;
                // Decoded with the platform default charset; readLine drops line endings, and a
                // newline is appended after each line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();

                while ( (line = reader.readLine()) != null ) {
                    stringBuilder.append(line + "\n");
                }

                inputStream.close();
                responseData = stringBuilder.toString();

                try {
                    JSONObject jobj = new JSONObject(responseData);

                    // org.json removes the key when put is given null, so a response with no etag
                    // header leaves no __etag key.
                    jobj.put("__etag", lastETag);
                    jobj.put("__mtime", lastMtime);
                    jobj.put("__ltime", TimeSync.currentTimeMillis());

                    ret.obj   = jobj;
                    ret.etag  = lastETag;
                    ret.mtime = lastMtime;

                } catch (JSONException jse) {
                    // A parse failure still returns status 200, with obj null.
                    Log.e(LOG_ID, "Error parsing data " + jse.toString());
                }
            }
            else if (HttpURLConnection.HTTP_NOT_MODIFIED == conn.getResponseCode()) {
                ret.unmodified = true;
            }
            else {
                Log.w(LOG_ID, "unexpected HTTP result: " + conn.getResponseCode() + " / " + url);
            }

        } catch (Exception eek) {
            Log.e(LOG_ID, eek.toString());
            Log.e(LOG_ID, "Caught exception: ", eek);
        } finally {
            // Closes the body stream too, however the read ended.
            if (conn != null) conn.disconnect();
        }

        return ret;
    }

    //-------------------------------------------------------------------------------
    public static Response loadFromUrl(String name) {
        // Both of these overloads send the stored etag, since restart is true.
        return loadFromUrl(name, name, true);
    }

    public static Response loadFromUrl(String name, String url) {
        return loadFromUrl(name, url, true);
    }

    //-------------------------------------------------------------------------------
    private static class DownloadTask extends AsyncTask<Void, Void, Response> {
        String   mUrl;
        String   mEtagKey;
        Callback mCallback;

        DownloadTask(String name, String url, Callback callback) {
            mEtagKey = name;
            mUrl = url;
            mCallback = callback;
        }

        @Override
        protected Response doInBackground(Void... voids) {
            // Calls the restart=true overload, so background loads are conditional requests too.
            return loadFromUrl(mEtagKey, mUrl);
        }

        @Override
        protected void onPostExecute(Response response) {
            // Runs on the main thread; response may be null when the load failed early.
            mCallback.onJSONLoaderFetchComplete(mUrl, response);
        }
    }

    // Callback to receive complete events
    public interface Callback {
        void onJSONLoaderFetchComplete(String url, Response response);
    }

    public static AsyncTask loadFromUrl(String name, Callback callback) {
        return loadFromUrl(name, name, callback);
    }

    public static AsyncTask loadFromUrl(String name, String url, Callback callback) {
        DownloadTask downloadTask = new DownloadTask(name, url, callback);
        // The task is already executing when returned; AsyncTask.execute runs tasks one at a time
        // on a shared background thread.
        downloadTask.execute();
        return downloadTask;
    }

    //-----------------------------------------------------------------------------
    public static void writeToFile(String path, Object data) {
        writeToFile(new File(path), data);
    }

    public static void writeToFile(File file, Object data) {
        try {
            // Only JSONObject and JSONArray values are written; any other value is ignored without
            // a log.
            if (data instanceof JSONObject || data instanceof JSONArray) {
                File parent = file.getParentFile();
                if (parent != null) {
                    // Missing parent directories are created so the FileWriter can open the file.
                    parent.mkdirs();
                }

                FileWriter fileWriter = new FileWriter(file);
                // The written text ends in a newline, and any existing file is overwritten.
                fileWriter.write(data.toString() + "\n");
                fileWriter.close();
            }

        } catch (Exception eek) {
            Log.e(LOG_ID, "Caught exception: ", eek);
        }
    }

    //-----------------------------------------------------------------------------
    public static JSONObject loadFromFile(File file) {
        JSONObject ret = null;
        String line;

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            StringBuilder stringBuilder = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }

            try {
                // Returns null on a read or parse failure, each logged separately.
                ret = new JSONObject(stringBuilder.toString());
            } catch (Exception eek) {
                Log.e(LOG_ID, "Error parsing file " + eek.toString());
            }

        } catch (Exception eek) {
            Log.e(LOG_ID, "Error reading file " + eek.toString());
        }

        return ret;
    }

    public static JSONObject load(InputStream inputStream) {
        JSONObject ret = null;

        try {
            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }

            // The stream is closed here after a full read, so callers should not read from it
            // again.
            inputStream.close();
            ret = new JSONObject(stringBuilder.toString());

        } catch (Exception eek) {
            Log.e(LOG_ID, "Caught exception: ", eek);
        }

        return ret;
    }
    //--------------------------------------------------------------------------------------
}
