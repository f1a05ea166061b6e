/*
 * Mirrors the files listed in a JSON manifest into public external storage on a background thread.
 * start reads a per-manifest timestamp from the activity's private preferences and calls
 * loadManifest once the refresh interval has passed. loadManifest builds the RemoteFile queue, and
 * load drains it on a new thread, downloading each file into a dot-prefixed temp file that is then
 * renamed. The static runningMirror keeps one mirror active, because load stops the previous one
 * first. After a drained queue with at least one file in place, the thread stores the time if
 * there were no errors, and may reboot or broadcast a media rescan as manifest flags ask.
 */
package com.welvatro.demo.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;

import com.welvatro.util.IOUtils;
import com.welvatro.util.Log;
import com.welvatro.util.Persistence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublicContentMirror {
	public static final String LOG_ID = "PublicContentMirror";

	/**
	 * Set by load and cleared by finished, only when it still points to the finishing instance.
	 */
	public static PublicContentMirror runningMirror = null;
	public interface DownloadListener {
		abstract public void onProgress(String key, int current, int total, int errors);
		abstract public void onComplete(String key);
	};
	
	/**
	 * srcUrl holds the escaped URL, while name keeps the raw manifest name used for the local
	 * file.
	 */
	public class RemoteFile {
		protected final String srcUrl;
		protected final String destPath;
		protected final String name;
		
		public RemoteFile(String srcUrl, String destPath, String name) {
			this.srcUrl = srcUrl;
			this.destPath = destPath;
			this.name = name;
		}
		
		public String toString() { return "[RemoteFile: " + srcUrl + "]"; }

		/**
		 * Used for logging and as the path passed to Persistence.putETag.
		 */
		public String getDestination() {
			return destPath+"/"+name;
		}		
	};
	
	private ArrayList<RemoteFile> _files;
	private JSONObject _manifest;
	private SharedPreferences _prefs;
	private Thread _thread;
	/**
	 * Only incremented here, so it accumulates across every load on the same instance.
	 */
	private int _errors = 0;
	private String _manifestUrl;
	private String _prefsKey;
	private Activity _ctx;
	private int _delay_secs;
	
	public PublicContentMirror(Activity ctx, String manifestUrl) {
		_ctx = ctx;
		_prefs = _ctx.getPreferences(Activity.MODE_PRIVATE);
		_manifestUrl = manifestUrl;
		// Keying by manifest URL gives each manifest its own last-run timestamp.
		_prefsKey = "_last_"+manifestUrl;
	}

	public void start(long refresh_milliseconds) {
		// A missing timestamp reads as 0, which makes t huge and forces a load. With a refresh of
		// 3600000 ms and a last run 1000000 ms ago, t is below the refresh, and the log shows 2600
		// seconds left.
		long last = _prefs.getLong(_prefsKey, 0);		
		long t = System.currentTimeMillis() - last;
		if (t >= refresh_milliseconds) {
			loadManifest();
		}
		else {
			com.welvatro.util.Log.i(LOG_ID, "PublicContentMirror: not invoking, t = "+((refresh_milliseconds-t)/1000));
		}
	}
	
	public void loadManifest() {
		// The list is rebuilt on every call, so a failed manifest fetch leaves it empty and load
		// is not reached.
		_files = new ArrayList<RemoteFile>();
		
		String manifestUrl = _manifestUrl;
    	// A relative manifest path is joined to the configured baseUrl with "/", so "m.json"
    	// becomes baseUrl + "/m.json".
    	if (_manifestUrl.startsWith("http://") == false &&
   			_manifestUrl.startsWith("https://") == false) 
    	{
    		manifestUrl = Config.getString("baseUrl") + "/" + _manifestUrl;
    	}
    	
    	com.welvatro.util.Log.i(LOG_ID, "manifest url = " + manifestUrl);
		
		try {
			JSONLoader.Response r = JSONLoader.loadFromUrl(manifestUrl);
			// A null response maps to -1, which is treated like any non-OK status.
			int statusCode = r != null ? r.statusCode : -1;
			com.welvatro.util.Log.i(LOG_ID, "status = "+statusCode);
			if (statusCode == HttpURLConnection.HTTP_OK) {
				_manifest = r.obj;
				_delay_secs = _manifest.optInt("interfile_delay_sec", 10);

				JSONArray groups = _manifest.getJSONArray("groups");
				for(int i = 0; i < groups.length(); i++) {
					JSONObject group = groups.getJSONObject(i);
					
					String srcPath = group.getString("srcPath");
					String destPath = group.getString("destPath");
					JSONArray files = group.getJSONArray("files");
					for(int j = 0; j < files.length(); j++) {
						String fileName = files.getString(j);
						// Only spaces and square brackets are escaped, so "a b[1].mp4" becomes
						// "a%20b%5b1%5d.mp4"; srcPath is joined to it directly and must end with
						// its own separator.
						fileName = fileName.replaceAll(" ", "%20");
						fileName = fileName.replaceAll("\\[", "%5b");
						fileName = fileName.replaceAll("\\]", "%5d");
						RemoteFile remoteFile = new RemoteFile(srcPath+fileName, destPath, files.getString(j));
						_files.add(remoteFile);
					}
				}
			}
		} 
		catch (Exception e) {
			com.welvatro.util.Log.w(LOG_ID, e.toString());
			com.welvatro.util.Log.e(LOG_ID, "Caught exception: ", e);
		}
		
		if (_files.size() > 0) {
			load();
		}
	}
	
	public void load() {
		// stop interrupts the old thread and runs its finished, so only this mirror's thread
		// drains the new queue.
		if (runningMirror != null) {
			com.welvatro.util.Log.i(LOG_ID, "killing old running mirror thread: " + runningMirror.toString());
			runningMirror.stop();
			runningMirror = null;
		}
		
		com.welvatro.util.Log.i(LOG_ID, "want to load: " + _files.toString());
		
		final PublicContentMirror owner = this;
		runningMirror = this;
		_thread = new Thread(new Runnable() {
			public void run() {
				boolean filesDownloaded = false;
				// Thread.interrupted clears the flag when it reads it, and the loop ends at the
				// next check after stop.
				while(Thread.interrupted() == false && _files.size() > 0) {
					RemoteFile file = _files.remove(0);
					boolean downloaded = downloadFile(file);
					filesDownloaded |= downloaded;

					if (_manifest.optBoolean("rescan_after_each_download", false)) {
						com.welvatro.util.Log.i(LOG_ID, "download complete, rescanning per request");
						try
						{
							_ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
						} catch (Exception e) {
							com.welvatro.util.Log.e(LOG_ID, "Caught exception: ", e);
						}
					}
					
					try {
						// A file that is in place waits _delay_secs seconds (10 by default, so
						// 10000 ms), while a failed file waits only 500 ms. An interrupt during
						// the sleep returns at once, because stop has already called finished.
						Thread.sleep(downloaded ? _delay_secs*1000 : 500);
					}
					catch (InterruptedException e) {
						return;
					}
				}
				
				com.welvatro.util.Log.i(LOG_ID, "load(): filesDownloaded = " + filesDownloaded + ", _errors = " + _errors + ", _files.size = " +_files.size() + ", _files = " + _files.toString());
				
				// Post-run actions need at least one file in place and an empty queue, so an
				// interrupted pass skips them.
				if (filesDownloaded && _files.size() == 0) {
					// Any error leaves the timestamp unchanged, so the next start loads again
					// whatever the interval.
					if (_errors == 0) {
						// remember when we did last run
						try {
							SharedPreferences.Editor editor = _prefs.edit();
							editor.putLong(_prefsKey, System.currentTimeMillis());
							editor.commit();
						}
						catch (Exception e) {
							com.welvatro.util.Log.e(LOG_ID, "Caught exception: ", e);
						}
					}
					
					if (_manifest.optBoolean("reboot_after_download", false)) {
						com.welvatro.util.Log.i(LOG_ID, "downloads complete, rebooting per request");
						try
						{
							PowerManager pm = (PowerManager)_ctx.getSystemService(Context.POWER_SERVICE);
							// PowerManager.reboot needs the REBOOT permission, and without it the
							// SecurityException is caught and logged.
							pm.reboot("demo app: public content download complete");
						} catch (Exception e) {
							com.welvatro.util.Log.e(LOG_ID, "Caught exception: ", e);
						}
					}

					// Unlike the other two flags, this rescan defaults to on.
					if (_manifest.optBoolean("rescan_after_download", true)) {
						com.welvatro.util.Log.i(LOG_ID, "downloads complete, rescanning per request");
						try
						{
							_ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
						} catch (Exception e) {
							com.welvatro.util.Log.e(LOG_ID, "Caught exception: ", e);
						}
					}
				}

				// owner is the outer instance, captured because this inside the Runnable refers to
				// the Runnable.
				owner.finished();
			}
		});
		_thread.start();
	}
	
	/**
	 * The thread is only interrupted, so it stops at its next interrupt check or sleep, while
	 * state is cleared right away.
	 */
	public void stop() {
		if (_thread != null) {
			com.welvatro.util.Log.i(LOG_ID, "mirror interrupted");
			_thread.interrupt();
			finished();
		}
	}
	
	public void finished() {
		com.welvatro.util.Log.i(LOG_ID, "mirror complete");
		_thread = null;
		if (runningMirror == this) {
			runningMirror = null;
		}
	}

	/**
	 * Returns true when the final file is in place: already present, answered 304, or fetched and
	 * renamed. Failures return false and mostly increment _errors; a failed close of the temp file
	 * returns false without counting.
	 */
	protected boolean downloadFile(RemoteFile f) {
		try {
			com.welvatro.util.Log.i(LOG_ID, "downloadFile(): " + f.name);
			File destDir = Environment.getExternalStoragePublicDirectory(f.destPath);
			// Canonical checks reject a destPath outside external storage and names that resolve
			// outside destDir, so a name like "../x" is refused before anything is written.
			if (!isWithin(Environment.getExternalStorageDirectory(), destDir)
					|| !isWithin(destDir, new File(destDir, f.name))
					|| !isWithin(destDir, new File(destDir, "." + f.name))) {
				com.welvatro.util.Log.e(LOG_ID, "------------------------------- download path outside storage: " + f.getDestination());
				_errors++;
				return false;
			}
			try	{
				File subPath = Environment.getExternalStoragePublicDirectory(f.destPath);
				subPath.mkdirs();
			} catch (Exception e) {
				com.welvatro.util.Log.e(LOG_ID, "Caught exception: ", e);				
			}

			final String destinationPath = f.getDestination();
			com.welvatro.util.Log.i(LOG_ID, "------------------------------- checking for download: " + destinationPath);
			
			// The temp file sits beside the final file, so the rename stays in one directory and
			// only finished files appear under the real name.
			File temp = new File(Environment.getExternalStoragePublicDirectory(f.destPath), "."+f.name);
			File dest = new File(Environment.getExternalStoragePublicDirectory(f.destPath), f.name);
			// An existing final file counts as done, with no download and no freshness check.
			if (dest.exists()) {
				return true;
			}

			com.welvatro.util.Log.i(LOG_ID, "------------------------------- starting download: " + destinationPath + " <-- " + f.srcUrl);

			
			String urlStr = f.srcUrl;
			int timeout = 30000;
			
			URL              url;
			HttpURLConnection httpConn;
			InputStream      in;
			FileOutputStream out;
			byte[]           buffer;
			int              nbytes;
			String srvEtag = null;
			long lastModified = 0;

			url      = new URL(urlStr);
			httpConn = (HttpURLConnection)url.openConnection();
			// Only the connect timeout is set, at 30000 ms.
			httpConn.setConnectTimeout(timeout);
			
			int responseCode = httpConn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				// A 304 counts as success without anything being written.
				if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
					com.welvatro.util.Log.i(LOG_ID, "------------------------------- download HTTP_NOT_MODIFIED: " + urlStr);
					return true;
				}
				else {
					com.welvatro.util.Log.e(LOG_ID, "------------------------------- donwload HTTP other error " + httpConn.getResponseCode() + ": " + urlStr);
					_errors++;
					return false;
				} 
			}

			srvEtag = httpConn.getHeaderField("etag");
			// A missing date header gives -1, and the ETag is stored only when both the ETag and a
			// positive Last-Modified exist.
			lastModified = httpConn.getHeaderFieldDate("last-modified", -1);

			com.welvatro.util.Log.i(LOG_ID, "------------------------------- etag: " + httpConn.getHeaderField("etag") + ", serverTime = " + httpConn.getHeaderFieldDate("Date", -1) + ", mtime = " + httpConn.getHeaderFieldDate("Last-Modified", -1) + ", localTime = " + System.currentTimeMillis());
			
			try {
				httpConn.getContentLength();
			}
			catch(Exception e) {
			}
			
			in       = httpConn.getInputStream();
			out      = new FileOutputStream(temp); 
			buffer   = new byte[1024 * 8];
			try {
				// read returns -1 at end of stream, so zero-byte reads just loop again.
				while ((nbytes = in.read(buffer, 0, buffer.length)) > -1) {
					out.write(buffer, 0, nbytes);
				}
			} catch (IOException e) {
				// A copy cut off midway releases the streams and the connection.
				IOUtils.closeSilently(in);
				IOUtils.closeSilently(out);
				httpConn.disconnect();
				throw e;
			}
			
			try	{
				in.close();				
			} catch (Exception e) {
			}
			
			try	{
				out.close();				
			} catch (Exception e) {
				return false;
			}
			
			try	{
				// renameTo reports failure by returning false, so it is turned into an exception
				// and counted as an error below.
				if (!temp.renameTo(dest)) {
					throw new IOException("cannot rename " + temp + " to " + dest);
				}
				if (srvEtag != null && lastModified > 0) {
					Persistence.putETag(urlStr, destinationPath, lastModified, srvEtag);
				}
			} catch (Exception e) {
				com.welvatro.util.Log.e(LOG_ID, "------------------------------- download error: ", e);
				_errors++;
				return false;
			}

			com.welvatro.util.Log.d(LOG_ID, "------------------------------- download complete: " + temp.toString());
			
			return true;
		} 
		catch (Exception e) {
			com.welvatro.util.Log.e(LOG_ID, "------------------------------- download error: ", e);
			_errors++;
			return false;
		}
	}

	/**
	 * Canonical paths resolve ".." and links. Adding the separator keeps "/a/bc" from counting as
	 * inside "/a/b", while a target equal to base still counts.
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String b = base.getCanonicalPath();
		String t = target.getCanonicalPath();
		String prefix = b.endsWith(File.separator) ? b : b + File.separator;
		return t.equals(b) || t.startsWith(prefix);
	}
	
};
