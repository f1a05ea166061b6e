/*
 * Displays text in a TextView configured in init from "label", "font_size" (default 24),
 * "font_color", "bg_color", an optional background image and a "font" resolved through
 * TypefaceManager. updateProps can replace the text with a literal "label" or with the result of
 * evaluating "labelEval" through Eval, and setVar sets the text directly from a value.
 */
package com.welvatro.demo.lib.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.welvatro.common.lib.eval.Eval;
import com.welvatro.demo.lib.PackageContainer;
import com.welvatro.demo.lib.TypefaceManager;
import com.welvatro.util.Log;

import org.json.JSONObject;

public class CMText extends CMView
{
	public static final String LOG_ID = "DAContent.Text";

	private TextView mWidget;

	public CMText()
	{
		Log.i(LOG_ID, "CMText()");
	}
	
	@Override
	protected void init()
	{
		super.init();
		mWidget = new TextView(mActivity);

		try
		{

			Resources res = mActivity.getResources();

			String label = mObj.optString("label", "");

			mWidget.setText(label);

			double fontSize = 	mObj.optDouble("font_size", 24);

			mWidget.setTextSize((float)fontSize);
			mWidget.setTextColor(mObj.optInt("font_color", Color.BLACK));
			mWidget.setBackgroundColor(mObj.optInt("bg_color", Color.TRANSPARENT));
			String text_pic;
			text_pic = mObj.optString("img_normal", mObj.optString("img", null));

			if (text_pic != null)
			{
				Bitmap	bmp = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(text_pic));
				// A decoded background image also sets mWidth and mHeight to its pixel size.
				if (bmp != null)
				{
					BitmapDrawable d = new BitmapDrawable(res, bmp);
					mWidget.setBackgroundDrawable(d);
					mWidth = bmp.getWidth();
					mHeight = bmp.getHeight();
				}
			}
			// The font lookup has its own catch so a bad "font" value does not stop mView from
			// being set.
			try
			{
				Typeface typeface = TypefaceManager.inst.getTypeface(mObj.opt("font"));
				if (typeface != null)
					mWidget.setTypeface(typeface);
			}
			catch (Exception e)
			{
				Log.e(LOG_ID, "Caught exception: ", e);
			}
			mView = mWidget;
		}
		catch (Exception e)
		{
			Log.e(LOG_ID, "Caught exception: ", e);
		}
	}
	
	@Override
	public void updateProps(JSONObject obj)
	{
		Log.i(LOG_ID, "updateProps()");
		super.updateProps(obj);
		try
		{
			if (obj.has("label"))
				mWidget.setText(obj.getString("label"));
			// Evaluated after "label", so "labelEval" wins when an update carries both; a null
			// result clears the text.
			if (obj.has("labelEval"))
			{
				Eval	eval = new Eval(this, mActivity);
				Object	labelValue = eval.eval(obj.getJSONArray("labelEval"));
				
				mWidget.setText(labelValue == null ? null : labelValue.toString());
			}
			if (obj.has("formatting"))
				applyFormatting(obj);
		}
		catch (Exception e)
		{
			Log.e(LOG_ID, "Exception during updateProps():", e);
		}
	}

	@Override
	public void setVar(Object var)
	{
		try
		{
			// A null var throws here and is only logged, leaving the text unchanged.
			mWidget.setText(var.toString());
		}
		catch (Exception e)
		{
			Log.e(LOG_ID, "Caught exception: ", e);
		}
	}
}
