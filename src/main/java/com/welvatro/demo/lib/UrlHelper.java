/*
 * Prepares HTTP connections that carry device-identifying headers, and uploads a local file to a
 * URL on a background AsyncTask. uploadFile wraps the file in an UploadTask, which opens the
 * connection, applies configureForUpload and through it addHeaders, streams the file as the
 * request body, and treats a 200 reply as success. The outcome is only logged, and the caller
 * never receives it.
 */
package com.welvatro.demo.lib;

import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;

import com.welvatro.demo.lib.ApkConfig;
import com.welvatro.util.Log;
import com.welvatro.util.SystemConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlHelper {
	public static final String LOG_ID = "UrlHelper";
	public static long _debug0 = 0;
	public static long _debug1 = 0;
	public static long _debug2 = 0;
	public static long _debug3 = 0;
	public static long mRequestCounter = 0;

	/**
	 * Every request carries the library version, device model, device id, time since boot and
	 * wall-clock millis, and the ApkConfig unique id; each time is turned into a string by
	 * concatenating it with an empty string.
	 */
	public static void addHeaders(HttpURLConnection conn) {
		conn.setRequestProperty("X-Lib-Version", LibVersion.version);
		conn.setRequestProperty("X-Model", Build.MODEL);
		conn.setRequestProperty("X-Device-ID", SystemConfig.deviceId);
		conn.setRequestProperty("X-os-elapsed-realtime", ""
				+ SystemClock.elapsedRealtime());
		conn.setRequestProperty("X-os-current-time", ""
				+ System.currentTimeMillis());
		conn.setRequestProperty("X-Unique-ID", ApkConfig.getUniqueId());
	}
	
	public static void configureForDownload(HttpURLConnection conn) {
		// Downloads get 15-second connect and read timeouts.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		addHeaders(conn);
	}
	
	/**
	 * Uploads set only the connect timeout and leave the read timeout at the connection's default.
	 */
	public static void configureForUpload(HttpURLConnection conn) {
		conn.setConnectTimeout(15000);
		addHeaders(conn);
	}
	
	public static void uploadFile(String url, String srcPath) {
		File src = new File(srcPath);
		uploadFile(url, src);
	}
	
	public static void uploadFile(String url, File src) {
		// The task runs asynchronously, so this returns before the upload finishes, and the caller
		// gets no result.
		UploadTask task = new UploadTask(url);
		task.setSource(src);
		task.execute();
	}
	
	public static class UploadTask extends AsyncTask<Void, Void, Boolean> {
        private String          url;
        private File            file;
		
        public UploadTask(String url) {
        	this.url = url;
        }
        
        public void setSource(File file) {
        	this.file = file;
        }
        
        @Override
		protected Boolean doInBackground(Void... params) {
            boolean rc = false;
            HttpURLConnection conn = null;
            try {
            	Log.i(LOG_ID, "------------------------------- starting file upload");
            	conn = (HttpURLConnection)(new URL(this.url)).openConnection();
            	configureForUpload(conn);
            	// The local path of the file is sent as a header alongside the body.
            	conn.setRequestProperty("X-Src-File", file.getPath());
            	// setDoOutput must come before connect so that the connection accepts a request
            	// body.
            	conn.setDoOutput(true);
            	conn.connect();
            	OutputStream  out = new BufferedOutputStream(conn.getOutputStream());
				InputStream in = new BufferedInputStream(new FileInputStream(file));
				byte buffer[]   = new byte[8192];
				int len;

				try {
					// Copies in 8 KB chunks until read returns -1 at end of file, and the finally
					// block closes the input even if a write throws.
					while((len = in.read(buffer, 0, buffer.length)) > -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					in.close();
				}
				// Closing the buffered output flushes the tail of the body, and an error here is
				// ignored.
				try {
					out.close();
				} catch(Exception e) {
				}
				
				int responseCode = conn.getResponseCode();
				
				// Only 200 counts as success, so another 2xx code such as 201 yields false.
				rc = (responseCode == HttpURLConnection.HTTP_OK);
            	Log.i(LOG_ID, "------------------------------- file upload complete response: " + responseCode);
            	
            } catch(Exception e) {
            	// Any failure, such as a missing file or a malformed URL, leaves rc false.
            	Log.i(LOG_ID, "------------------------------- upload error: " + e.toString());
            } finally {
            	// Closes the response stream too.
            	if (conn != null) conn.disconnect();
            }
            
			return new Boolean(rc);
		}
        
        @Override
		protected void onPostExecute(Boolean result) {
        	Log.i(LOG_ID, "------ *^*^*^*^*^*^*^*^*^*^*^*^   onPostExecute, result = " + result);
        }
	}
}
