package com.welvatro.demo.lib;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import com.welvatro.util.Log;
import com.welvatro.util.SystemConfig;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	private static final String LOG_ID = "Utils";

	/**
	 * Takes a map<String, Object> and an existing JSONObject, then merges map
	 * into the JSONObject
	 * 
	 * @param map
	 *            to merge
	 * @param obj
	 *            to merge into
	 */
	public static JSONObject mergeJSON(Map<String, Object> map, JSONObject obj) {
		// A null map returns obj unchanged. Existing keys are overwritten. A value that put
		// rejects is skipped and the remaining keys are still merged.
		if (map != null) {
			try {
				for (String key : map.keySet()) {
					try {
						obj.put(key, map.get(key));
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			}
		}
		return obj;
	}

	/**
	 * Convert a JavaScript object retrieved as json string over to the
	 * matching declared fields of a Java object.
	 * 
	 * @param object
	 *            java object to fill
	 * @param payload
	 *            a json string
	 * @throws JSONException
	 * @throws IllegalAccessException
	 */
	public static void populateFromJSONObjectString(Object object, String payload)
			throws JSONException, IllegalAccessException {
		JSONObject json_object = new JSONObject(payload);
		Iterator<String> keys = json_object.keys();

		Class<?> clazz = object.getClass();

		while (keys.hasNext()) {
			String key = keys.next();

			try {
				// Only fields declared on the object's own class are matched, not inherited ones.
				// JSON keys without a field are ignored.
				Field field = clazz.getDeclaredField(key);
				field.setAccessible(true);

				// A JSON value like 1.5 arrives as Double, and Field.set will not narrow it into a
				// float, so it is converted explicitly. A value that doesn't fit another field
				// type throws out of here, and fields set earlier stay set.
				if (field.getType().equals(Float.class) || field.getType().equals(float.class)) {
					field.set(object, (float)json_object.getDouble(key));
				} else
					field.set(object, json_object.get(key));
			} catch (NoSuchFieldException e) {
			}
		}
	}

	/**
	 * Put Object in Bundle. Objects of other types are stored serialized if
	 * they are Serializable.
	 * 
	 * @param bundle
	 * @param key
	 * @param data
	 * @return true if successful, false otherwise.
	 */
	public static boolean putAnonymousObjectInBundle(Bundle bundle, String key,
			Object data) {
		boolean rc = true;
		// String is tested before CharSequence, and Parcelable before Serializable, because a
		// value can be both. Null data matches nothing and returns false.
		if (data instanceof Bundle)
			bundle.putBundle(key, (Bundle) data);
		else if (data instanceof Boolean)
			bundle.putBoolean(key, (Boolean) data);
		else if (data instanceof Double)
			bundle.putDouble(key, (Double) data);
		else if (data instanceof Float)
			bundle.putFloat(key, (Float) data);
		else if (data instanceof Long)
			bundle.putLong(key, (Long) data);
		else if (data instanceof Integer)
			bundle.putInt(key, (Integer) data);
		else if (data instanceof String)
			bundle.putString(key, (String) data);
		else if (data instanceof CharSequence)
			bundle.putCharSequence(key, (CharSequence) data);
		else if (data instanceof Parcelable)
			bundle.putParcelable(key, (Parcelable) data);
		else if (data instanceof Serializable)
			bundle.putSerializable(key, (Serializable) data);
		else
			rc = false; // Not known type.

		return rc;
	}

	/**
	 * Converts a Java object to a JSON string, using the declared field names
	 * as keys.
	 * 
	 * @param object
	 *            java object to convert
	 * @return json string representation
	 * @throws JSONException
	 * @throws IllegalAccessException
	 */
	public static String toJSONObjectString(Object object) throws JSONException,
			IllegalAccessException {
		JSONObject obj = new JSONObject();
		Class<?> clazz = object.getClass();
		// getDeclaredFields includes private and static fields of this class but not superclass
		// fields. A null becomes JSONObject.NULL, so its key is kept.
		for (Field field : clazz.getDeclaredFields()) {
			field.setAccessible(true);
			Object elem_obj = field.get(object);
			String key = field.getName();

			if (elem_obj == null)
				elem_obj = JSONObject.NULL;
			obj.put(key, elem_obj);
		}
		return obj.toString();
	}

	public static void setVolume(Context context, int volume) {
		// If Build.PRODUCT appears in the mutedMediaProducts config array, the requested volume is
		// replaced by 0. Unreadable entries are logged and skipped.
		JSONArray a = Config.getArray("mutedMediaProducts");
		if(a != null) {
			for(int i = 0; i < a.length(); i++) {
				try {
					String p = a.getString(i);
					if(p.contentEquals(android.os.Build.PRODUCT)) {
						volume = 0;
						Log.d(LOG_ID, "setVolume(): mutedMediaProducts matches " + android.os.Build.PRODUCT + ": Muting");
						break;
					}
				} catch (JSONException e) {
					Log.e(LOG_ID, "setVolume: JSONException ", e);
				}
			}
		}
		SystemConfig.setVolume(context, volume);
	}
	
	/**
	 * n is 1-based, and n <= 1 gives the first match. Returns -1 if there are fewer than n
	 * matches. Example: ("a.b.c", ".", 2) returns 3. Because the search resumes at pos + 1,
	 * matches may overlap: ("aaa", "aa", 2) returns 1.
	 */
	public static int ordinalIndexOf(String str, String substr, int n) {
	    int pos = str.indexOf(substr);
	    while (--n > 0 && pos != -1)
	        pos = str.indexOf(substr, pos + 1);
	    return pos;
	}
}
