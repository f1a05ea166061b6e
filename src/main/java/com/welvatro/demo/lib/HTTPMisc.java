/*
 * Fetches a URL over HttpURLConnection and packs the outcome into a Response holding the status
 * code, plus the body, ETag and Last-Modified time on a 200. The one-argument form blocks the
 * calling thread. The callback form runs the same fetch in an AsyncTask and hands the result to
 * the Callback on the main thread. The fetch can send a stored ETag so that the server may answer
 * 304, and it passes the server's Date header to TimeSync.
 */
package com.welvatro.demo.lib;

import android.os.AsyncTask;

import com.welvatro.util.IOUtils;
import com.welvatro.util.Log;
import com.welvatro.util.Persistence;
import com.welvatro.util.TimeSync;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPMisc {
  
  static private final String LOG_ID = "HTTPMisc";
  
  static public File _filesDir;
  
  public static interface Callback {
    public void onHTTPMiscFetchComplete(String url, Response response);
  }

  static public class Response {
    public String obj;
    public String etag;
    public long mtime;
    public boolean unmodified;
    
    /**
     * Stays 200 when the body constructor is used; the status constructor leaves obj null until a
     * 200 body is read.
     */
    public int statusCode = 200;
    
    public Response(String obj) {
      this.obj = obj;
    }

    public Response(int status) {
      this.statusCode = status;
    }
  };

  static private class DownloadTask extends AsyncTask<Void, Void, Response> {
    String mUrl;
    Callback mCallback;
    
    DownloadTask(String url, Callback callback) {
      mUrl = url;
      mCallback = callback;
    }

    @Override
    protected Response doInBackground(Void... params) {
      return loadFromUrl(mUrl);
    }

    @Override
    protected void onPostExecute(Response response) {
      // Runs on the main thread, and response is null when the fetch threw.
      mCallback.onHTTPMiscFetchComplete(mUrl, response);
    }
  }

  static public void loadFromUrl(String url, Callback callback) {
    
    DownloadTask task = new DownloadTask(url, callback);
    task.execute();
  }

  static public Response loadFromUrl(String url) {
    // Plain fetches send no If-None-Match header, so they never receive a 304 for a known ETag.
    return loadFromUrl(url, false);
  }

  static public Response loadFromUrl(String url, boolean addIfNoneMatch) {
    
    Response response = null;
    HttpURLConnection connection = null;
    
    try {
      
      Log.i(LOG_ID, "---------- HTTPMisc.loadFromUrl(): " + url + ",  " + addIfNoneMatch);
      URL mUrl = new URL(url);

      connection = (HttpURLConnection) mUrl.openConnection();

      // -- Optional new-"etag" server check:
      if (addIfNoneMatch) {
        // This only reads the stored ETag; the new one is handed back in Response.etag.
        String etag = Persistence.getETag(url);
        if (etag != null) {
          Log.i(LOG_ID, "------------------------------- last etag: " + etag + " for: " + url);
          connection.setRequestProperty("If-None-Match", etag);
        }
      }
      UrlHelper.configureForDownload(connection);

      // The times taken just before and after connect bracket the round trip in which the server
      // stamped its Date header, letting TimeSync bound the clock offset; a missing Date header
      // gives -1 and skips the adjustment.
      long localTimestamp = System.currentTimeMillis();
      connection.connect();
      long localNewTimestamp = System.currentTimeMillis();

      long headerDate = connection.getHeaderFieldDate("Date", -1);
      if (headerDate > 0) {
        TimeSync.adjustError(localTimestamp, headerDate, localNewTimestamp);
      }

      // Every status other than 200 and 304 still returns a Response, with statusCode set and obj
      // null, so callers must check the code.
      response = new Response(connection.getResponseCode());
      
      switch (connection.getResponseCode()) {

      case 200:
        String etag = connection.getHeaderField("etag");
        long mtime = connection.getHeaderFieldDate("last-modified", -1);

        try {
          connection.getContentLength();
        } catch (Exception e) {}
        
        InputStream body = connection.getInputStream();
        // The body is kept as the server sent it, line breaks included.
        response.obj = IOUtils.readStreamToString(body);
        body.close();
        response.etag = etag;
        response.mtime = mtime;
        break;
        
      case 304: // not-modified
        // For a 304, obj and etag stay null and mtime stays 0; the -1 default for mtime applies
        // only on the 200 path.
        response.unmodified = true;
        break;
        
      default:
        Log.w(LOG_ID, "unexpected HTTP result: " + connection.getResponseCode() + " / " + url);
        break;
      }

    } catch (Exception e) {
      Log.e(LOG_ID, e.toString());
      Log.e(LOG_ID, "Caught exception: ", e);
      // A body cut off mid-read is a failure, not the status already stored.
      response = null;
    } finally {
      // Closes the body stream too, however the read ended.
      if (connection != null) connection.disconnect();
    }
    
    return response;
  }
}
