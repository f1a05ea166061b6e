/*
 * Builds a single-line Android text field from the object's JSON properties and exposes its text
 * as the object's variable value. init creates and styles the widget, then publishes it as mView.
 * getVar and setVar read and write that same widget's text.
 */
package com.welvatro.demo.lib.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

import com.welvatro.demo.lib.PackageContainer;
import com.welvatro.util.Log;

/**
 * Text entry
 * 
 */
public class CMTextEntry extends CMView
{
	public static final String LOG_ID = "DAContent.TextEntry";
	
	private EditText mWidget;
	
	public CMTextEntry()
	{
		Log.i(LOG_ID, "CMTextEntry()");
	}
	
	
	@Override
	protected void init()
	{
		super.init();
		mWidget = new EditText(mActivity);
		
		Resources r = mActivity.getResources();
		try {

			// A missing "hint" yields null, so the field is left without a hint.
			String hint = mObj.optString("hint", null);
			if (hint != null)  mWidget.setHint(hint);

			mWidget.setSingleLine(true);
			double d = mObj.optDouble("font_size", 24);
			mWidget.setTextSize((float)d);
			mWidget.setTextColor(mObj.optInt("font_color", Color.BLACK));
			mWidget.setBackgroundColor(mObj.optInt("bg_color", Color.TRANSPARENT));
			
			String s;
			// "img_normal" takes precedence, and "img" is read only as its fallback.
			s = mObj.optString("img_normal", mObj.optString("img", null));
			if (s != null) {
				s = PackageContainer.resolveAssetPath(s);
				Bitmap bmp = BitmapFactory.decodeFile(s);
				// If the file cannot be decoded, the field keeps its color background and the
				// object's size is left untouched. Otherwise the size follows the bitmap's pixels.
				if (bmp != null) {
					Drawable bgImage = new BitmapDrawable(r, bmp);	
					mWidget.setBackgroundDrawable(bgImage);
					mWidth = bmp.getWidth();
					mHeight= bmp.getHeight();
				}
			}
			
			mView = mWidget;

		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}

		super.init();
	}

	
	@Override
	public Object getVar(String varId)
	{
		// varId is ignored, so every variable name returns the current text.
		return mWidget.getText().toString();
	}

	@Override
	public void setVar(Object v)
	{
		try {
			// A null v throws here and is only logged, leaving the text unchanged.
			mWidget.setText(v.toString());
		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}
	}

}
