/*
 * Resolves typefaces from a style int or a path string, and caches the path-based ones under their
 * string key. A path is first tried as a file through PackageContainer.resolveAssetPath, then as
 * an app asset through the AssetManager stored by setContext, so asset lookups rely on setContext
 * having been called.
 */
package com.welvatro.demo.lib;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.welvatro.util.Log;

import java.util.HashMap;

public class TypefaceManager {
	public static final String      LOG_ID       = "TypefaceManager";
	public static TypefaceManager inst = new TypefaceManager();

	private HashMap<String, Typeface> mTypefaceCache = new HashMap<String, Typeface>();
	private AssetManager mAssetMgr;

	public void setContext(Context context) {
		mAssetMgr = context.getAssets();
	}
	
	/**
	 * Dispatches on the runtime type: an Integer goes to the style overload and a String to the
	 * path overload, while anything else, including null, yields null.
	 */
	public Typeface getTypeface(Object config) {
		if (config instanceof Integer)
			return getTypeface(((Integer) config).intValue());
		else if (config instanceof String)
			return getTypeface((String) config);
		else
			return null; // Unsupported type
	}

	public Typeface getTypeface(int defaultStyle) {
		// A negative style returns null, and a valid style is not cached.
		if (defaultStyle >= 0) {
			return Typeface.defaultFromStyle(defaultStyle);
		} else {
			return null;
		}
	}

	public Typeface getTypeface(String assetOrFile) {
		if (assetOrFile == null)
			return null;
		
		Typeface rc     = mTypefaceCache.get(assetOrFile);
		
		if (rc != null)
			return rc;
		
		if (rc  == null) {
			try {
				rc  = Typeface.createFromFile(PackageContainer.resolveAssetPath(assetOrFile));
			} catch(Exception e) {
				Log.e(LOG_ID, "Caught exception: ", e);
			}
		}
		
		if (rc  == null) {
			try {
				rc  = Typeface.createFromAsset(mAssetMgr, assetOrFile);
			} catch(Exception e) {
				Log.e(LOG_ID, "Caught exception: ", e);
			}
		}
		
		if (rc != null) {
			// Only successful loads are cached, so a path that fails is tried again on every call.
			mTypefaceCache.put(assetOrFile, rc);
		}

		return rc;
	}
}
