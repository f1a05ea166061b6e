package com.welvatro.demo.lib.widgets;

import com.welvatro.demo.lib.DAContent;
import com.welvatro.util.Log;

/**
 * Stands in for an object of a type this version does not know: it shows nothing, so the rest
 * of the scene still builds.
 */
public class CMUnsupported extends DAContent
{
	public static final String LOG_ID = "DAContent.Unsupported";

	@Override
	public void init()
	{
		super.init();
		Log.w(LOG_ID, "Unsupported object type '" + mType + "' skipped: " + mObj);
	}
}
