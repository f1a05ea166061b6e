/*
 * Holds a value with no view, seeded at init from the scene's default for its id or else from its
 * own "default" property.
 */
package com.welvatro.demo.lib.widgets;

import com.welvatro.demo.lib.DAContent;
import com.welvatro.util.Log;

import org.json.JSONObject;

/**
 * Variable (virtual object)
 */
public class CMVariable extends DAContent
{
	public static final String LOG_ID = "DAContent.Variable";
	

	public CMVariable()
	{
		Log.i(LOG_ID, "CMVariable()");
	}
	
	
	@Override
	public void init()
	{
		super.init();
		try {
			String id = getId();
			Object v = null;
			if (id != null) {
				v = mScene.getDefault(id);
				if (v != null) Log.i(LOG_ID, "default props: " + id + " = " + v);
			}
			// A scene default for the id wins, and "default" is read only when that is absent.
			// With neither value, setVar is never called.
			if (v == null && mObj.has("default")) {
				v = mObj.get("default");
			}
			if (v != null) setVar(v);
		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}
	}
	
	@Override
	public void updateProps(JSONObject obj)
	{
		Log.i(LOG_ID, "updateProps()");
		super.updateProps(obj);
	}
	
}
