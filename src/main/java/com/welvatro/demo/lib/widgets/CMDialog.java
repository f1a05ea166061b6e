/*
 * Wraps an AlertDialog built once in init from "title", "message" and the "buttons" array, and
 * shown or hidden by later updateProps calls according to "visible". Each button dismisses the
 * dialog and then runs its own "action" array.
 */
package com.welvatro.demo.lib.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.welvatro.demo.lib.DAContent;
import com.welvatro.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMDialog extends DAContent
{
	public static final String LOG_ID = "DAContent.Dialog";

	protected AlertDialog	mDialog;
	
	public CMDialog()
	{
		Log.i(LOG_ID, "CMDialog()");
	}
	
	@Override
	public void init()
	{
		super.init();
		
		mDialog = new AlertDialog.Builder(mActivity).create();
		mDialog.setTitle(mObj.optString("title", ""));
		mDialog.setMessage(mObj.optString("message"));
		JSONArray		arr = mObj.optJSONArray("buttons");
		
		if (arr != null)
		{
			for (int i = 0; i < arr.length(); i++)
			{
				try
				{
					final JSONObject button = arr.getJSONObject(i);
					
					// The "type" key picks the AlertDialog slot (positive by default); two entries
					// with the same type share one slot, so the later one replaces the earlier.
					mDialog.setButton(button.optInt("type", AlertDialog.BUTTON_POSITIVE),
									  button.optString("label", "Close"),
									  new DialogInterface.OnClickListener()
									  {
										  @Override
										  public void onClick(DialogInterface di, int which)
										  {
											  try
											  {
												  // Dismissing before running the action means the
												  // dialog is gone even if the action throws, which is
												  // silently ignored.
												  di.dismiss();
												  doAction(button.optJSONArray("action"));
											  }
											  catch (Exception e)
											  { }
										  }
									  }
					);
				}
				catch (Exception e)
				{
					Log.e(LOG_ID, "Caught exception: ", e);
				}
			}
		}
	}
	
	@Override
	public void updateProps(JSONObject obj)
	{
		Log.i(LOG_ID, "updateProps()");
		super.updateProps(obj);
		try
		{
			if (mDialog != null)
			{
				// An update without "visible" counts as false and hides a showing dialog.
				boolean		wanted = obj.optBoolean("visible", false);
				boolean		showing = mDialog.isShowing();

				Log.i(LOG_ID, "dialog: wanted = " + wanted + ", showing = " + showing);
				if (wanted && !showing)
					mDialog.show();
				else if (!wanted && showing)
					mDialog.hide();
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_ID, "Caught exception: ", e);
		}
	}
}
