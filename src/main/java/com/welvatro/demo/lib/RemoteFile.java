/*
 * Keeps a local file in step with a remote copy described by JSON attributes: an expected sha256,
 * size, mtime and a source path. sync checks the local target first, then a shared remote cache,
 * then downloads from each candidate URL in turn with retries. Downloads go into a "._"-prefixed
 * temp file beside the target, which is renamed in only after the size and hash checks pass. A
 * static SQLite database records the ETag of each finished download and a log of failures per
 * target; download uses the ETags for conditional requests and the failure log for an exponential
 * backoff. init must run before any download or source-URL lookup, because both use the static
 * database and context.
 */
package com.welvatro.demo.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.welvatro.util.IOUtils;
import com.welvatro.util.Log;
import com.welvatro.util.TimeSync;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteFile extends UrlHelper {
	
	public final static String LOG_ID = "RemoteFile";
	
	Handler mHandler;	
	File mTarget;
	File mTempFile;
	JSONObject mAttrs;
	/**
	 * Starts as an empty object so getSourceUrls can read its "urls" list without a null check;
	 * setSources ignores null to keep this.
	 */
	JSONObject mSources = new JSONObject();
	URL mDefaultUrl;
	/**
	 * Built lazily by getSourceUrls and cleared by setAttrs, so new attributes rebuild it.
	 */
	List<URL> mSourceUrls;
	private String mKey;
	RemoteCache mRemoteCache;
	/**
	 * Set as a side effect of isRemoteCacheCurrent, and only when both an expected hash and size
	 * exist; stays null until then.
	 */
	RemoteCache.RFile mRemoteCacheFile;
	ProgressListener mProgressListener;
	boolean mSyncResult;
	/**
	 * With the default of 1, download(int) allows 2 attempts per URL on HTTP failures, or 4 on -1
	 * results.
	 */
	int mRetriesPerSource = 1;
	boolean mFileModified = false;
	
	
	public static interface ProgressListener {
		public void onProgress(long done, long total);
	}
		
	
	public RemoteFile(File target) {
		setTarget(target);
	}		
	
	
	public RemoteFile(File target, Handler handler) {
		setHandler(handler);
		setTarget(target);
	}
	
	
	public void setHandler(Handler h) {
		mHandler = h;
	}
	

	@Override
	public String toString() {
		if (mTarget != null)
			return super.toString() + " (" + mTarget.toString() + ")";
		else
			return super.toString();
	}


	public void setTarget(File target) {
		mTarget = target;
		Log.i(LOG_ID, "RemoteFile(): target = " + mTarget.getAbsolutePath());
		
		// Parent directories are created up front. The temp file sits in the same directory, so
		// the final renameTo stays within one directory. With no parent, mTempFile stays unset.
		File parent = mTarget.getParentFile();
		if (parent != null) {
			parent.mkdirs();			
			mTempFile = new File(parent, "._" + mTarget.getName());
		}
		
		// An existing cache object is kept when the target changes.
		if (mRemoteCache == null)
			mRemoteCache = new RemoteCache();
		
		Log.i(LOG_ID, "RemoteFile(): temp = " + mTempFile.getAbsolutePath());
	}
	

	public boolean getModified() {
		return this.mFileModified;
	}


	public void setProgressListener(ProgressListener listener) {
		mProgressListener = listener;
	}
	

	public void setDefaultUrl(URL url) {
		mDefaultUrl = url;
	}
	
	
	/**
	 * Dropping the cached source list makes the next lookup read the new "source" entry.
	 */
	public void setAttrs(JSONObject attrs) {
		mSourceUrls = null;
		mAttrs = attrs;
	}
	
	
	public void setSources(JSONObject sources) {
		if (sources != null) {
			mSources = sources;
		}
	}
	
	
	/**
	 * Any failure to read, including no attributes set, yields null, which turns off hash checks
	 * elsewhere.
	 */
	public String getExpectedHash() {
		String sha256 = null;
		try {
			sha256 = mAttrs.optString("sha256", null);					
		} catch (Exception e) {}
		
		return sha256;
	}
	
	
	/**
	 * -1 means no size is known; getExpectedMTime uses the same convention.
	 */
	public long getExpectedSize() {		
		long size = -1;
		try {
			size = mAttrs.optLong("size", (long) -1);					
		} catch (Exception e) {}
		
		return size;
	}


	public long getExpectedMTime() {		
		long t = -1;
		try {
			t = mAttrs.optLong("mtime", (long) -1);					
		} catch (Exception e) {}
		
		return t;
	}

	
	long mLastModified = 0;
	
	/**
	 * The file time is read once and cached. A missing file gives 0, so it is re-read on later
	 * calls until it is positive.
	 */
	public long getModifiedTime() {
		if (mLastModified <= 0)
			mLastModified = mTarget.lastModified();
		return mLastModified;
	}
	
	
	public String computeHash() {
		return computeHash(mTarget);
	}
	
	
	/**
	 * Reads the file in 8 KB blocks into a SHA-256 digest. A missing file returns null silently;
	 * other errors are logged and also return null.
	 */
	public String computeHash(File f) {
		String sha256 = null;
		
		try (InputStream fis = new FileInputStream(f)) {
			MessageDigest sha = MessageDigest.getInstance("SHA256");
			
			int len;
			byte[] buf = new byte[8192];
			
			while ((len = fis.read(buf)) > 0) {                    
				sha.update(buf, 0, len);                           
			}	
			
			// BigInteger's hex form drops leading zero digits, so the string goes through padHex
			// with width 64 before it is compared with a full-length hash.
			sha256 = new BigInteger(1, sha.digest()).toString(16);
			sha256 = RemoteCache.padHex(sha256, 64);
										
		} catch (FileNotFoundException e) {
			
		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}		
		
		return sha256;
	}
	
	
	/**
	 * False whenever no size is expected, since -1 never equals a length; a missing file has
	 * length 0.
	 */
	public boolean isSizeCorrect(File f) {
		boolean correct = false;
		
		try {
			long expected = getExpectedSize();
			long size = f.length();
			
			if (expected >= 0 && expected == size) 
				correct = true;
		} catch (Exception e) {}
		
		return correct;
	}
	
	
	/**
	 * With no expected hash this returns false. A missing file hashes to null and so counts as a
	 * mismatch.
	 */
	public boolean isHashMismatch(File f) {
		boolean mismatch = false;
		String expected = getExpectedHash();
		if (expected != null) {
			String sha256 = computeHash(f);
			if (!expected.equals(sha256))
				mismatch = true;
		}
		return mismatch;
	}

	 
	
	/**
	 * Resolves the key once and caches it, trying the attrs "url", then source "url", then source
	 * "path", then the default URL.
	 */
	private String getKey() {
		if (mKey == null)
			mKey = mAttrs.optString("url", null);
		
		if (mKey == null) {
			try {
			mKey = mAttrs.getJSONObject("source").optString("url", null);
			} catch (Exception e) {}
		}
		
		if (mKey == null) {
			try {
				mKey = mAttrs.getJSONObject("source").optString("path", null);
				// When the configured URL names the pre-production config, "production/" in the
				// path is swapped, so "production/a.mp4" becomes "pre-production/a.mp4".
				String configUrl = Config.getUrl();
				if(!TextUtils.isEmpty(configUrl) && configUrl.contains("config-pre-production.json") &&
						!TextUtils.isEmpty(mKey) && mKey.startsWith("production/")) {
					mKey = mKey.replace("production/", "pre-production/");
					Log.i(LOG_ID, "VSPROD-1032 getKey() pre-production detected.  path changed to: " + mKey);
				}
			} catch (Exception e) {}
		}
		
		// fallback to the URL of the default origin server
		if (mKey == null)
			mKey = mDefaultUrl.toString();
		
		return mKey;
	}
	
	
	/**
	 * Builds the candidate URLs once per attribute set. The source path, after placeholder
	 * substitution, is appended to each base in the source's own "urls" array, or in the shared
	 * sources' array if that is absent; base B and path P give "B/P".
	 */
	private List<URL> getSourceUrls() {
		if (mSourceUrls == null) {
			mSourceUrls = new ArrayList<URL>();
			
			try {								
				JSONObject source = mAttrs.getJSONObject("source");
				
				// getString throws when "source" or "path" is missing. The catch then leaves the
				// list empty, so only the default URL can be added.
				String path = source.getString("path");
					
				String configUrl = Config.getUrl();
				if(!TextUtils.isEmpty(configUrl) && configUrl.contains("config-pre-production.json") &&
						!TextUtils.isEmpty(path) && path.startsWith("production/")) {
					path = path.replace("production/", "pre-production/");
					Log.i(LOG_ID, "VSPROD-1032 getSourceUrls() pre-production detected.  path changed to: " + path);
				}
				
				if (null != path && path.contains("<ASPECT_RATIO>")) {
					Log.i(LOG_ID, "ASPECT_RATIO replacement needed in path URL. " + path);
					path = path.replaceAll("<ASPECT_RATIO>",  MiscHelper.getBestMatchingAssetAspectRatio(mContext).toString());
					Log.i(LOG_ID, "ASPECT_RATIO variables replaced. Path now " + path);
				}
				
				if (path.contains("<ATTRACT_ASPECT_RATIO>")) {
					Log.i(LOG_ID, "ATTRACT_ASPECT_RATIO replacement needed in path URL. " + path);
					// For this one Build.PRODUCT value the token becomes "16_low" first, so the
					// replacements below find nothing and leave it.
					if (TextUtils.equals(Build.PRODUCT, "5041C"))
						path = path.replaceAll("<ATTRACT_ASPECT_RATIO>", "16_low");
					// A missing preference reads as 0, which falls in the "18" branch.
					Float aspectRatio = PreferenceManager.getDefaultSharedPreferences(mContext).getFloat("aspectRatio", (float)0);
					Log.i(LOG_ID, "Retrieved shared preference. Value is " + aspectRatio);
					// ratios of 0.5 and below get the "18" variant, wider ones the "16" variant
					if (aspectRatio <= 0.5) {
							path = path.replaceAll("<ATTRACT_ASPECT_RATIO>", "18");
					} else if (aspectRatio > 0.5) {
							path = path.replaceAll("<ATTRACT_ASPECT_RATIO>", "16");
					}
					Log.i(LOG_ID, "ATTRACT_ASPECT_RATIO variables replaced. Path now " + path);
				}
				
				if (path.contains("<DEVICE>")) {
					Log.i(LOG_ID, "DEVICE replacement needed in path URL. " + path);
					path = path.replaceAll("<DEVICE>",  MiscHelper.getBuildProduct(mContext));
					Log.i(LOG_ID, "DEVICE variables replaced. Path now " + path);
				}
					
	            JSONArray urls = source.optJSONArray("urls");
	            if (urls == null)
	            	urls = mSources.optJSONArray("urls");

	            if (urls != null) {
	            	for (int j = 0; j < urls.length(); ++j) {
	            		String base = urls.getString(j);	            		
	            		mSourceUrls.add(new URL(base + "/" + path));
	            	}
	            }	            
			} catch (Exception e) {}

			// fallback to the URL of the default origin server
			if (mSourceUrls.size() == 0 && mDefaultUrl != null)
				mSourceUrls.add(mDefaultUrl);
		}
		
		return mSourceUrls;		
	}
		
	
	/**
	 * Requires an expected hash; without one the local file is never current, and sync goes on to
	 * the cache and download steps.
	 */
	public boolean isLocalFileCurrent() {
		boolean match;
		String exp_sha256 = getExpectedHash();
		match = (exp_sha256 != null && exp_sha256.equals(computeHash()));
		return match;
	}
	
	
	/**
	 * Looks up the cache entry by expected hash and size, stores it in mRemoteCacheFile for sync,
	 * then confirms that the entry's own hash matches.
	 */
	public boolean isRemoteCacheCurrent() {
		boolean current = false;
		String expected = getExpectedHash();
		long size = getExpectedSize();
		
		if (expected != null && size >= 0) {
			mRemoteCacheFile = mRemoteCache.getFile(expected, size);
			
			if (mRemoteCacheFile != null) {
				String sha256 = mRemoteCacheFile.sha256();
				Log.i(LOG_ID, "isRemoteCacheCurrent(): hash = " + expected + ", sha256 = " + sha256);
				if (expected.equals(sha256))
					current = true;
			}
		}
		
		return current;
	}
	
	
	public boolean getSyncResult() {
		return mSyncResult;
	}
	
	
	/**
	 * Runs the blocking sync on a new thread and posts r to mHandler when done; r reads the
	 * outcome through getSyncResult. A handler must be set beforehand.
	 */
	public void sync(final Runnable r) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mSyncResult = sync();
				mHandler.post(r);
			}
		}).start();
	}
	

	public boolean sync() {
		boolean ok = false;
		
		// A current local file is enough. If a cache entry was found but is stale, it is refreshed
		// from the target.
		if (isLocalFileCurrent()) {
			ok = true;
			
			if (!isRemoteCacheCurrent() && mRemoteCacheFile != null) {
				Log.i(LOG_ID, "sync(): current, copying to remote cache: " + this);
				mRemoteCacheFile.copyFrom(mTarget);
			}
			
			Log.i(LOG_ID, "sync(): current, done: " + this);
		}	
		
		else if (isRemoteCacheCurrent() && mRemoteCacheFile != null) {
			// The cached copy goes through the temp file and a rename, then is hashed again; on a
			// mismatch, ok stays false and the download step runs.
			mRemoteCacheFile.copyTo(mTempFile);
			mTempFile.renameTo(mTarget);
			if (isLocalFileCurrent()) {
				ok = true;				
				Log.i(LOG_ID, "sync(): copied from remote cache, done: " + this);
				mFileModified = true;
			} else {
				Log.w(LOG_ID, "sync(): copied from remote cache, HASH MISMATCH: " + this);						
			}
		}
		
		if (!ok) {
			if (download(mRetriesPerSource)) {
				ok = true;
				Log.i(LOG_ID, "sync(): downloaded, done: " + this + ", mRemoteCacheFile = " + mRemoteCacheFile);
				// The new target is pushed to the cache only if isRemoteCacheCurrent found an
				// entry earlier.
				if (mRemoteCacheFile != null)
					mRemoteCacheFile.copyFrom(mTarget);
			} else {
				Log.w(LOG_ID, "sync(): FAILED: " + this);				
			}
		}			
				
		return ok;
	}
	
	
	/**
	 * Tries each URL in order until one returns 200, 206 or 304. HTTP failures add 2 to the
	 * counter and -1 results add 1, against a limit of retries*3; with retries 1 that gives 2 or 4
	 * attempts. A 507 or 429 stops all URLs at once.
	 */
	public boolean download(int retries) {		
		List<URL> urls = getSourceUrls();
		for (URL url : urls) {
			
			int retry = 0;			
			while (retry <= retries * 3) {
				int code = download(url);
				Log.i(LOG_ID, "download(): " + code + ", < " + url.toString());
				
				if (code == 200 || code == 206 || code == 304)
					return true;
				
				if (code == 507) // 507 = insufficient storage
					return false;	
				
				if (code == 429) // 429 = too many requests
					return false;

				// Interruption is only checked after a real HTTP code, not after -1 results.
				if (code != -1) {
					if (Thread.currentThread().isInterrupted()) {
						Log.i(LOG_ID, "download(): aborting, thread was interrupted!");
						return false;
					}
					++retry;
				}
				++retry;
			}
		}		
		
		return false;
	}
	

	/**
	 * Returns the HTTP status, or 507 when disk space is short, or -1 for backoff, I/O errors, a
	 * failed close, or a body that fails the size or hash check.
	 */
	public int download(URL url) {
		int code = 0;
		
		try {
			// Errors are recorded under the target file's URL, so the backoff looks there too.
			if (isBlocked(mTarget.toURL())) {
				Log.w(LOG_ID, "download: " + url + " BLOCKED");
				return -1;
			}
			
			Log.i(LOG_ID, "download: " + url);
			
			String expected = getExpectedHash();
			long expected_len = getExpectedSize();
			getExpectedMTime();
			
			// Free space is compared with the whole expected size, even when the download resumes.
			if (expected_len > 0 && mTempFile.getParentFile().getUsableSpace() < expected_len) {
				Log.w(LOG_ID, "download: " + url + " NO SPACE ON FILESYSTEM");
				code = 507;
				return code;
			}
						
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();	
			configureForDownload(conn);			
						
			// A conditional request is sent only if the target still exists and matches any expected
			// hash, so a 304 always means a good current target is kept.
			CompletedDetails lastGood = new CompletedDetails(mTarget.toURL());			
			if (mTarget.exists() && lastGood.mEtag != null && !isHashMismatch(mTarget)) {
				Log.i(LOG_ID, "last etag: " + lastGood.mEtag);
				conn.setRequestProperty("If-None-Match", lastGood.mEtag);
			}
			
			// Resuming needs a non-empty temp file shorter than the expected size; with no size
			// attribute the default 0 forces a full fetch. For example, 400 of 1000 bytes asks for
			// "bytes=400-".
			long partialLen = 0;
			try {
				partialLen = mTempFile.length();
				if (partialLen <= 0 || partialLen >= mAttrs.optLong("size", 0))
					partialLen = 0;				
			} catch (Exception e) {
				partialLen = 0;
			}
			
			if (partialLen > 0) {
				Log.i(LOG_ID, "requesting partial download: " + partialLen);
				conn.setRequestProperty("Range", "bytes=" + partialLen + "-");
			}
			
			long t0 = System.currentTimeMillis();
			conn.connect();
			long t1 = System.currentTimeMillis();
			
			// The server Date header and the request's start and end times go to
			// TimeSync.adjustError.
			long serverMillis = conn.getHeaderFieldDate("Date", -1);
			if (serverMillis > 0) {
				TimeSync.adjustError(t0, serverMillis, t1);
			}
			
			code = conn.getResponseCode();
			
			if (code == 206)
				Log.i(LOG_ID, "HTTP 206: resuming partial download: " + partialLen);
			
			if (code == 200 || code == 206) { // response codes of OK or Partial Content
				String etag = conn.getHeaderField("etag");
				long lastModified = conn.getHeaderFieldDate("last-modified", -1);			
					
				// getContentLength gives -1 when unknown; for a 206 it counts only the remaining
				// bytes, like the partial counter, which starts at 0.
				int lenHint = 0;
				try { lenHint = conn.getContentLength(); }
				catch (Exception e) {}
			
				InputStream in = new BufferedInputStream(conn.getInputStream());
				// Appends only on a 206; a 200 answer to a range request overwrites the temp file
				// from the start.
				OutputStream out = new BufferedOutputStream(new FileOutputStream(mTempFile, code == 206));
				int len;
				byte buf[] = new byte[1024 * 32];
				
				long partial = 0;
				
				try {
					while ((len = in.read(buf, 0, buf.length)) > -1) {
						out.write(buf, 0, len);
						partial += len;
						publishProgress(partial, lenHint);
					}
				} catch (IOException e) {
					// A transfer cut off midway releases the streams and the connection.
					IOUtils.closeSilently(in);
					IOUtils.closeSilently(out);
					conn.disconnect();
					throw e;
				}
				if (in != null) try { in.close(); } catch (Exception e) {}
				// A failed close counts as a failed transfer, since buffered bytes may not have
				// reached the file.
				if (out != null) try { out.close(); }
				catch (Exception e) { return -1; }
								
				// The server time is copied to the temp file so the renamed target carries it.
				if (lastModified > 0)
					mTempFile.setLastModified(lastModified);
				
				// blow away if download invalid				
				if (expected_len >= 0 && expected != null) {
					
				  	// Runs only when both hash and size are expected. A wrong size keeps the temp
				  	// file so the next attempt can resume from it, while a full-size file with the
				  	// wrong hash is deleted so the next attempt starts over.
				  	if (isSizeCorrect(mTempFile)) {
					    String sha256 = computeHash(mTempFile);
					    
					    if (!expected.equals(sha256)) {
						    Log.i(LOG_ID, "file complete, but wrong hash. Deleting.");
						    mTempFile.delete();
						    return -1;
					    }
				    	
					} else {
						Log.i(LOG_ID, 
								"file incomplete / wrong length: wanted " + 
								expected_len + ", got " + mTempFile.length());
				        return -1;
			        }
				}
				
				mTempFile.renameTo(mTarget);	
					
				mFileModified = true;
				recordDownloadResult(mTarget.toURL(), code, etag);
				
			} else {
				// Every other code, including 304, is recorded here; a 304 clears the errors and
				// keeps the stored ETag.
				recordDownloadResult(mTarget.toURL(), code, null);
			}
			
		} catch (IOException e) {
			Log.e(LOG_ID, "Caught exception, setting responseCode to -1: ", e);
			code = -1;
		}	
		
		return code;
	}	
	
	
	/**
	 * Delivers progress on mHandler's thread when one is set, otherwise inline on the download
	 * thread. A missing listener or a listener exception is swallowed.
	 */
	private void publishProgress(final long done, final long total) {
		try {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						mProgressListener.onProgress(done, total);
					} catch (Exception e) {}
				}		
			};
			
			if (mHandler != null)
				mHandler.post(r);
			else
				r.run();
		} catch (Exception e) {}
	}
	
	
	public final static String DB_NAME = "downloader.db";
	public final static int DB_VERSION = 1;
	public final static String DB_TABLE_NAME_ERRORS = "errors".intern();
	public final static String DB_TABLE_NAME_COMPLETED = "completed".intern();
	
	/**
	 * Base of the backoff threshold in isBlocked, where it is compared with millisecond
	 * differences.
	 */
	public final static long BACKOFF_UNIT = 30;
	
	/**
	 * Shared by all instances; opened once by init.
	 */
	private static SQLiteDatabase _db;
	
	
	public static class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);			
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// completed holds one row per URL through its primary key, so replace overwrites it.
			// errors has no key and gets one row per failure.
			db.execSQL("CREATE TABLE " + DB_TABLE_NAME_COMPLETED + 
					" (url TEXT PRIMARY KEY, time INT, code INT, etag TEXT)");
			
			db.execSQL("CREATE TABLE " + DB_TABLE_NAME_ERRORS + 
					" (url TEXT, time INT, code INT)");
		}
		
		@Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(LOG_ID, "Upgrading database, this will drop tables and recreate.");                 
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_NAME_COMPLETED); 
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_NAME_ERRORS);
            onCreate(db);
        }
	}
	
	
	static Context mContext; 
	
	/**
	 * The database opens only on the first call, but the context is updated on every call.
	 */
	public static void init(Context context) {
		if (_db == null) {
			_db = (new OpenHelper(context)).getWritableDatabase();
		}
		mContext = context;
	}
	
	
	/**
	 * Drops and recreates both tables on the open database, clearing all ETags and error history;
	 * does nothing before init.
	 */
	public static void onUpgrade(Context context) {
		if (_db != null) {
			OpenHelper h = new OpenHelper(context);
			h.onUpgrade(_db, DB_VERSION, DB_VERSION);
		}
	}
		
	
	/**
	 * True only when t is strictly after t0 by less than delta: t=1000 and t0=900 give true with
	 * delta 120 and false with delta 100.
	 */
	public static boolean timesCompare(long t, long t0, long delta) {
		boolean is_it = false;
		
		long d = t - t0;
		if (d > 0 && d < delta)
			is_it = true;
		
		return is_it;
	}
	
		
	/**
	 * Holds the stored completion row for a URL; fields stay 0 or null when there is no row or the
	 * query fails.
	 */
	class CompletedDetails {
		public long mTime = 0;
		public int mResponseCode = 0;
		public String mEtag;
		
		public CompletedDetails(URL url) {
			try {
				Cursor c = _db.query(DB_TABLE_NAME_COMPLETED,	                    
	                    new String[] {"time", "code", "etag"},
	                    "url = ?",
	                    new String[] {url.toString()},
	                    null,
	                    null,
	                    null);
				
				if (c != null && c.moveToFirst()) {
					mTime = c.getLong(0);
					mResponseCode = c.getInt(1);
					mEtag = c.getString(2);
				}
				
				if (c != null && !c.isClosed())
					c.close();
			
			} catch (Exception e) {
				Log.e(LOG_ID, "Caught exception: ", e);
			}				
		}
	} 
	
	
	/**
	 * Needs at least two error rows. The threshold is BACKOFF_UNIT times 2 to the error count, so
	 * 3 errors give 240, and the URL stays blocked while the newest error is less than that many
	 * milliseconds old.
	 */
	public boolean isBlocked(URL url) {
		boolean is_it = false;
		
		int errors_count = 0;
		long t0 = 0, t1 = 0, threshold;
		long t = System.currentTimeMillis();
		
		Cursor c = null;
		try {
			c = _db.query(DB_TABLE_NAME_ERRORS,	
	                new String[] {"time"},
	                "url = ?",
	                new String[] {url.toString()},
	                null,
	                null,
	                "time DESC"); // most recent first			
			
			if (c.moveToFirst()) {
				errors_count = c.getCount();			
				t0 = c.getLong(0);
				if (c.moveToNext())
					t1 = c.getLong(0);				
			}
			
			if (c != null && !c.isClosed())
				c.close();		
			
		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}
		
		if (t0 > 0 && t1 > 0) {
			threshold = BACKOFF_UNIT * (long) Math.pow(2, errors_count);
			
			Log.i(LOG_ID, "isBlocked(): " + url.toString() + 
					", errorsCount = " + errors_count + 
					", t = " + t + ", t0 = " + t0 + ", t1 = " + t1 + 
					", threshold = " + threshold);
			
			if (timesCompare(t, t0, threshold)) {
				is_it = true;
				Log.i(LOG_ID, "isBlocked(): = true");
			}
		}
		
		return is_it;
	}
	
	
	/**
	 * Success codes clear the error history, and 200 or 206 also store the ETag; a 304 leaves the
	 * stored row. Any other code drops the completed row, so no conditional request follows, and
	 * adds an error row that lengthens the backoff.
	 */
	public void recordDownloadResult(URL url, int responseCode, String etag) {
		try {
			if (responseCode == 200 || responseCode == 206 || responseCode == 304) {
				_db.delete(DB_TABLE_NAME_ERRORS, "url = ?", new String[] {url.toString()});
				
				if (responseCode == 200 || responseCode == 206) {
					ContentValues cv = new ContentValues();
					cv.put("url", url.toString());
					cv.put("time", System.currentTimeMillis());
					cv.put("code", responseCode);
					cv.put("etag", etag);
					_db.replace(DB_TABLE_NAME_COMPLETED, null, cv);
				}
				
			} else {
				_db.delete(DB_TABLE_NAME_COMPLETED, "url = ?", new String[] {url.toString()});
				
				ContentValues cv = new ContentValues();
				cv.put("url", url.toString());
				cv.put("time", System.currentTimeMillis());
				cv.put("code", responseCode);	
				_db.insert(DB_TABLE_NAME_ERRORS, null, cv);
			}
						
		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}
	}
	

}
