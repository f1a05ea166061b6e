/*
 * Maps URLs or content hashes to files in a hidden cache directory under external storage, and
 * copies and hashes those files. The static initializer builds inst, whose constructor sets the
 * static root and creates the directory, so root exists before any RFile resolves a name against
 * it. An RFile built from a URL is named by the zero-padded hex MD5 of its UTF-8 bytes, and one
 * built from a hash and length is named "h<hash>_s<length>". Stream, digest and copy failures come
 * back as null or false instead of exceptions.
 */
package com.welvatro.demo.lib;

import android.os.Environment;

import com.welvatro.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class RemoteCache {
	/**
	 * Static and reassigned by every constructor call, so all RFile objects resolve against the
	 * most recent value.
	 */
	public static File root;
	public static RemoteCache inst;
	private final String LOG_ID = "RemoteCache";
	public class RFile {
		private String hashedName;
		private File file;
		
		public RFile(String url) {
			try	{				
				MessageDigest md = MessageDigest.getInstance("MD5");
				// BigInteger with signum 1 reads the digest as positive, and toString(16) drops
				// leading zeros, so a digest starting 0x0a gives 31 characters until padMD5
				// restores the leading "0".
				String hash = new BigInteger(1, md.digest(url.getBytes("UTF-8"))).toString(16);
				hash = padMD5(hash);
				hashedName = hash;
				file = new File(root, hashedName);
				
				com.welvatro.util.Log.i(LOG_ID, "url: " + url + ", hash = " + hashedName);
			} 
			catch (Exception e) {
				com.welvatro.util.Log.e(LOG_ID, "Caught exception: " , e);
			}
		}
		
		public RFile(String sHash, long length) {
			// For example, hash "ab12" with length 500 gives "hab12_s500".
			hashedName = "h"+sHash+"_s"+length;	
			file = new File(root, hashedName);
			
			com.welvatro.util.Log.i(LOG_ID, "sha256: " + sHash + ", size = " + length + ", hashName = " + hashedName);
		}
		
		public String name() {
			return hashedName;
		}
		
		public String md5() {
			// try-with-resources closes the stream, and a null stream for a missing file skips to
			// the null return.
			try	(InputStream is = getInputStream()) {
				MessageDigest md = MessageDigest.getInstance("MD5");
				if (is != null) {
					byte[] buffer = new byte[8192];
					int read;

					while ((read = is.read(buffer)) > 0) {
					    md.update(buffer, 0, read);
					}
					return padMD5(new BigInteger(1, md.digest()).toString(16));
				}
			} 
			catch (Exception e) {
				com.welvatro.util.Log.e(LOG_ID, "Caught exception: ", e);				
			}
			return null;
		}
		
		public String sha256() {
			try	(InputStream is = getInputStream()) {
				MessageDigest md = MessageDigest.getInstance("SHA256");
				if (is != null) {
					byte[] buffer = new byte[8192];
					int read;

					while ((read = is.read(buffer)) > 0) {
					    md.update(buffer, 0, read);
					}
					// SHA-256 gives 64 hex digits, so padding uses that width.
					return padHex(new BigInteger(1, md.digest()).toString(16), 64);
				}
			} 
			catch (Exception e) {
				com.welvatro.util.Log.e(LOG_ID, "Caught exception: ", e);				
			}
			return null;
		}
		
		/**
		 * Any open failure, such as a missing file, returns null without logging.
		 */
		public FileInputStream getInputStream() {
			try	{
				return new FileInputStream(file);
			} 
			catch (Exception e) {
			}
			return null;
		}
		
		public OutputStream getOutputStream() {
			try	{
				return new FileOutputStream(file);
			} 
			catch (Exception e) {				
				com.welvatro.util.Log.e(LOG_ID, "Caught exception: ", e);				
			}
			return null;
		}
		
		public void delete() {
			com.welvatro.util.Log.i(LOG_ID, "delete");
		}
		
		public boolean copyFrom(File from) {
			com.welvatro.util.Log.i(LOG_ID, "copyFrom(): " + from.getAbsolutePath() + " --> " + file.getAbsolutePath()); 
			try	{
			    InputStream in = new BufferedInputStream(new FileInputStream(from));
			    OutputStream out = new BufferedOutputStream(getOutputStream());
			    byte[] buffer = new byte[8192];
			    int read;

			    while ((read = in.read(buffer)) > 0) {
			        out.write(buffer, 0, read);
			    }
			    try	{
			    	in.close();
			    } 
			    catch(Exception e) {
			    }
			    out.close();

			    // The source modification time is copied onto the cache file, and failure is only
			    // logged, so the method still returns true.
			    if (file.setLastModified(from.lastModified()) == false) {
				    com.welvatro.util.Log.w(LOG_ID, "error setting lastModified date on cache file: " + file.getAbsolutePath());
			    }
			    
	 			return true;
			} 
			catch (Exception e) {
				com.welvatro.util.Log.e(LOG_ID, "Caught exception: ", e);				
			}
			return false;
		}
		
		public boolean copyTo(File to) {
			try	{
			    InputStream in = new BufferedInputStream(getInputStream());
			    OutputStream out = new BufferedOutputStream(new FileOutputStream(to));
			    byte[] buffer = new byte[8192];
			    int read;

			    while ((read = in.read(buffer)) > 0) {
			        out.write(buffer, 0, read);
			    }
			    try	{
			    	in.close();
			    } 
			    catch(Exception e) {
			    }
			    out.close();

			    // The result of setLastModified is ignored, and success is reported anyway.
			    to.setLastModified(file.lastModified());
			    
	 			return true;
			} 
			catch (Exception e) {
				com.welvatro.util.Log.e(LOG_ID, "Caught exception: ", e);				
			}
			return false;
		}
    }
	
    /**
     * Prefixes 64 zeros and keeps the last size characters, so "ff" with size 4 gives "00ff"; size
     * may not exceed 64 plus the input length.
     */
    public static String padHex(String hex, int size) {
		String dummy = "0000000000000000000000000000000000000000000000000000000000000000";
		dummy += hex;
		dummy = dummy.substring(dummy.length()-size, dummy.length());
		return dummy;
    }
    
    /**
     * The 32-character form of padHex, for MD5 strings.
     */
    private String padMD5(String hash) {
    	String dummy = "00000000000000000000000000000000";
    	dummy += hash;
    	dummy = dummy.substring(dummy.length()-32, dummy.length());
    	return dummy;
    }
    
	static {
		// Built when the class loads, which sets root before any RFile can be created.
		inst = new RemoteCache();	
	}
	
	public RemoteCache() {
		try {
			// The dot-prefixed directory sits at the top of external storage, and mkdirs leaves an
			// existing one unchanged.
			root = new File(Environment.getExternalStorageDirectory(), ".com.welvatro.cache");
			root.mkdirs();
			com.welvatro.util.Log.i(LOG_ID, "remote cache: " + root.getAbsolutePath());
		} 
		catch (Exception e)	{
			com.welvatro.util.Log.e(LOG_ID, "Caught exception: ", e);			
		}
	}
	
	public RFile getFile(String url, String sha256) {
		RFile rf = new RFile(url);
		return rf;
	}

	public RFile getFile(String url, long length) {
		RFile rf = new RFile(url, length);
		return rf;
	}
}
